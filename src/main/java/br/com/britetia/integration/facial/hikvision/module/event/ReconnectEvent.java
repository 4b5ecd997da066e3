/*
 * Spring application event carrying a URL string and a ConfigRequestDTO. Both are set only in the
 * constructor. The fields are not final, but no method here changes them, so the values read by
 * listeners are the ones passed in.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import org.springframework.context.ApplicationEvent;

public class ReconnectEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private String urlStr;
	private ConfigRequestDTO config;

	public ReconnectEvent(Object source, String urlStr, ConfigRequestDTO config) {
		super(source);
		this.urlStr = urlStr;
		this.config = config;
	}

	public String getUrlStr() {
		return this.urlStr;
	}

	public ConfigRequestDTO getConfig() {
		return this.config;
	}

}
