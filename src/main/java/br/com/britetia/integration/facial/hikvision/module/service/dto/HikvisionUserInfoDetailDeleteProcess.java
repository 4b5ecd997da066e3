/*
 * Outer and inner classes both ignore unknown fields, so extra keys in the device answer don't
 * break parsing; EraseDeviceServiceClient keeps only the inner object.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress of the terminal's delete-all: {"UserInfoDetailDeleteProcess":{"status":..,"percent":..}}
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionUserInfoDetailDeleteProcess {

    /**
     * The key is capitalized in the answer, so the Java field name alone would not match it.
     */
    @JsonProperty("UserInfoDetailDeleteProcess")
    private UserInfoDetailDeleteProcess userInfoDetailDeleteProcess;

    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfoDetailDeleteProcess {

        private String status;
        /**
         * Boxed, so an answer without percent leaves it null instead of 0.
         */
        private Integer percent;
    }
}
