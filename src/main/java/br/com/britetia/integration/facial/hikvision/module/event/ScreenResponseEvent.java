/*
 * Spring application event wrapping a ScreenResponseDTO that is fixed at construction and read
 * through getScreen. Lombok's toString prints the event with the DTO's own string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenResponseDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class ScreenResponseEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final ScreenResponseDTO screen;

	public ScreenResponseEvent(Object source, ScreenResponseDTO screen) {
		super(source);
		this.screen = screen;
	}

}
