/*
 * Response for group saves that adds nothing to HikvisionModuleResponseDTO beyond its constructor
 * and a toString wrapping the parent's.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class SaveGroupsResponseDTO extends HikvisionModuleResponseDTO {

    public SaveGroupsResponseDTO(String keyAccessId) {
        super(keyAccessId);
    }

    @Override
    public String toString() {
        return "SaveGroupsResponseDTO(super=" + super.toString() + ")";
    }
}
