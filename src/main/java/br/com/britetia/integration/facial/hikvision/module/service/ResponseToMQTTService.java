/*
 * Turns the module's internal response events into MQTT messages. Spring picks each @EventListener
 * handler by the event's type. The handler serializes the event's DTO, transaction or a hand-built
 * map to JSON bytes with the root-disabled ObjectMapper, wraps them in an MqttMessage and passes
 * it to publish. Topic names come from application.topic properties, and the photo-check and
 * erase-users responses add a per-request suffix after a slash. publish retries through the proxy
 * client, using the broker delay and attempt limit from ApplicationProperties. Failures inside
 * each handler's try block are logged rather than rethrown.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.MqttClientProxyConfiguration;
import br.com.britetia.integration.facial.hikvision.module.event.DeletePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.EraseDeviceResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.PhotoCheckResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SaveGroupsResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SavePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ScreenResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.TakePhotoResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.UpdatePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PADPhotoDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoCheckResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenResponseDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ResponseToMQTTService {

    private final static Logger log = LoggerFactory.getLogger(ResponseToMQTTService.class);

    /**
     * Serializer shared by every handler; typed DTOs, transactions and the erase-users map all go
     * through it.
     */
    @Autowired
    @Qualifier("withRootDisabled")
    private ObjectMapper objectMapperWithRootDisabled;

    @Autowired
    private ApplicationProperties appProperties;

    /**
     * Publishing target; publish catches any exception it throws and counts it as one failed
     * attempt.
     */
    @Autowired
    private MqttClientProxyConfiguration mqttClientProxy;

    /**
     * Each topic field is injected once from its application.topic property, and no default value
     * is given in any placeholder.
     */
    @Value("${application.topic.screen-response}")
    private String screenResponseTopic;

    @Value("${application.topic.config-response}")
    private String configResponseTopic;

    @Value("${application.topic.person-delete-response}")
    private String personDeleteResponseTopic;

    @Value("${application.topic.person-save-response}")
    private String personSaveResponseTopic;

    @Value("${application.topic.person-update-response}")
    private String personUpdateResponseTopic;

    /**
     * Base topic only: the photo-check handler appends a slash and the request's key access id.
     */
    @Value("${application.topic.photo-check-response}")
    private String photoCheckResponseTopic;

    @Value("${application.topic.photo-response}")
    private String photoResponseTopic;

    @Value("${application.topic.groups-update-response}")
    private String groupsUpdateResponseTopic;

    /**
     * Base topic only: erase responses go to this value plus a slash and the transaction id.
     */
    @Value("${application.topic.erase-users-response}")
    private String eraseUsersResponseTopic;

    @Async
    @EventListener
    public void handle(ScreenResponseEvent event) {
        log.trace("init method handle(ScreenResponseEvent event) -> {}. ", event);
        ScreenResponseDTO screenResponseDTO = event.getScreen();

        byte[] retorno = null;

        try {

            // A serialization failure jumps to the catch below, so nothing is published and
            // publish is never entered.
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(screenResponseDTO);
            MqttMessage message = new MqttMessage(retorno);
            // The 1 is the starting attempt count for publish, not an MQTT QoS. False means every
            // allowed attempt failed, and publish has already logged that.
            if (publish(screenResponseTopic, message, 1)) {
                log.debug("msg sent to : topic={}", screenResponseTopic);
            }
        } catch (Exception e) {
            log.error("Cannot publish screens response : topic={}", screenResponseTopic, e);
        }

    }

    @Async
    @EventListener
    public void handle(SetConfigResponseEvent event) {
        log.trace("init method handle(SetConfigResponseEvent event) -> {}. ", event);
        ConfigResponseDTO configResponseDTO = event.getConfigs();

        byte[] retorno = null;

        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(configResponseDTO);
            MqttMessage message = new MqttMessage(retorno);
            if (publish(configResponseTopic, message, 1)) {
                log.debug("msg sent to : topic={}", configResponseTopic);
            }
        } catch (Exception e) {
            log.error("Cannot publish config response : topic={}", configResponseTopic, e);
        }

    }

    @Async
    @EventListener
    public void handle(DeletePersonResponseEvent event) {
        log.trace("init method handle(DeletePersonResponseEvent event) -> {}. ", event);
        byte[] retorno = null;

        try {
            // The whole transaction object becomes the JSON body, as in the save, update and group
            // handlers.
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(event.getTransaction());
            MqttMessage message = new MqttMessage(retorno);

            if (publish(personDeleteResponseTopic, message, 1)) {
                // This log line runs only after a successful publish; size is the number of
                // entries in the transaction's payload.
                log.debug("msg sent to : topic={}, txId={}, size={}", personDeleteResponseTopic, event.getTransaction().getTxId(), event.getTransaction().getPayload().size());
            }
        } catch (Exception e) {
            log.error("Cannot publish delete person response : topic={}, txId={}", personDeleteResponseTopic, event.getTransaction().getTxId(), e);
        }

    }

    @Async
    @EventListener
    public void handle(SavePersonResponseEvent event) {
        log.trace("init method handle(SavePersonResponseEvent event) -> {}. ", event);
        byte[] retorno = null;

        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(event.getTransaction());
            MqttMessage message = new MqttMessage(retorno);

            if (publish(personSaveResponseTopic, message, 1)) {
                log.debug("msg sent to : topic={}, txId={}, size={}", personSaveResponseTopic, event.getTransaction().getTxId(), event.getTransaction().getPayload().size());
            }
        } catch (Exception e) {
            log.error("Cannot publish save person response : topic={}, txId={}", personSaveResponseTopic, event.getTransaction().getTxId(), e);
        }

    }

    @Async
    @EventListener
    public void handle(UpdatePersonResponseEvent event) {
        log.trace("init method handle(UpdatePersonResponseEvent event) -> {}. ", event);
        byte[] retorno = null;

        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(event.getTransaction());
            MqttMessage message = new MqttMessage(retorno);

            if (publish(personUpdateResponseTopic, message, 1)) {
                log.debug("msg sent to : topic={}, txId={}, size={}", personUpdateResponseTopic, event.getTransaction().getTxId(), event.getTransaction().getPayload().size());
            }
        } catch (Exception e) {
            log.error("Cannot publish update person response : {}", personUpdateResponseTopic, event.getTransaction().getTxId(), e);
        }

    }

    @Async
    @EventListener
    public void handle(PhotoCheckResponseEvent event) {
        log.trace("init method handle(PhotoCheckResponseDTO event) -> {}. ", event);
        PhotoCheckResponseDTO photoCheckResponseDTO = event.getDto();
        byte[] retorno = null;

        // The topic is built before the try, so the same name is used for publishing and for the
        // failure log. A null key access id gives a topic ending in "/null" through string
        // concatenation.
        String topicName = photoCheckResponseTopic + "/" + photoCheckResponseDTO.getKeyAccessId();

        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(photoCheckResponseDTO);
            MqttMessage message = new MqttMessage(retorno);
            if (publish(topicName, message, 1)) {
                log.debug("msg sent to : topic={}", topicName);
            }
        } catch (Exception e) {
            log.error("Cannot publish photo check response : topic={}", topicName, e);
        }

    }

    @Async
    @EventListener
    public void handle(TakePhotoResponseEvent event) {
        log.trace("init method handle(TakePhotoResponseEvent event) -> {}. ", event);
        PADPhotoDTO padPhotoDTO = event.getPadPhotoDTO();
        byte[] retorno = null;

        // Unlike photo-check, photo responses go to the base topic with no per-request suffix.
        String topicName = photoResponseTopic;

        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(padPhotoDTO);
            MqttMessage message = new MqttMessage(retorno);
            if (publish(topicName, message, 1)) {
                log.debug("msg sent to : topic={}", topicName);
            }
        } catch (Exception e) {
            log.error("Cannot publish photo response : topic={}", topicName, e);
        }

    }

    @Async
    @EventListener
    public void handle(SaveGroupsResponseEvent event) {
        log.trace("init method handle(SaveGroupsResponseEvent event) -> {}. ", event);
        byte[] retorno = null;
        try {
            retorno = objectMapperWithRootDisabled.writeValueAsBytes(event.getTransaction());
            MqttMessage message = new MqttMessage(retorno);
            if (publish(groupsUpdateResponseTopic, message, 1)) {
                log.debug("msg sent to : topic={}, txId={}, size={}", groupsUpdateResponseTopic, event.getTransaction().getTxId(), event.getTransaction().getPayload().size());
            }
        } catch (Exception e) {
            log.error("Cannot publish save groups response : {}", groupsUpdateResponseTopic, event.getTransaction().getTxId(), e);
        }

    }


    @Async
    @EventListener
    public void handle(EraseDeviceResponseEvent event) {

        log.trace("init method handle(EraseDeviceResponseEvent event) -> {}. ", event);

        // Interim "processing" updates are dropped; only other statuses produce an MQTT message.
        if ("processing".equals(event.getResponse().getStatus())) {
            return;
        }

        try {

            // The map fixes the JSON keys txId, channelId, source, status and message. As a
            // HashMap, it gives no set key order in the output.
            Map<String, Object> payload = new HashMap<>();
            payload.put("txId", event.getResponse().getTxId());
            payload.put("channelId", event.getResponse().getControllerInfo().getChannelId());
            payload.put("source", "HIKVISION_PAD");
            // Traced: "notImplemented" becomes the int 40401, because underscores in a literal are
            // only digit separators. "success" becomes 0, and any other value becomes -1, null
            // included, since equals called on a literal returns false for null.
            payload.put("status", "notImplemented".equals(event.getResponse().getStatus()) ? 404_01 : "success".equals(event.getResponse().getStatus()) ? 0 : -1);
            // The fixed text is used only for "notImplemented"; otherwise the raw status is
            // echoed, so "failed" gives status -1 with message "failed".
            payload.put("message", "notImplemented".equals(event.getResponse().getStatus()) ? "erase all users is not implemented for this module" : event.getResponse().getStatus());

            Map<String, Object> response = new HashMap<>();
            // success is true in every envelope; the outcome is carried by payload.status.
            response.put("success", true);
            response.put("payload", payload);

            // Per-transaction topic, for example base "erase" and txId "abc" give "erase/abc".
            String topic = eraseUsersResponseTopic + "/" + event.getResponse().getTxId();

            MqttMessage message = new MqttMessage(objectMapperWithRootDisabled.writeValueAsBytes(response));
            if (publish(topic, message, 1)) {
                log.debug("msg sent to : topic={}, response={}", topic, event.getResponse());
            }

        } catch (Exception e) {
            log.error("Cannot publish erase users response : {}", eraseUsersResponseTopic, event.getResponse(), e);
        }

    }

    /**
     * Recursive retry in which attempt counts the tries made so far. With maxAttempts 3, tries run
     * with attempt 1, 2 and 3. After the third failure attempt becomes 4 and exceeds the limit, so
     * false is returned. That makes maxAttempts the total number of tries, and each failure, the
     * last included, first waits the configured delay.
     */
    private boolean publish(String topic, MqttMessage message, int attempt) {
        try {
            mqttClientProxy.publish(topic, message);
            return true;
        } catch (Exception e) {

            // wait the configured delay before retrying
            try {
                Thread.sleep(appProperties.getBroker().getDelayOnErrorInMillis());
            } catch (InterruptedException e1) {
                // Restores the interrupt flag. While it stays set, later sleeps in this retry
                // chain throw at once, so the remaining attempts run without waiting.
                Thread.currentThread().interrupt();
            }

            attempt++;

            if (attempt <= appProperties.getBroker().getMaxAttempts()) {
                // Intermediate failures log only the topic and attempt; the exception is attached
                // only on the final give-up below.
                log.error("Cannot publish mqtt response : topic={}, attempt={}", topic, attempt);
                return publish(topic, message, attempt);
            } else {
                log.error("Cannot publish mqtt response : topic={}, attempt={}", topic, attempt, e);
            }
            return false;
        }
    }
}
