/*
 * Pairs a success flag with a list of ScreenPayloadDTO records. The flag defaults to false.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ScreenResponseDTO {
    private boolean success;
    private List<ScreenPayloadDTO> payload;
}
