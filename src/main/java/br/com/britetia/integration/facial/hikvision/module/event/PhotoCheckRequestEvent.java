/*
 * Spring application event wrapping a PhotoCheckRequestDTO that is fixed at construction and read
 * through getDto. Lombok's toString prints the event with the DTO's own string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoCheckRequestDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class PhotoCheckRequestEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final PhotoCheckRequestDTO dto;

	public PhotoCheckRequestEvent(Object source, PhotoCheckRequestDTO dto) {
		super(source);
		this.dto = dto;
	}

}
