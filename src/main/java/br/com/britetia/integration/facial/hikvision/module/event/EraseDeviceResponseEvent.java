/*
 * Spring application event wrapping one device-erase response DTO. The DTO is set once in the
 * constructor and read through its getter; toString includes it.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.EraseDeviceResponseDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
@Getter
public class EraseDeviceResponseEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private final EraseDeviceResponseDTO response;

	public EraseDeviceResponseEvent(final Object source, final EraseDeviceResponseDTO response) {
		super(source);
		this.response = response;
	}
}
