/*
 * Wraps an Eclipse Paho MqttClient behind the IMqttClient interface, connects it to the broker
 * once Spring reports the application ready, and turns messages on a set of configured topics into
 * application events. On startup it builds the broker URL, creates the client, installs a
 * connection callback, connects, and subscribes one listener per topic. Each listener deserializes
 * the payload into request DTOs and posts a matching event through EventPublisherService. A
 * scheduled task recreates or reconnects the client after the first start attempt, and every
 * public IMqttClient method delegates to the current client, doing nothing or returning null while
 * none exists.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;
import br.com.britetia.integration.facial.hikvision.module.event.DeletePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.EraseDeviceRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.KaAppStartupEvent;
import br.com.britetia.integration.facial.hikvision.module.event.MqttClientConnectionEvent;
import br.com.britetia.integration.facial.hikvision.module.event.MqttDeliveryCompleteEvent;
import br.com.britetia.integration.facial.hikvision.module.event.PhotoCheckRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ReadGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ResetGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SaveGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SavePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ScreenRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.TakePhotoRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.UpdatePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.service.EventPublisherService;
import br.com.britetia.integration.facial.hikvision.module.service.SettingService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ControllerInfo;
import br.com.britetia.integration.facial.hikvision.module.service.dto.DeletePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.EraseDeviceRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoCheckRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ReadGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ResetGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SavePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.UpdatePersonRequestDTO;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Being a Spring configuration bean, it is a singleton whose client field is replaced by
 * createInstance and read by the scheduler, the listeners and every delegate method.
 */
@Configuration
public class MqttClientProxyConfiguration implements IMqttClient {

    private static final Logger log = LoggerFactory.getLogger(MqttClientProxyConfiguration.class);
    /**
     * Holds the last URL built by configureBrokerURL; tryConnect reads it when building connect
     * options, so configureBrokerURL must run before any connection attempt.
     */
    private String broker;
    @Autowired
    private EventPublisherService eventPublisherService;
    /**
     * Null until createInstance succeeds, which is why nearly every delegate checks it before
     * forwarding a call.
     */
    private MqttClient client;
    /**
     * Rebuilt on every connection attempt by connectOptions, so its values always mirror the
     * current property settings.
     */
    private MqttConnectOptions connectOptions;
    /**
     * One in-memory persistence instance is shared by every client this class creates, including
     * ones recreated by the scheduler.
     */
    private final MemoryPersistence persistence;
    /**
     * Becomes true after the first startup attempt whether it succeeded or not; retryConnection
     * does nothing until then.
     */
    private final AtomicBoolean started;
    /**
     * Local mapper that ignores unknown JSON properties; every topic listener except the settings
     * listener uses it.
     */
    private final ObjectMapper mapper;
    /**
     * Injected mapper with the objectMapperUnwraper qualifier, used only to read SettingDTO
     * payloads from the settings topic.
     */
    private ObjectMapper objectMapper;
    @Autowired
    private SettingService settingService;

    @Value("${application.broker.host}")
    private String host;
    
    @Value("${application.broker.port}")
    private Integer port;

    @Value("${application.topic.screen}")
    private String screenTopic;

    @Value("${application.topic.config}")
    private String configTopic;

    @Value("${application.topic.person-save}")
    private String savePersonTopic;

    @Value("${application.topic.person-delete}")
    private String deletePersonTopic;

    @Value("${application.topic.person-update}")
    private String updatePersonTopic;

    @Value("${application.topic.photo-check}")
    private String photoCheckTopic;

    @Value("${application.topic.status}")
    private String statusTopic;

    /**
     * Defaults to true, so the broker keeps no session between connections and tryConnect has to
     * subscribe again after every reconnect.
     */
    @Value("${application.broker.config.clear-session:true}")
    private boolean clearSession;

    @Value("${application.broker.config.automatic-reconnect:false}")
    private boolean automaticReconnect;

    /**
     * Defaults to 30000 ms and is applied to the client before connecting, bounding how long
     * blocking calls such as connect and subscribe wait.
     */
    @Value("${application.broker.config.time-to-wait-in-millis:30000}")
    private long timeToWait;

    /**
     * Passed to setMaxInflight; defaults to 200000 outstanding messages.
     */
    @Value("${application.broker.config.max-in-flight:200000}")
    private int maxInFlight;

    @Value("${application.topic.receiver-settings}")
    private String receiverSettings;

    @Value("${application.topic.photo}")
    private String photoTopic;
    
    @Value("${application.topic.groups-update}")
    private String updateGroupsTopic;

    @Value("${application.topic.groups-read}")
    private String readGroupsTopic;

    @Value("${application.topic.groups-reset}")
    private String resetGroupsTopic;

    @Value("${application.topic.erase-users}")
    private String eraseUsersTopic;

    /**
     * Defaults to an empty string; a blank value disables group filtering on the config topic, so
     * channels from every group pass.
     */
    @Value("${application.hikvision.group-id:}")
    private String hikvisionGroupId;

    /**
     * Only the qualified mapper comes through the constructor; the other collaborators are
     * injected into fields, so they are not yet set while this runs.
     */
    public MqttClientProxyConfiguration(@Qualifier("objectMapperUnwraper") ObjectMapper objectMapper) {
        this.started = new AtomicBoolean(false);
        this.persistence = new MemoryPersistence();
        this.objectMapper = objectMapper;
        this.mapper = new ObjectMapper();
        // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets payloads carry fields the DTOs lack without
        // failing deserialization.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @EventListener
    public void start(ApplicationReadyEvent event) {
        // Any failure in creating or connecting is logged and swallowed, so application startup
        // continues and the scheduler keeps retrying.
        try {
            this.createInstance(this.configureBrokerURL());
            this.tryConnect();
        } catch (Exception e) {
            log.error("MQTT client cannot connected : {}", e.getMessage());
        }
        // Set after the try block so the scheduled retry is enabled even when this first attempt
        // failed.
        this.started.set(true);
    }

    private String configureBrokerURL() {
        return configureBrokerURL(this.host, this.port);
    }

    private String configureBrokerURL(final String host, final Integer port) {
        return this.broker = host + ":" + port;
    }

    private void createInstance(final String brokerURL ) throws MqttException {
        try {
            // A fresh random client id is generated for each instance, so a client recreated by
            // the scheduler appears to the broker as a new client.
            this.client = new MqttClient(brokerURL, MqttClient.generateClientId(), this.persistence);
            log.warn("MQTT client configured");
        } catch (Exception e) {
            log.error("Cannot configured MQTT client : {}", e.getMessage(), e);
            // The exception is rethrown after logging so start and retryConnection can see that no
            // client was created.
            throw e;
        }
    }

    private void tryConnect() throws MqttException {
        try {

            // The callback is registered before connect so a connection loss or delivery
            // confirmation during or after connect is not missed.
            this.client.setCallback(new MqttCallback() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Only logs, because each subscribed topic has its own listener; this catches
                    // messages that arrive without one.
                    log.debug("Uma nova mensagem foi entregue no tópico {}", topic);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    log.debug("Mensagem entregue com sucesso nos seguintes tópicos: [{}]", Arrays.stream(token.getTopics()).collect(Collectors.joining(", ")));
                    // Inside the anonymous class, this is the callback object, so the event's
                    // source is the callback and not the configuration bean.
                    eventPublisherService.post(new MqttDeliveryCompleteEvent(this).token(token));
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Disconnect errors are ignored here; the client object is kept, and
                    // retryConnection later sees it disconnected and runs tryConnect again on it.
                    log.warn("MQTT lost connection client : {}", cause.getMessage(), cause);
                    try {
                        disconnect();
                    } catch (Exception e) {
                    }
                }

            });

            this.client.setTimeToWait(this.timeToWait);
            // Connect must succeed before the subscriptions below; if it throws, the catch block
            // disconnects and rethrows, and no subscription is made.
            this.client.connect(this.connectOptions(this.broker));
            log.warn("MQTT client connected");

            // The config payload is a JSON array of channel configurations; per the Paho listener
            // contract, an exception thrown from a listener, such as a parse error, shuts down the
            // client's connection, which then goes through the reconnect path.
            this.client.subscribe(this.configTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    Set<ConfigRequestDTO> dto = mapper.readValue(message.getPayload(), new TypeReference<Set<ConfigRequestDTO>>() {
                    });
                    // Keep only Hikvision channels belonging to this module's group (or any group when none is configured)
                    Set<ConfigRequestDTO> filtered = dto.stream()
                            .filter(ch -> ch.getServerType() != null && ServerType.HIKVISION_PAD.name().equals(ch.getServerType()))
                            .filter(ch -> ch.getGroupId() == null || hikvisionGroupId == null || hikvisionGroupId.isBlank() || hikvisionGroupId.equals(ch.getGroupId()))
                            .collect(Collectors.toSet());
                    // Read from the full, unfiltered set, so a mapping version is still found when
                    // no channel passes the filter; the first non-null one in the set's iteration
                    // order wins.
                    Long mappingVersion = dto.stream().map(ConfigRequestDTO::getMappingVersion).filter(v -> v != null).findFirst().orElse(null);
                    // Null channel ids are dropped and duplicates collapse in the set; with
                    // hikvisionGroupId "7", a HIKVISION_PAD channel in group "7" or with no group
                    // is kept, and one in group "8" is not.
                    Set<Integer> filteredChannelIds = filtered.stream()
                            .map(ConfigRequestDTO::getChannelId)
                            .filter(id -> id != null)
                            .collect(Collectors.toSet());

                    log.debug("Message arrived to config module : topic={}, dto={}, filtered={}", topic, dto, filtered);
                    // The event carries the filtered channels plus the version, the configured
                    // group and the channel ids, so consumers do not repeat the filtering.
                    eventPublisherService.post(new SetConfigRequestEvent(this, filtered, mappingVersion, hikvisionGroupId, filteredChannelIds));
                }

            });

            this.client.subscribe(this.screenTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // A single screen request object per message, posted unchanged as a
                    // ScreenRequestEvent.
                    ScreenRequestDTO dto = mapper.readValue(message.getPayload(), ScreenRequestDTO.class);

                    log.debug("Message arrived to list screens : topic={}, dto={}", topic, dto);
                    eventPublisherService.post(new ScreenRequestEvent(this, dto));
                }

            });

            this.client.subscribe(this.savePersonTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Person payloads arrive wrapped in a transaction whose body is a list, so one
                    // message can carry several people under one transaction.
                    TransactionDTO<List<SavePersonRequestDTO>> tx = mapper.readValue(message.getPayload(),  new TypeReference<TransactionDTO<List<SavePersonRequestDTO>>>() {
                    });

                    eventPublisherService.post(new SavePersonRequestEvent(this, tx));
                }

            });

            this.client.subscribe(this.updatePersonTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Same transaction-wrapped list form as save, posted as an
                    // UpdatePersonRequestEvent.
                    TransactionDTO<List<UpdatePersonRequestDTO>> tx = mapper.readValue(message.getPayload(), new TypeReference<TransactionDTO<List<UpdatePersonRequestDTO>>>() {
                    });

                    eventPublisherService.post(new UpdatePersonRequestEvent(this, tx));
                }

            });

            this.client.subscribe(this.deletePersonTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Same transaction-wrapped list form, carrying delete requests.
                    TransactionDTO<List<DeletePersonRequestDTO>> tx = mapper.readValue(message.getPayload(), new TypeReference<TransactionDTO<List<DeletePersonRequestDTO>>>() {
                    });

                    eventPublisherService.post(new DeletePersonRequestEvent(this, tx));
                }

            });

            this.client.subscribe(this.photoCheckTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // A single photo check request per message.
                    PhotoCheckRequestDTO dto = mapper.readValue(message.getPayload(), PhotoCheckRequestDTO.class);

                    log.debug("Message arrived to check photo : topic={}, dto={}", topic, dto);
                    eventPublisherService.post(new PhotoCheckRequestEvent(this, dto));
                }

            }
            );

            this.client.subscribe(this.receiverSettings, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Unlike the other listeners, everything here is caught and logged, so a bad
                    // settings payload never propagates out of the listener.
                    try {
                        log.debug("Message arrived : topic={}, message={}", topic, message);

                        // An empty payload means no settings were published for this module, so it
                        // only warns and leaves the stored settings as they are.
                        if (message.getPayload() != null && message.getPayload().length > 0) {
                            SettingDTO setting = objectMapper.readValue(message.getPayload(), SettingDTO.class);
                            // The setting is saved before the startup event is posted, so handlers
                            // of KaAppStartupEvent can read it back through SettingService.
                            settingService.save(setting);

                            eventPublisherService.post(new KaAppStartupEvent(this, setting));
                        } else {
                            log.warn("The module is not configured in KeyAccess. Please, check configurations in KeyAccess.");
                        }
                    } catch (Exception e) {
                        log.error("Cannot reconfigure module : topic={}, payload={}, message={}", topic, message, e.getMessage(), e);
                    }
                }

            }
            );

            this.client.subscribe(this.photoTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // The photo topic reuses ConfigRequestDTO, one object per message, and turns
                    // it into a TakePhotoRequestEvent.
                    ConfigRequestDTO dto = mapper.readValue(message.getPayload(), ConfigRequestDTO.class);
                    log.debug("Message arrived to config module : topic={}, dto={}, filtered={}", topic, dto);
                    eventPublisherService.post(new TakePhotoRequestEvent(this, dto));
                }

            });

            this.client.subscribe(this.updateGroupsTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Group updates use the same transaction-wrapped list form as the person
                    // topics.
                    TransactionDTO<List<SaveGroupRequestDTO>> tx = mapper.readValue(message.getPayload(),
                            new TypeReference<TransactionDTO<List<SaveGroupRequestDTO>>>() {});

                    eventPublisherService.post(new SaveGroupsRequestEvent(this, tx));
                }
            });

            this.client.subscribe(this.readGroupsTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // A single read request per message, posted as a ReadGroupsRequestEvent.
                    ReadGroupRequestDTO req = mapper.readValue(message.getPayload(), ReadGroupRequestDTO.class);

                    eventPublisherService.post(new ReadGroupsRequestEvent(this, req));
                }
            });

            this.client.subscribe(this.resetGroupsTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // A single reset request per message, posted as a ResetGroupsRequestEvent.
                    ResetGroupRequestDTO req = mapper.readValue(message.getPayload(), ResetGroupRequestDTO.class);

                    eventPublisherService.post(new ResetGroupsRequestEvent(this, req));
                }
            });

            this.client.subscribe(this.eraseUsersTopic, new IMqttMessageListener() {

                @Override
                public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                    // Read as a tree rather than a DTO because the payload's field names do not
                    // match the request object's structure.
                    JsonNode payload = mapper.readTree(message.getPayload());

                    ControllerInfo controllerInfo = new ControllerInfo();
                    // A missing controllerId yields 0 from the missing node;
                    // {"controllerId":12,"txId":"a1"} gives channel id 12.
                    controllerInfo.setChannelId(payload.path("controllerId").asInt());

                    EraseDeviceRequestDTO req = new EraseDeviceRequestDTO();
                    // asText(null) returns null when txId is absent instead of an empty string.
                    req.setTxId(payload.path("txId").asText(null));
                    req.setControllerInfo(controllerInfo);

                    eventPublisherService.post(new EraseDeviceRequestEvent(this, req));
                }
            });

            // Posted only after every subscription above has succeeded, so listeners of this event
            // can rely on the client being connected and subscribed.
            eventPublisherService.post(new MqttClientConnectionEvent(this));

        } catch (Exception e) {
            // On any failure the client is disconnected, with its own errors ignored, and the
            // original exception is rethrown to start or retryConnection.
            log.debug("MQTT client cannot connected : {}", e.getMessage());
            try {
                this.disconnect();
            } catch (Exception e2) {
            }
            throw e;
        }
    }

    /**
     * Builds new options on every call and keeps them in the field; the server list holds the
     * single broker URL built by configureBrokerURL.
     */
    private MqttConnectOptions connectOptions(final String broker) {
        this.connectOptions = new MqttConnectOptions();
        this.connectOptions.setServerURIs(new String[]{broker});
        this.connectOptions.setCleanSession(this.clearSession);
        // With automatic reconnect off by default, recovery after a lost connection depends on
        // retryConnection.
        this.connectOptions.setAutomaticReconnect(this.automaticReconnect);
        this.connectOptions.setMaxInflight(this.maxInFlight);
        return this.connectOptions;
    }

    // Periodically recreates the client and reconnects once startup has run
    @Scheduled(initialDelayString = "${application.task.mqtt-connection-check-in-millis:3000}", fixedDelayString = "${application.task.mqtt-connection-check-in-millis:3000}")
    public void retryConnection() {
        // Nothing runs until start has finished its first attempt, which keeps the scheduler from
        // racing the initial connection.
        if (this.started.get()) {
            // A null client means createInstance failed earlier; it is retried each cycle, using
            // the current host and port properties, until it succeeds.
            if (this.client == null) {
                try {
                    this.createInstance(this.configureBrokerURL());
                } catch (Exception e) {
                }
            }
            // Each pass through tryConnect sets the callback again, reconnects and subscribes
            // every topic again, which the clean session default requires; failures are ignored
            // until the next cycle.
            if (this.client != null && !this.client.isConnected()) {
                try {
                    this.tryConnect();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Connects with the client's default options, not the ones built by connectOptions; with no
     * client the call is ignored.
     */
    public void connect() throws MqttSecurityException, MqttException {
        if (this.client != null) {
            this.client.connect();
        }
    }

    public void connect(final MqttConnectOptions options) throws MqttSecurityException, MqttException {
        if (this.client != null) {
            this.client.connect(options);
        }
    }

    /**
     * Returns null instead of a token when no client exists, so callers must handle null.
     */
    public IMqttToken connectWithResult(final MqttConnectOptions options) throws MqttSecurityException, MqttException {
        if (this.client != null) {
            return this.client.connectWithResult(options);
        }
        return null;
    }

    /**
     * Also used by the connection-lost callback and the failure path of tryConnect; it leaves the
     * client object in place so it can be reconnected.
     */
    public void disconnect() throws MqttException {
        if (this.client != null) {
            this.client.disconnect();
        }
    }

    public void disconnect(final long quiesceTimeout) throws MqttException {
        if (this.client != null) {
            this.client.disconnect(quiesceTimeout);
        }
    }

    /**
     * Each forcible variant forwards its timeouts unchanged and is ignored while no client exists.
     */
    public void disconnectForcibly() throws MqttException {
        if (this.client != null) {
            this.client.disconnectForcibly();
        }
    }

    public void disconnectForcibly(final long disconnectTimeout) throws MqttException {
        if (this.client != null) {
            this.client.disconnectForcibly(disconnectTimeout);
        }
    }

    public void disconnectForcibly(final long quiesceTimeout, final long disconnectTimeout) throws MqttException {
        if (this.client != null) {
            this.client.disconnectForcibly(quiesceTimeout, disconnectTimeout);
        }
    }

    /**
     * Subscriptions made through these methods on a client that is later recreated or reconnected
     * with a clean session are not restored; only tryConnect's topics are subscribed again.
     */
    public void subscribe(final String topicFilter) throws MqttException, MqttSecurityException {
        if (this.client != null) {
            this.client.subscribe(topicFilter);
        }
    }

    public void subscribe(final String[] topicFilters) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilters);
        }
    }

    public void subscribe(final String topicFilter, final int qos) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilter, qos);
        }
    }

    public void subscribe(final String[] topicFilters, final int[] qos) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilters, qos);
        }
    }

    /**
     * The same override that tryConnect uses to register each topic listener.
     */
    @Override
    public void subscribe(final String topicFilter, final IMqttMessageListener messageListener) throws MqttException, MqttSecurityException {
        if (this.client != null) {
            this.client.subscribe(topicFilter, messageListener);
        }
    }

    public void subscribe(final String[] topicFilters, final IMqttMessageListener[] messageListeners) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilters, messageListeners);
        }
    }

    public void subscribe(final String topicFilter, final int qos, final IMqttMessageListener messageListener) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilter, qos, messageListener);
        }
    }

    public void subscribe(final String[] topicFilters, final int[] qos, final IMqttMessageListener[] messageListeners) throws MqttException {
        if (this.client != null) {
            this.client.subscribe(topicFilters, qos, messageListeners);
        }
    }

    /**
     * Every subscribeWithResponse variant returns null while no client exists, in place of a
     * token.
     */
    public IMqttToken subscribeWithResponse(final String topicFilter) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilter);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String topicFilter, final IMqttMessageListener messageListener) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilter, messageListener);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String topicFilter, final int qos) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilter, qos);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String topicFilter, final int qos, final IMqttMessageListener messageListener) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilter, qos, messageListener);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String[] topicFilters) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilters);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String[] topicFilters, final IMqttMessageListener[] messageListeners) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilters, messageListeners);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String[] topicFilters, final int[] qos) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilters, qos);
        }
        return null;
    }

    public IMqttToken subscribeWithResponse(final String[] topicFilters, final int[] qos, final IMqttMessageListener[] messageListeners) throws MqttException {
        if (this.client != null) {
            return this.client.subscribeWithResponse(topicFilters, qos, messageListeners);
        }
        return null;
    }

    /**
     * This method has no null check; any exception from the delegate, including one raised when no
     * client exists yet, is logged and not rethrown.
     */
    public void unsubscribe(final String topicFilter) throws MqttException {
        try {
            this.client.unsubscribe(topicFilter);
        } catch (final Exception e) {
            log.error("could not unsubscribe {}, because of {}", topicFilter, e.getMessage());
        }
    }

    /**
     * Same handling as the single-topic form; the array is passed to the logger as one argument.
     */
    public void unsubscribe(final String[] topicFilters) throws MqttException {
        try {
            this.client.unsubscribe(topicFilters);
        } catch (final Exception e) {
            log.error("could not unsubscribe {}, because of {}", topicFilters, e.getMessage());
        }
    }

    /**
     * Publishing is silently skipped while no client exists, so the caller gets no error and the
     * message is not sent.
     */
    public void publish(final String topic, final byte[] payload, final int qos, final boolean retained) throws MqttException, MqttPersistenceException {
        if (this.client != null) {
            this.client.publish(topic, payload, qos, retained);
        }
    }

    @Override
    public void publish(final String topic, final MqttMessage message) throws MqttException, MqttPersistenceException {
        if (this.client != null) {
            this.client.publish(topic, message);
        }
    }

    /**
     * Replaces the callback installed by tryConnect until the next tryConnect call installs it
     * again.
     */
    public void setCallback(final MqttCallback callback) {
        if (this.client != null) {
            this.client.setCallback(callback);
        }
    }

    public MqttTopic getTopic(final String topic) {
        if (this.client != null) {
            return this.client.getTopic(topic);
        }
        return null;
    }

    /**
     * Reports false both when no client exists and when the client is not connected, which is the
     * condition retryConnection checks.
     */
    @Override
    public boolean isConnected() {
        return this.client != null && this.client.isConnected();
    }

    public String getClientId() {
        if (this.client != null) {
            return this.client.getClientId();
        }
        return null;
    }

    public String getServerURI() {
        if (this.client != null) {
            return this.client.getServerURI();
        }
        return null;
    }

    /**
     * Returns null rather than an empty array when no client exists.
     */
    public IMqttDeliveryToken[] getPendingDeliveryTokens() {
        if (this.client != null) {
            return this.client.getPendingDeliveryTokens();
        }
        return null;
    }

    public void setManualAcks(final boolean manualAcks) {
        if (this.client != null) {
            this.client.setManualAcks(manualAcks);
        }
    }

    public void messageArrivedComplete(final int messageId, final int qos) throws MqttException {
        if (this.client != null) {
            this.client.messageArrivedComplete(messageId, qos);
        }
    }

    /**
     * Closes the current client but keeps the reference; retryConnection recreates a client only
     * when the field is null.
     */
    public void close() throws MqttException {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * Forwards to Paho's reconnect, which reuses the options of the last connect; ignored when no
     * client exists.
     */
    public void reconnect() throws MqttException {
        if (this.client != null) {
            this.client.reconnect();
        }
    }

}
