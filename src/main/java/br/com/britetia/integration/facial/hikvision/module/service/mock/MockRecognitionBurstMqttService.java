/*
 * Lets a mock run inject bursts of synthetic recognition callbacks by MQTT command. On each MQTT
 * connection event it subscribes one listener to an "all" topic and, when a group id is set, to a
 * group topic. Each message is parsed into a MockRecognitionBurstRequest and passed to run. run
 * takes the active, logged-in channels from the map LoginService exposes, builds one
 * HikvisionCallbackEvent per iteration in round-robin channel order, and sends each through the
 * callback multicaster with an optional pause. It returns a MockRecognitionBurstResponse
 * summarising the burst.
 */
package br.com.britetia.integration.facial.hikvision.module.service.mock;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.event.AccessControllerEvent;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEvent;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEventWrapper;
import br.com.britetia.integration.facial.hikvision.module.event.MqttClientConnectionEvent;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.stereotype.Service;

/**
 * Reacts to every MqttClientConnectionEvent, so subscriptions are made again after each reconnect.
 */
@Service
@Profile("mock")
public class MockRecognitionBurstMqttService implements ApplicationListener<MqttClientConnectionEvent> {

    private static final Logger log = LoggerFactory.getLogger(MockRecognitionBurstMqttService.class);
    /**
     * Used when the requested count is missing or not positive.
     */
    private static final int DEFAULT_COUNT = 100;
    /**
     * Upper bound on events per burst; larger requests are clamped to it.
     */
    private static final int MAX_COUNT = 20_000;
    /**
     * Seconds precision with a colon-separated offset; XXX prints "Z" for a zero offset.
     */
    private static final DateTimeFormatter EVENT_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final ApplicationProperties applicationProperties;
    private final IMqttClient mqttClient;
    private final ObjectMapper objectMapper;
    /**
     * The multicaster qualified for callbacks, so bursts reach the same listeners as other
     * callback events.
     */
    private final ApplicationEventMulticaster callbackMulticaster;

    public MockRecognitionBurstMqttService(
            final ApplicationProperties applicationProperties,
            final IMqttClient mqttClient,
            @Qualifier("withRootDisabled") final ObjectMapper objectMapper,
            @Qualifier("applicationEventMulticasterForCallbacks") final ApplicationEventMulticaster callbackMulticaster
    ) {
        this.applicationProperties = applicationProperties;
        this.mqttClient = mqttClient;
        this.objectMapper = objectMapper;
        this.callbackMulticaster = callbackMulticaster;
    }

    @Override
    public void onApplicationEvent(final MqttClientConnectionEvent event) {
        subscribe();
    }

    private void subscribe() {
        // Without a live connection subscribe would fail, so it returns and waits for the next
        // connection event.
        if (!mqttClient.isConnected()) {
            log.warn("Mock recognition burst MQTT command not subscribed because MQTT is disconnected");
            return;
        }

        try {
            final String groupId = applicationProperties.getHikvision().getGroupId();
            // Topics are "<localServerId>/facial/koala/mock/recognition-burst/HIKVISION_PAD/"
            // followed by "all" or the group id.
            final String baseTopic = applicationProperties.getLocalServer().getId()
                    + "/facial/koala/mock/recognition-burst/HIKVISION_PAD/";

            final IMqttMessageListener listener = (topic, message) -> {
                final MockRecognitionBurstRequest request;
                try {
                    // An empty or missing payload yields a request with all fields null, giving
                    // the defaults: 100 events, no pause, every eligible channel.
                    request = message.getPayload() == null || message.getPayload().length == 0
                            ? new MockRecognitionBurstRequest()
                            : objectMapper.readValue(message.getPayload(), MockRecognitionBurstRequest.class);
                } catch (final Exception e) {
                    log.error("Cannot read mock recognition burst request : topic={}, message={}", topic, e.getMessage());
                    return;
                }
                // run executes inside the listener, so a long burst with pauses holds this
                // delivery callback until it ends.
                run(request, "mqtt:" + topic);
            };

            mqttClient.subscribe(baseTopic + "all", listener);
            // The group topic is added only for a non-blank group id; the "all" topic is always
            // subscribed.
            if (groupId != null && !groupId.isBlank()) {
                mqttClient.subscribe(baseTopic + groupId, listener);
            }

            log.warn(
                    "Mock recognition burst MQTT command subscribed topics=[{}, {}]",
                    baseTopic + "all",
                    groupId == null || groupId.isBlank() ? "none" : (baseTopic + groupId)
            );
        } catch (final Exception e) {
            // Failures are logged, not rethrown, so the service keeps running without the command
            // until the next connection event.
            log.error("Cannot subscribe mock recognition burst MQTT command : {}", e.getMessage(), e);
        }
    }

    /**
     * Public, so bursts can also start from callers outside MQTT; source only labels the log
     * lines.
     */
    public MockRecognitionBurstResponse run(final MockRecognitionBurstRequest request, final String source) {
        final MockRecognitionBurstRequest safeRequest = request == null ? new MockRecognitionBurstRequest() : request;
        final int count = normalizeCount(safeRequest.getCount());
        // A null or negative interval becomes 0, which means no pause between events.
        final long intervalMs = Math.max(0L, safeRequest.getIntervalMs() == null ? 0L : safeRequest.getIntervalMs());
        final List<ConfigRequestDTO> channels = selectChannels(safeRequest.getChannelIds());

        // No events are sent when no channel qualifies; the response reports zero sent.
        if (channels.isEmpty()) {
            log.warn(
                    "Mock recognition burst ignored because no active logged-in channels were found : source={}, requestedChannelIds={}",
                    source,
                    safeRequest.getChannelIds()
            );
            return new MockRecognitionBurstResponse(0, 0, intervalMs, List.of(), "no-active-logged-in-channels");
        }

        final long startedAt = System.currentTimeMillis();
        log.warn(
                "Starting mock recognition burst source={}, count={}, channelCount={}, intervalMs={}, channelIds={}",
                source,
                count,
                channels.size(),
                intervalMs,
                channelIds(channels)
        );

        for (int i = 0; i < count; i++) {
            // Round robin over the sorted channels: count 5 over channels [3, 7] sends to 3, 7, 3,
            // 7, 3.
            final ConfigRequestDTO channel = channels.get(i % channels.size());
            callbackMulticaster.multicastEvent(new HikvisionCallbackEventWrapper(this, buildEvent(channel, i)));
            // The pause also follows the last event, so elapsed time is at least count × interval,
            // for example 10 × 50 ms = 500 ms.
            sleep(intervalMs);
        }

        final long elapsedMs = System.currentTimeMillis() - startedAt;
        log.warn(
                "Finished mock recognition burst source={}, sent={}, channelCount={}, intervalMs={}, elapsedMs={}",
                source,
                count,
                channels.size(),
                intervalMs,
                elapsedMs
        );

        // sent equals the normalized count, not the requested one.
        return new MockRecognitionBurstResponse(count, channels.size(), intervalMs, channelIds(channels), "ok");
    }

    private int normalizeCount(final Integer count) {
        // Examples: null, 0 or -3 give 100; 50000 gives 20000; 250 stays 250.
        if (count == null || count <= 0) {
            return DEFAULT_COUNT;
        }
        return Math.min(count, MAX_COUNT);
    }

    private List<ConfigRequestDTO> selectChannels(final Set<Integer> channelIds) {
        // Reads the channel map LoginService exposes statically. A channel is kept only if it is
        // active, logged in, has a non-null id and, when ids are requested, has one of them;
        // unknown requested ids are ignored. Sorting by id makes the round-robin order repeatable.
        final Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();
        return channelMap.values().stream()
                .filter(ConfigRequestDTO::isActive)
                .filter(ConfigRequestDTO::isLoggedIn)
                .filter(channel -> channelIds == null || channelIds.isEmpty() || channelIds.contains(channel.getChannelId()))
                .filter(channel -> channel.getChannelId() != null)
                .sorted(Comparator.comparing(ConfigRequestDTO::getChannelId))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private List<Integer> channelIds(final List<ConfigRequestDTO> channels) {
        return channels.stream()
                .map(ConfigRequestDTO::getChannelId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Every event gets the same fixed event codes, mask, temperature and flags; only the
     * index-based employee number and name differ, such as "mock42" and "Mock Recognition 42".
     */
    private HikvisionCallbackEvent buildEvent(final ConfigRequestDTO channel, final int index) {
        final AccessControllerEvent accessEvent = new AccessControllerEvent();
        accessEvent.setMajorEventType(5);
        accessEvent.setSubEventType(7);
        accessEvent.setEmployeeNoString("mock" + index);
        accessEvent.setName("Mock Recognition " + index);
        accessEvent.setMask("yes");
        accessEvent.setCurrTemperature(36.5);
        accessEvent.setIsAbnomalTemperature(false);
        accessEvent.setDeviceName(channel.getName());

        final HikvisionCallbackEvent event = new HikvisionCallbackEvent();
        event.setIpAddress(channel.getIp());
        event.setPortNo(channel.getPort1());
        event.setChannelID(channel.getChannelId());
        // Timestamped when built, so events in a paced burst carry increasing times.
        event.setDateTime(OffsetDateTime.now().format(EVENT_DATE_TIME_FORMATTER));
        event.setEventType("AccessControllerEvent");
        event.setEventState("active");
        event.setEventDescription("mock-recognition-burst");
        event.setAccessControllerEvent(accessEvent);
        // Attaches the channel's own ConfigRequestDTO alongside the copied ip, port and channel
        // id.
        event.setConfig(channel);
        return event;
    }

    private void sleep(final long intervalMs) {
        // Zero skips Thread.sleep entirely, so bursts with no interval run back to back.
        if (intervalMs <= 0L) {
            return;
        }

        try {
            Thread.sleep(intervalMs);
        } catch (final InterruptedException e) {
            // Restoring the flag makes each later Thread.sleep in the loop throw at once, so the
            // remaining events are sent without pauses.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Request body for a burst, filled through its setters; every field may be null, and null
     * means the default in run.
     */
    public static class MockRecognitionBurstRequest {
        private Integer count;
        private Long intervalMs;
        private Set<Integer> channelIds;

        public Integer getCount() {
            return count;
        }

        public Long getIntervalMs() {
            return intervalMs;
        }

        public Set<Integer> getChannelIds() {
            return channelIds;
        }

        public void setCount(final Integer count) {
            this.count = count;
        }

        public void setIntervalMs(final Long intervalMs) {
            this.intervalMs = intervalMs;
        }

        public void setChannelIds(final Set<Integer> channelIds) {
            this.channelIds = channelIds;
        }
    }

    /**
     * Result of run: status is "ok" after a burst or "no-active-logged-in-channels" when nothing
     * was sent.
     */
    public static class MockRecognitionBurstResponse {
        private final int sent;
        private final int channelCount;
        private final long intervalMs;
        private final List<Integer> channelIds;
        private final String status;

        public MockRecognitionBurstResponse(
                final int sent,
                final int channelCount,
                final long intervalMs,
                final List<Integer> channelIds,
                final String status
        ) {
            this.sent = sent;
            this.channelCount = channelCount;
            this.intervalMs = intervalMs;
            this.channelIds = channelIds;
            this.status = status;
        }

        public int getSent() {
            return sent;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public long getIntervalMs() {
            return intervalMs;
        }

        public List<Integer> getChannelIds() {
            return channelIds;
        }

        public String getStatus() {
            return status;
        }
    }
}
