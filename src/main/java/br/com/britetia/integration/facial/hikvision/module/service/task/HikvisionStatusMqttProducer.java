/*
 * Builds and publishes each channel's status from the channel map held by LoginService as one
 * retained JSON message on the status MQTT topic. It publishes on a java.util.Timer schedule and
 * also at once after each SetConfigResponseEvent, which resets the schedule. An active channel
 * that drops offline is still reported online for up to 180 s after it was last seen online. The
 * two per-channel maps carry this state between runs, and they are concurrent because runs can
 * overlap from the timer thread, the async event thread and the parallel stream.
 */
package br.com.britetia.integration.facial.hikvision.module.service.task;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionStatusCheckDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionStatusCheckWrapperDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class HikvisionStatusMqttProducer {

    private static final Logger log = LoggerFactory.getLogger(HikvisionStatusMqttProducer.class);

    private final ApplicationProperties applicationProperties;
    private final IMqttClient mqttClient;
    private final ObjectMapper objectMapperWithRootDisabled;
    private final LoginService loginService;

    /**
     * Online value last returned for each active channel with a non-null id.
     */
    private final Map<Integer, Boolean> lastPublishedOnlineByChannel = new ConcurrentHashMap<>();
    /**
     * Epoch millis at which each channel was last reported logged in.
     */
    private final Map<Integer, Long> lastOnlineAtByChannel = new ConcurrentHashMap<>();
    /**
     * Last summary logged at info level, so an unchanged summary drops to debug.
     */
    private volatile String lastStatusSummary;
    /**
     * Offline grace period: 180000 ms is three minutes.
     */
    private static final long OFFLINE_PUBLISH_GRACE_MS = 180_000L;

    /**
     * Single background thread that runs every TimerTask of this bean in turn.
     */
    private final Timer timer = new Timer();
    private TimerTask timerTask;

    public HikvisionStatusMqttProducer(ApplicationProperties applicationProperties, IMqttClient mqttClient, @Qualifier("withRootDisabled") ObjectMapper objectMapperWithRootDisabled, LoginService loginService) {
        this.applicationProperties = applicationProperties;
        this.mqttClient = mqttClient;
        this.objectMapperWithRootDisabled = objectMapperWithRootDisabled;
        this.loginService = loginService;
    }

    /**
     * Publishes right away, then restarts the timer so the next periodic publish comes a full
     * period after this one.
     */
    @Async
    @EventListener
    public void handler(SetConfigResponseEvent event) {
        log.debug("Executing publish hikvision status after request config");
        statusCheck();
        restartStatusTask();
    }

    /**
     * Also runs once after construction to start the schedule. A fresh TimerTask is built each
     * time because a TimerTask cannot be scheduled twice, and synchronized stops two concurrent
     * restarts from leaving two live tasks.
     */
    @PostConstruct
    public synchronized void restartStatusTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                log.debug("Executing publish hikvision status from task");
                // Catching here keeps the Timer thread alive, since an uncaught exception in a
                // TimerTask ends the Timer and every later schedule call then fails.
                try {
                    statusCheck();
                } catch (Exception e) {
                    log.error("Cannot executing publish hikvision status from task");
                }
            }
        };
        // The same value is used as initial delay and period; e.g. 60000 means the first publish
        // 60 s after the restart, then one roughly every 60 s.
        timer.schedule(timerTask, applicationProperties.getTask().getModuleStatusPublishInMillis(), applicationProperties.getTask().getModuleStatusPublishInMillis());
    }

    @PreDestroy
    public void stopStatusTask() {
        // After this the Timer cannot schedule again, so restartStatusTask would throw.
        timer.cancel();
    }

    private void statusCheck() {
        // Snapshot of the channel configs taken once, so all counts and statuses below come from
        // the same set.
        final List<ConfigRequestDTO> configs = LoginService.getAllChannelMap().values().stream().collect(Collectors.toList());
        final long activeConfigs = configs.stream().filter(ConfigRequestDTO::isActive).count();
        final long incomingOnline = configs.stream().filter(ConfigRequestDTO::isActive).filter(ConfigRequestDTO::isLoggedIn).count();

        // This warning uses raw login state, before the grace period is applied, so it can fire
        // while the published status still shows channels online.
        if (activeConfigs > 0 && incomingOnline == 0) {
            List<Integer> loggedOutChannelIds = configs.stream()
                    .filter(ConfigRequestDTO::isActive)
                    .map(ConfigRequestDTO::getChannelId)
                    .collect(Collectors.toList());
            log.warn("Hikvision status source has all active channels loggedOut groupId={}, mappingVersion={}, active={}, loggedOutChannelIds={}",
                    applicationProperties.getHikvision().getGroupId(),
                    loginService.getAppliedMappingVersion(),
                    activeConfigs,
                    loggedOutChannelIds);
        }

        // The parallel map calls selectOnlineForPublish concurrently. sorted() uses the DTO's
        // natural ordering, so the published order does not depend on the parallel processing.
        final List<HikvisionStatusCheckDTO> status = configs.parallelStream()
                .map(config -> {
                    boolean selectedOnline = selectOnlineForPublish(config.getChannelId(), config.isActive(), config.isLoggedIn());
                    return HikvisionStatusCheckDTO.builder()
                            .channelId(config.getChannelId())
                            .name(config.getName())
                            .active(config.isActive())
                            .online(selectedOnline)
                            .serverType(ServerType.HIKVISION_PAD)
                            .build();
                })
                .sorted()
                .collect(Collectors.toList());

        final HikvisionStatusCheckWrapperDTO wrapper = HikvisionStatusCheckWrapperDTO.builder()
                .serverType(ServerType.HIKVISION_PAD)
                .status(status)
                .mappingVersion(loginService.getAppliedMappingVersion())
                .groupId(applicationProperties.getHikvision().getGroupId())
                .build();
        publishStatus(wrapper);
    }

    // Keeps reporting an active channel as online for a grace period after it was last seen online
    private boolean selectOnlineForPublish(final Integer channelId, final boolean active, final boolean incomingOnline) {
        // Inactive channels and channels without an id skip the grace logic and leave both maps
        // untouched.
        if (channelId == null || !active) {
            return incomingOnline;
        }

        final long now = System.currentTimeMillis();
        // A reported online refreshes the timestamp and restarts the grace window.
        if (incomingOnline) {
            lastOnlineAtByChannel.put(channelId, now);
            lastPublishedOnlineByChannel.put(channelId, true);
            return true;
        }

        Boolean previousOnline = lastPublishedOnlineByChannel.get(channelId);
        Long lastOnlineAt = lastOnlineAtByChannel.get(channelId);
        // Grace only applies if the last published value was online. Example: online at t=0,
        // offline at t=120000, elapsed 120000 ≤ 180000, so it stays online. At t=200000 it is
        // published offline. The timestamp is not refreshed while in grace, so the window counts
        // from the last real online.
        if (Boolean.TRUE.equals(previousOnline) && lastOnlineAt != null && (now - lastOnlineAt) <= OFFLINE_PUBLISH_GRACE_MS) {
            log.debug("Debouncing hikvision offline publish groupId={}, channelId={}, graceMs={}, elapsedMs={}",
                    applicationProperties.getHikvision().getGroupId(),
                    channelId,
                    OFFLINE_PUBLISH_GRACE_MS,
                    now - lastOnlineAt);
            return true;
        }

        // Once offline has been published, later offline reports stay offline until the channel
        // logs in again.
        lastPublishedOnlineByChannel.put(channelId, false);
        return false;
    }

    private void publishStatus(HikvisionStatusCheckWrapperDTO status) {
        try {
            // While disconnected, the run publishes nothing and logs nothing, and this status is
            // not kept for later.
            if (mqttClient.isConnected()) {
                final var payload = objectMapperWithRootDisabled.writeValueAsBytes(status);

                // The string form is serialized a second time for this argument even when trace
                // logging is off.
                log.trace("Publish hikvision status payload : {}", objectMapperWithRootDisabled.writeValueAsString(status));
                MqttMessage message = new MqttMessage();
                message.setPayload(payload);
                // Retained, so a client subscribing later gets the latest status from the broker
                // at once.
                message.setRetained(true);
                mqttClient.publish(applicationProperties.getTopic().getStatus(), message);

                long total = status.getStatus() == null ? 0 : status.getStatus().size();
                long active = status.getStatus() == null ? 0 : status.getStatus().stream().filter(HikvisionStatusCheckDTO::isActive).count();
                long online = status.getStatus() == null ? 0 : status.getStatus().stream().filter(HikvisionStatusCheckDTO::isOnline).count();
                // Offline counts active channels only; inactive channels are left out of the
                // active figure.
                long offline = active - online;
                List<Integer> offlineChannelIds = status.getStatus() == null
                        ? List.of()
                        : status.getStatus().stream()
                        .filter(HikvisionStatusCheckDTO::isActive)
                        .filter(s -> !s.isOnline())
                        .map(HikvisionStatusCheckDTO::getChannelId)
                        .collect(Collectors.toList());
                String summary = "groupId=" + status.getGroupId()
                        + ", mappingVersion=" + status.getMappingVersion()
                        + ", total=" + total
                        + ", active=" + active
                        + ", online=" + online
                        + ", offline=" + offline;

                // The all-offline warning is logged on every run. Other summaries are logged at
                // info only when they differ from the last info summary; e.g. active=3, online=3
                // repeated gives one info line, then debug lines.
                if (active > 0 && offline == active) {
                    log.warn("Publish hikvision status all active channels offline : {}, offlineChannelIds={}", summary, offlineChannelIds);
                } else if (!summary.equals(lastStatusSummary)) {
                    log.info("Publish hikvision status summary : {}, offlineChannelIds={}", summary, offlineChannelIds);
                    lastStatusSummary = summary;
                } else {
                    log.debug("Publish hikvision status summary : {}, offlineChannelIds={}", summary, offlineChannelIds);
                }
            }
        } catch (Exception e) {
            // Serialization and publish failures are both caught here, so a failed publish never
            // reaches the timer or the event listener.
            log.error("Cannot publish hikvision status : {}", e.getMessage(), e);
        }
    }
}
