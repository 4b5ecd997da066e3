/*
 * Delete-person result that is tied to a KeyAccess id passed to the parent.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.ToString;

@ToString(callSuper = true)
public class DeletePersonResponseDTO extends HikvisionModuleResponseDTO{

	public DeletePersonResponseDTO(String keyAccessId) {
		super(keyAccessId);
	}
	
}
