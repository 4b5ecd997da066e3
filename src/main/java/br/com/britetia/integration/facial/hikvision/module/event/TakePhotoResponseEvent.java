/*
 * Spring application event carrying one PADPhotoDTO, which is set once in the constructor and read
 * by listeners through getPadPhotoDTO.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.PADPhotoDTO;

import org.springframework.context.ApplicationEvent;

public class TakePhotoResponseEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private PADPhotoDTO padPhotoDTO;

	public TakePhotoResponseEvent(Object source, PADPhotoDTO padPhotoDTO) {
        super(source);
        this.padPhotoDTO = padPhotoDTO;
    }

	public PADPhotoDTO getPadPhotoDTO() {
		return padPhotoDTO;
	}
}
