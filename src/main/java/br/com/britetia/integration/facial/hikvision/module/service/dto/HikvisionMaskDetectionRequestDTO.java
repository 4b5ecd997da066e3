/*
 * Carries the mask detection setting for a device. It holds an on/off flag and a strategy string,
 * and either one left null is omitted.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Define a configuração de detecção de máscara em um dispositivo hikvision
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName("MaskDetection")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionMaskDetectionRequestDTO {

    /**
     * A Boolean rather than a boolean, so that an unset value is omitted instead of being sent as
     * false.
     */
    private Boolean enable;
    /**
     * Sent exactly as given, with no checks.
     */
    private String noMaskStrategy;
    
}
