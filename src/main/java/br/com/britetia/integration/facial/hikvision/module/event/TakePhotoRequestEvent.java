/*
 * Spring application event carrying one ConfigRequestDTO. The field is not final, but no method
 * reassigns it after the constructor.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import org.springframework.context.ApplicationEvent;

public class TakePhotoRequestEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private ConfigRequestDTO dto;

	public TakePhotoRequestEvent(Object source, ConfigRequestDTO dto) {
        super(source);
        this.dto = dto;
    }

	public ConfigRequestDTO getDto() {
		return dto;
	}
}
