/*
 * Spring application event wrapping a ScreenRequestDTO that is fixed at construction and read
 * through getScreen. Lombok's toString prints the event with the DTO's own string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenRequestDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class ScreenRequestEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final ScreenRequestDTO screen;

	public ScreenRequestEvent(Object source, ScreenRequestDTO screen) {
		super(source);
		this.screen = screen;
	}

}
