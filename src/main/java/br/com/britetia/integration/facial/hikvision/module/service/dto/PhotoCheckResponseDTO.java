/*
 * Response for photo checks that adds nothing to HikvisionModuleResponseDTO beyond its constructor
 * and a toString wrapping the parent's.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class PhotoCheckResponseDTO extends HikvisionModuleResponseDTO {

    public PhotoCheckResponseDTO(String keyAccessId) {
        super(keyAccessId);
    }

    @Override
    public String toString() {
        return "PhotoCheckResponseDTO(super=" + super.toString() + ")";
    }
}
