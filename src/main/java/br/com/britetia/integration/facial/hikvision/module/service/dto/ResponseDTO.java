/*
 * Lombok-built response wrapping a success flag, a key access identifier and a list of
 * PayloadResponseDTO entries.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.List;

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
public class ResponseDTO {

    private boolean success;
    /**
     * Has no builder default, so it stays null unless set.
     */
    private List<PayloadResponseDTO> payload;
    private String keyAccessId;
}
