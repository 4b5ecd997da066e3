/*
 * Response for a person update, built from the key access id handed to its parent response type.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.ToString;

@ToString(callSuper = true)
public class UpdatePersonResponseDTO extends HikvisionModuleResponseDTO {

    public UpdatePersonResponseDTO(final String keyAccessId) {
        super(keyAccessId);
    }

}
