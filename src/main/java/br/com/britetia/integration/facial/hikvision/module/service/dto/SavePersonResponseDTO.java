/*
 * Response to a save-person call that only passes its keyAccessId to the base response class.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.ToString;

@ToString(callSuper = true)
public class SavePersonResponseDTO extends HikvisionModuleResponseDTO {
    public SavePersonResponseDTO(String keyAccessId) {
        super(keyAccessId);
    }
}
