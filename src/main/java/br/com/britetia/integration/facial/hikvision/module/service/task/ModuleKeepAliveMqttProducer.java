/*
 * On a fixed delay, serializes a metadata record for the module and publishes it to the keep-alive
 * MQTT topic while the client is connected. The record holds its short name, a fixed description,
 * the context startup time, build version and time, active profiles, group id and server type.
 * Failures are logged and the next scheduled run goes ahead as usual.
 */
package br.com.britetia.integration.facial.hikvision.module.service.task;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ModuleMetadataDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ModuleKeepAliveMqttProducer {

    private static final Logger log = LoggerFactory.getLogger(ModuleKeepAliveMqttProducer.class);

    /**
     * Falls back to "Hikvision" when the property is absent.
     */
    @Value("${spring.application.short-name:Hikvision}")
    private String shortName;
    private BuildProperties buildProperties;

    private final ApplicationProperties applicationProperties;
    private final IMqttClient mqttClient;
    private final ObjectMapper objectMapperWithRootDisabled;
    private final ApplicationContext applicationContext;
    private final Environment environment;

    public ModuleKeepAliveMqttProducer(ApplicationProperties applicationProperties, IMqttClient mqttClient, @Qualifier("withRootDisabled") ObjectMapper objectMapperWithRootDisabled, ApplicationContext applicationContext, Environment environment, BuildProperties buildProperties) {
        this.applicationProperties = applicationProperties;
        this.mqttClient = mqttClient;
        this.objectMapperWithRootDisabled = objectMapperWithRootDisabled;
        this.applicationContext = applicationContext;
        this.environment = environment;
        this.buildProperties = buildProperties;
    }

    /**
     * The delay counts from the end of one run to the start of the next and is 60000 ms unless
     * configured.
     */
    @Scheduled(fixedDelayString = "${application.task.module-keep-alive-publish-in-millis:60000}")
    private void publishKeepAlive() {
        try {
            if (mqttClient.isConnected()) {
                // The record is rebuilt on each beat, although every field except the active
                // profiles comes from values fixed at startup.
                final var payload = objectMapperWithRootDisabled.writeValueAsBytes(
                        new ModuleMetadataDTO(
                                shortName,
                                "Módulo Facial Hikvision",
                                applicationContext.getStartupDate(),
                                buildProperties.getVersion(),
                                environment.getActiveProfiles(),
                                buildProperties.getTime().toString(),
                                applicationProperties.getHikvision().getGroupId(),
                                ServerType.HIKVISION_PAD
                        ));

                // The message is not marked retained, so a client that subscribes between beats
                // waits for the next one.
                MqttMessage message = new MqttMessage();
                message.setPayload(payload);

                mqttClient.publish(applicationProperties.getTopic().getKeepAlive(), message);
                log.debug("Publish hikvision module keep alive");
            }
        } catch (Exception e) {
            // Logging instead of rethrowing keeps the scheduler running this method on later
            // beats.
            log.error("Cannot publish hikvision module keep alive: {}", e.getMessage(), e);
        }
    }

}
