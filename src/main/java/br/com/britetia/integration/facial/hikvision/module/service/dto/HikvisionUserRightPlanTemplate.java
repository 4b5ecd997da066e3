/*
 * Wraps one plan template for the terminal. The outer type reads it under the
 * UserRightPlanTemplate key. The inner type carries the same name as @JsonRootName, for mappers
 * that wrap root values.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * /ISAPI/AccessControl/UserRightPlanTemplate/{n}: {"UserRightPlanTemplate":{...}}
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionUserRightPlanTemplate {

    @JsonProperty("UserRightPlanTemplate")
    private UserRightPlanTemplate userRightPlanTemplate;

    /**
     * A null templateName, weekPlanNo or holidayGroupNo is left out when written. enable is
     * primitive, so it is always written and defaults to false.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonRootName("UserRightPlanTemplate")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserRightPlanTemplate {

        private boolean enable;
        private String templateName;
        private Integer weekPlanNo;
        private String holidayGroupNo;
    }
}
