/*
 * Forwards each MqttClientConnectionEvent to SystemCallbackService.handler so the
 * callback-response subscription is made again whenever the MQTT client connects.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.event.MqttClientConnectionEvent;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SystemCallbackServiceListener {

    private final SystemCallbackService systemCallbackService;

    public SystemCallbackServiceListener(SystemCallbackService systemCallbackService) {
        this.systemCallbackService = systemCallbackService;
    }

    @Async
    @EventListener
    public void handler(MqttClientConnectionEvent event) throws MqttSecurityException, MqttException {
        systemCallbackService.handler(event);     
    }
}
