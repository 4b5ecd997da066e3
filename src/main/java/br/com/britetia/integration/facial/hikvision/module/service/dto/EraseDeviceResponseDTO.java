/*
 * Builder-made report of an erase transaction's status and percent for one controller.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EraseDeviceResponseDTO {
    private String txId;
    private ControllerInfo controllerInfo;
    private String status;
    private int percent;
}
