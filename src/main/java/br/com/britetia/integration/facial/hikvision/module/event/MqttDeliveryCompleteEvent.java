/*
 * Spring application event that can hold an MQTT delivery token.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import lombok.Getter;
import lombok.ToString;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.springframework.context.ApplicationEvent;

@ToString
public class MqttDeliveryCompleteEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private IMqttDeliveryToken token;

	public MqttDeliveryCompleteEvent(Object source) {
		super(source);
	}

	/**
	 * Fluent setter that sets the token after construction and returns this, so new
	 * MqttDeliveryCompleteEvent(src).token(t) builds the event in one expression. Until it is
	 * called, getToken returns null.
	 */
	public MqttDeliveryCompleteEvent token(IMqttDeliveryToken token) {
		this.token = token;
		return this;
	}

}
