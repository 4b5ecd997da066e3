/*
 * Spring application event with no payload. Only its type and its source tell listeners anything.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import org.springframework.context.ApplicationEvent;

public class MqttClientConnectionEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public MqttClientConnectionEvent(Object source) {
		super(source);
	}

}
