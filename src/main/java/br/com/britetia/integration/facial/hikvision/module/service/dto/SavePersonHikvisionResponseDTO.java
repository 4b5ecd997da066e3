/*
 * Specializes HikvisionResponseDTO with SavePersonHikvisionDataResponseDTO as its data, adding
 * only a toString that wraps the parent's.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class SavePersonHikvisionResponseDTO extends HikvisionResponseDTO<SavePersonHikvisionDataResponseDTO> {

    public String toString() {
        return "SavePersonHikvisionResponseDTO(super=" + super.toString() + ")";
    }
}
