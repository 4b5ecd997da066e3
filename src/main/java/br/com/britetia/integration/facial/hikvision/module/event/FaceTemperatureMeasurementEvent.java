/*
 * Jackson-bound data holder for a temperature reading nested inside a device callback. Fields map
 * by their own names, except the capitalized "RegionCoordinates" key. Unknown keys are skipped
 * when reading, and null fields are left out when writing. Lombok supplies getters, setters and
 * both constructors.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FaceTemperatureMeasurementEvent {

    private String deviceName;
    private Integer serialNo;
    private Boolean currentEvent;
    private String thermometryUnit;
    private Double currTemperature;
    private Boolean isAbnomalTemperature;

    /**
     * The JSON key starts with a capital letter, so the explicit name is required. Without it this
     * field would stay null after deserialization.
     */
    @JsonProperty("RegionCoordinates")
    private RegionCoordinates regionCoordinates;
    private String mask;
    private Integer picturesNumber;

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor(force = false)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RegionCoordinates {
        private Integer positionX;
        private Integer positionY;
    }

}
