/*
 * Mutable holder of callback values. Its primitive fields read 0 when never set, so a missing
 * temperature or timestamp looks the same as zero.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class HikvisionSystemCallbackDTO {

    private double confidence;
    private int eventType;
    private int passType;
    private String screenToken;
    private long subjectId;
    private double temperature;
    private long timestamp;
}
