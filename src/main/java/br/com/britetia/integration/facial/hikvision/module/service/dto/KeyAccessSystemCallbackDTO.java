/*
 * Callback values sent toward KeyAccess: id, screen token, channel, epoch second, temperature,
 * pass type and identifier. All are boxed, so absent values stay null, and unknown JSON fields are
 * ignored.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyAccessSystemCallbackDTO {

    private String keyAccessId;
    private String screenToken;
    private Integer channelId;
    private Long epochSecond;
    private Double temperature;
    private Integer passType;
    private String identifier;
}
