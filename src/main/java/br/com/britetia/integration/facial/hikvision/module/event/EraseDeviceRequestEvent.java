/*
 * Spring application event wrapping one device-erase request DTO. The DTO is set once in the
 * constructor and read through its getter; toString includes it.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.EraseDeviceRequestDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
@Getter
public class EraseDeviceRequestEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private final EraseDeviceRequestDTO request;

	public EraseDeviceRequestEvent(final Object source, final EraseDeviceRequestDTO request) {
		super(source);
		this.request = request;
	}
}
