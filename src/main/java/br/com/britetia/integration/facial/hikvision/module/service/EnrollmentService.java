/*
 * On each MQTT client connection event, runs asynchronously and builds an enrollment payload from
 * the configured server type and group id. It serializes the payload with the root-unwrapped
 * ObjectMapper and schedules one publish of those bytes to the enrollment topic on the shared task
 * scheduler. The publish is delayed by timeoutInMilliSeconds. If serialization fails, the handler
 * only logs and nothing is scheduled.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.MqttClientProxyConfiguration;
import br.com.britetia.integration.facial.hikvision.module.event.EnrollmentEvent;
import br.com.britetia.integration.facial.hikvision.module.event.MqttClientConnectionEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class EnrollmentService {
	
	private static final Logger log = LoggerFactory.getLogger(EnrollmentService.class);
	
	@Autowired
	private MqttClientProxyConfiguration mqttClientProxy;
	
	@Autowired
	private ApplicationProperties applicationProperties;
	
	@Autowired
	@Qualifier("withRootDisabled")
	private ObjectMapper objectMapperWithRootDisabled;
	
    @Value("${application.topic.enrollment}")
	private String enrollmentTopic;
    
    /**
     * Publish delay of 60000 ms (60 s); nothing in this class injects or changes it.
     */
    private Integer timeoutInMilliSeconds = 60000;
	
	@Autowired
	private ThreadPoolTaskScheduler scheduler;
	
	@Async
	@EventListener
	public void handler(MqttClientConnectionEvent event) {
		// Built before the try block so the serialization catch can log the payload it failed on.
		EnrollmentEvent enrollmentEvent = new EnrollmentEvent(applicationProperties.getHikvision().getServerType(), applicationProperties.getHikvision().getGroupId());
		
		try {
			String topic = enrollmentTopic;
			log.debug("sending {} to {}", enrollmentEvent, topic);
			// Serialized once at event time, so the delayed task sends the values read now, not
			// values read when it fires.
			byte[] retorno = objectMapperWithRootDisabled.writeValueAsBytes(enrollmentEvent);
			MqttMessage message = new MqttMessage(retorno);
			
			// Every connection event schedules its own publish; three reconnects within 60 s give
			// three publishes, each 60 s after its own event.
			scheduler.schedule(()-> {
				try {
					log.debug("enrollment ENDED");
					mqttClientProxy.publish(topic, message);
				} catch (Exception e) {
					log.error("A thread de processamento da fila de comandos foi interrompida inesperadamente. Motivo: {}", e);
					Thread.currentThread().interrupt();
				}
			},
			Instant.now().plus(timeoutInMilliSeconds, ChronoUnit.MILLIS));
			
		} catch (JsonProcessingException e1) {
			// Nothing is scheduled on this path, so this connection gets no enrollment message.
			log.error("Cannot serialize enrollment, not published : {}", enrollmentEvent, e1);
		}
	}
}
