/*
 * Turns Hikvision access-controller callback events, delivered as Spring application events, into
 * KeyAccess system-callback messages published over MQTT, and subscribes to a response topic whose
 * replies are only deserialized and logged. onApplicationEvent unwraps each event and passes it to
 * execute(HikvisionCallbackEvent), which filters by event and sub-event types, drops mask
 * failures, derives a pass type and builds a DTO that execute(KeyAccessSystemCallbackDTO)
 * publishes. A synchronized set of employee numbers suppresses repeat publications for the same
 * subject. A shared daemon scheduler removes each entry after the device's debounce interval.
 * Subscription happens at startup if the client is already connected, and again whenever handler
 * is invoked for a connection event.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEvent;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEventWrapper;
import br.com.britetia.integration.facial.hikvision.module.event.MqttClientConnectionEvent;
import br.com.britetia.integration.facial.hikvision.module.service.dto.KeyAccessSystemCallbackDTO;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class SystemCallbackService implements IMqttMessageListener, ApplicationListener<HikvisionCallbackEventWrapper> {

    private static final Logger log = LoggerFactory.getLogger(SystemCallbackService.class);

    /**
     * Static, so one single-threaded scheduler serves every instance and runs the delayed removals
     * one at a time; the daemon flag keeps pending removals from holding the JVM open at shutdown.
     */
    private static final ScheduledExecutorService DEBOUNCE_SCHEDULER = Executors
        .newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hik-debounce-cleaner");
            t.setDaemon(true);
            return t;
        });

    /**
     * Employee numbers published within their debounce window; it is synchronized because entries
     * are added on the event thread and removed on the scheduler thread.
     */
    private final Set<String> recentlyRecognized = Collections.synchronizedSet(Sets.newHashSet());

    private final ApplicationProperties appProperties;

    private final IMqttClient mqttClient;

    private final ObjectMapper objectMapperWithRootDisabled;
    

    public SystemCallbackService(
        IMqttClient mqttClient, 
        ApplicationProperties appProperties,
        @Qualifier("withRootDisabled") ObjectMapper objectMapperWithRootDisabled ) {
        this.appProperties = appProperties;
        this.objectMapperWithRootDisabled = objectMapperWithRootDisabled;
        this.mqttClient = mqttClient;
    }

    /**
     * Only tests membership; entries are added by execute after a successful publish.
     */
    public boolean isRecentlyRecognized(String subjectId){
        final boolean recognized = recentlyRecognized.contains(subjectId);
        log.debug("Is recently recognized : result={}, subjectId={}, map={}", recognized, subjectId, recentlyRecognized);
        return recognized;
    }

    /**
     * Does nothing while disconnected, so handler calls it again on each connection event; passing
     * this registers messageArrived as the listener for replies on that topic.
     */
    @PostConstruct
    private void subscribe() throws MqttSecurityException, MqttException {
        if (mqttClient.isConnected()) {
            mqttClient.subscribe(appProperties.getTopic().getSystemCallbackResponse(),  this );
        }
    }

    public void handler(MqttClientConnectionEvent event) throws MqttSecurityException, MqttException {
        subscribe();
    }


    @Override
    public void onApplicationEvent(HikvisionCallbackEventWrapper wrapper) {
        log.debug("got HikvisionCallbackEvent handler");
        // Any exception is printed and swallowed so it never propagates back to the Spring event
        // publisher.
        try{
            execute(wrapper.getHikvisionCallbackEvent());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Replies are only logged; an undeserializable payload is logged and swallowed so the
        // listener never throws back into the MQTT client.
        try {          
            final KeyAccessSystemCallbackDTO dto 
                = objectMapperWithRootDisabled.readValue(message.getPayload(), KeyAccessSystemCallbackDTO.class);
            log.debug("KeyAccess system callback response : {}", dto);
        } catch (Exception e) {
            log.error("Cannot deserialize keyaccess callback response : {}", e.getMessage(), e);
        }
    }

    public void execute(HikvisionCallbackEvent event){
        // Accepts only "AccessControllerEvent" events with sub-event type 75, 76 or 1 whatever the
        // major type, or, when controllerKA is not TRUE (null counts as not TRUE), major type 5
        // with sub-event 7 or 1; for example major 5 with sub 7 passes only on a device whose
        // controllerKA is false or null.
        if ((event != null && event.getEventType().equals("AccessControllerEvent"))
            &&(((event.getAccessControllerEvent() != null && (event.getAccessControllerEvent().getSubEventType().intValue() == 75
                                                                 || event.getAccessControllerEvent().getSubEventType().intValue() == 76 
                                                                || event.getAccessControllerEvent().getSubEventType().intValue() == 1 ))
                )            
            || (!Boolean.TRUE.equals(event.getConfig().getControllerKA()) && event.getAccessControllerEvent() != null && (event.getAccessControllerEvent().getMajorEventType().intValue() == 5 && (event.getAccessControllerEvent().getSubEventType().intValue() == 7 || event.getAccessControllerEvent().getSubEventType().intValue() == 1)))    
        )
        ) {
            // True only when mask detection is explicitly enabled and the reported mask is "no" in
            // any letter case; such events are logged and then dropped without publishing.
            boolean maskNok = (
                event.getConfig().getMaskDetection() != null && event.getConfig().getMaskDetection()
                && event.getAccessControllerEvent().getMask().equalsIgnoreCase("no")
            );
            log.debug("person {}, mask {}/{}, temperature {}, majorEvent={}, subEvent={}", 
                event.getAccessControllerEvent().getEmployeeNoString(),
                event.getConfig().getMaskDetection(),
                event.getAccessControllerEvent().getMask(),
                event.getAccessControllerEvent().getIsAbnomalTemperature(),
                event.getAccessControllerEvent().getMajorEventType(),
                event.getAccessControllerEvent().getSubEventType() );
            if(!maskNok){
                // Pass type is 1 by default, 0 when there is no employee number (which is then set
                // to "0"), 0 when the abnormal-temperature flag is TRUE, and 7 for major 5 with
                // sub 7 on a device whose controllerKA is not TRUE; checks run in that order, so
                // an abnormal temperature on a 5/7 event still gives 0.
                int passType = 1;
                if(event.getAccessControllerEvent().getEmployeeNoString() == null){
                    event.getAccessControllerEvent().setEmployeeNoString("0");
                    passType = 0;
                }else if((event.getAccessControllerEvent().getEmployeeNoString() != null && event.getAccessControllerEvent().getIsAbnomalTemperature() != null && event.getAccessControllerEvent().getIsAbnomalTemperature())){
                    passType = 0;
                }else if(event.getAccessControllerEvent().getEmployeeNoString() != null && !Boolean.TRUE.equals(event.getConfig().getControllerKA()) && event.getAccessControllerEvent().getMajorEventType().intValue() == 5 && event.getAccessControllerEvent().getSubEventType().intValue() == 7 ) {
                    passType = 7;
                }
                log.debug("Executing system callback : event={} at {}:{} passtype {}", 
                    event.getAccessControllerEvent().getEmployeeNoOnly(),
                    event.getConfig().getIp(),
                    event.getConfig().getPort1(), 
                    passType);

                // A subject already published within its debounce window is skipped silently.
                if(!isRecentlyRecognized(event.getAccessControllerEvent().getEmployeeNoOnly())){
                    // keyAccessId joins employee number and event milliseconds, e.g. "123" at 5000
                    // ms gives "123@5000"; a null temperature becomes 0.0, and the card number is
                    // sent as identifier only when it is non-empty and the sub-event type is 1,
                    // otherwise null.
                    final KeyAccessSystemCallbackDTO.KeyAccessSystemCallbackDTOBuilder builder = KeyAccessSystemCallbackDTO
                        .builder()
                        .keyAccessId(event.getAccessControllerEvent().getEmployeeNoOnly() + "@" + event.getInstantDateTime().toEpochMilli())
                        .screenToken(event.getConfig().getScreenToken())
                        .channelId(event.getConfig().getChannelId())
                        .epochSecond(event.getInstantDateTime().getEpochSecond())
                        .temperature(event.getAccessControllerEvent().getCurrTemperature() == null? 0.0: event.getAccessControllerEvent().getCurrTemperature().doubleValue())
                        .passType(passType)
                        .identifier(Strings.isNullOrEmpty(event.getAccessControllerEvent().getCardNo())? null : (event.getAccessControllerEvent().getSubEventType().intValue() == 1? event.getAccessControllerEvent().getCardNo() : null))
                    ;
                    // The subject is marked only after a publish that reports success, so a failed
                    // publish does not start a debounce window.
                    if(execute(builder.build())){
                        final String employeeNo = event.getAccessControllerEvent().getEmployeeNoOnly();
                        recentlyRecognized.add(employeeNo);
                        // Release the subject again once the configured debounce interval has passed
                        DEBOUNCE_SCHEDULER.schedule(
                            () -> {
                                // Uses the employeeNo captured before scheduling, so it removes
                                // exactly the entry added above.
                                log.debug("Trigged remove subject from recently recognized set : employeeNo={}, debouce={}", 
                                    employeeNo, 
                                    event.getConfig().getDebounceInMillis(),
                                    TimeUnit.MILLISECONDS );
                                recentlyRecognized.remove(employeeNo);
                            }, 
                            event.getConfig().getDebounceInMillis(), 
                            TimeUnit.MILLISECONDS
                        );
                    }else{
                        // Clears any entry for this subject so a failed publish does not leave it
                        // suppressed.
                        log.debug("Force remove subject from recently recognized set because is not executed mqtt publish : {}", 
                            event.getAccessControllerEvent().getEmployeeNoOnly() );
                        recentlyRecognized.remove(event.getAccessControllerEvent().getEmployeeNoOnly());
                    }
                    
                }
            }
        }
    }

    /**
     * Returns true only when the client is connected and publish completes without throwing;
     * serialization or publish errors are logged and give false.
     */
    public boolean execute(KeyAccessSystemCallbackDTO dto){
        if (mqttClient.isConnected()) {
            MqttMessage message = new MqttMessage();
            try {
                // The DTO is serialized twice, once as a string for the debug log and once as
                // bytes for the payload of a new MqttMessage carrying Paho's default QoS and
                // retained settings.
                final String value = objectMapperWithRootDisabled.writeValueAsString(dto);
                log.debug("value as string {}", value);
                message.setPayload( objectMapperWithRootDisabled.writeValueAsBytes(dto) );
                mqttClient.publish(appProperties.getTopic().getSystemCallback(), message);
                log.debug("Publish keyaccess system callback : {}", dto);
                return true;
            } catch (Exception e) {
                log.error("Cannot publish keyaccess system callback : {}", e.getMessage(), e);
            }
        } else {
            log.error("Cannot publish keyaccess system callback because MQTT client is not connected");
        }
        return false;
    }

}
