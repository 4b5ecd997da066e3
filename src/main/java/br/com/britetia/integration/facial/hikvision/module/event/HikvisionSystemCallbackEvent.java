/*
 * Spring application event that pairs a system callback DTO with a ConfigRequestDTO, so listeners
 * receive both in one object. Both are fixed at construction and exposed only through getters.
 * Neither is checked for null, so listeners must handle a null value themselves.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionSystemCallbackDTO;

import org.springframework.context.ApplicationEvent;

public class HikvisionSystemCallbackEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	private final HikvisionSystemCallbackDTO hikvisionSystemCallbackDTO;
	private final ConfigRequestDTO config;

	public HikvisionSystemCallbackEvent(Object source, HikvisionSystemCallbackDTO hikvisionSystemCallbackDTO, ConfigRequestDTO config) {
		super(source);
		this.hikvisionSystemCallbackDTO = hikvisionSystemCallbackDTO;
		this.config = config;
	}

	public HikvisionSystemCallbackDTO getHikvisionSystemCallbackDTO() {
		return hikvisionSystemCallbackDTO;
	}

	public ConfigRequestDTO getConfig() {
		return config;
	}

}
