/*
 * Spring application event wrapping a PhotoCheckResponseDTO that is fixed at construction and read
 * through getDto. Lombok's toString prints the event with the DTO's own string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoCheckResponseDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class PhotoCheckResponseEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final PhotoCheckResponseDTO dto;

	public PhotoCheckResponseEvent(Object source, PhotoCheckResponseDTO dto) {
		super(source);
		this.dto = dto;
	}

}
