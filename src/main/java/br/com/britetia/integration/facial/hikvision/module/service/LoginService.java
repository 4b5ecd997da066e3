/*
 * Keeps Hikvision devices logged in: for each active channel it sends a digest-authenticated
 * mask-detection PUT, records the outcome in the channel's loggedIn flag and reports per-channel
 * results through SetConfigResponseEvent. Channel configs live in a static map keyed by ip and
 * port1. Each login(Set) call replaces that map, and the static hasOffline helpers, the auth check
 * and the metrics log all read it. Requests are spaced out by a single scheduler thread, which
 * hands each one to a bounded worker pool. Until a KaAppStartupEvent arrives, login(Set) only
 * registers channels and reports them all as LOGIN_ERROR; after that, runAuthCheck re-probes
 * logged-in devices with a GET and retries the rest with a PUT.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;
import br.com.britetia.integration.facial.hikvision.module.enumerator.SourceEnum;
import br.com.britetia.integration.facial.hikvision.module.event.ForceLoginEvent;
import br.com.britetia.integration.facial.hikvision.module.event.KaAppStartupEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.service.client.GroupServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigPayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionMaskDetectionRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionModuleResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.Requestable;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.helper.TriConsumer;

import com.google.common.base.Strings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service("loginService")
public class LoginService {

  private static final Logger log = LoggerFactory.getLogger(LoginService.class);
  /**
   * Shared by all instances and by the static helpers; keys are built from a config's ip and
   * port1, so when two configs share that pair only the last one put is kept.
   */
  private static final Map<CommInfoDTO, ConfigRequestDTO> channelMap = new ConcurrentHashMap<>();

  private final RestTemplateDigestCreator restTemplateDigestCreator;
  private final EventPublisherService eventPublisherService;
  private final ApplicationProperties applicationProperties;
  private final GroupServiceClient groupServiceClient;
  private final SettingService settingService;
  private final DeviceCommunicationTracker communicationTracker;

  private ExecutorService loginExecutor;
  private ScheduledExecutorService spacingScheduler;

  @Value("${application.login.pool.size:50}") private int loginPoolSize;
  @Value("${application.login.timeout-ms:10000}") private int loginTimeoutMs;
  @Value("${application.login.request-spacing-ms:50}") private int requestSpacingMs;
  @Value("${application.task.auth-check-skip-threshold-ms:60000}")
  private long authCheckSkipThresholdMs;
  @Value("${application.login.metrics-log-interval-ms:60000}")
  private long metricsLogIntervalMs;

  private static final int GET_MAX_ATTEMPTS = 2;
  private static final long GET_RETRY_SLEEP_MS = 500L;

  /**
   * Devices with a PUT currently running; executePut adds and removes entries, and runAuthCheck
   * skips GETs for members so a check does not overlap a login to the same device.
   */
  private final Set<CommInfoDTO> inFlight = ConcurrentHashMap.newKeySet();

  /**
   * Gate opened once by onReady; volatile so the double-checked test in login(Set) sees it from
   * any thread without taking the lock.
   */
  private volatile boolean configReceived = false;
  /**
   * Mapping version of the last set applied by login(Set), in both the early and the full path;
   * null until the first call or when no version was supplied.
   */
  private volatile Long appliedMappingVersion;

  /**
   * True while a recovery auth check is waiting to run, so repeated global timeouts schedule at
   * most one.
   */
  private final AtomicBoolean timeoutRecoveryScheduled = new AtomicBoolean(false);

  private final Object preReadyLock = new Object();

  /**
   * Named counters bumped with merge; cleared only by resetMetrics and read as a copy by
   * getMetrics.
   */
  private final ConcurrentHashMap<String, Long> metrics = new ConcurrentHashMap<>();

  public LoginService(
    RestTemplateDigestCreator restTemplateDigestCreator,
    EventPublisherService eventPublisherService,
    ApplicationProperties applicationProperties,
    GroupServiceClient groupServiceClient,
    SettingService settingService,
    DeviceCommunicationTracker communicationTracker) {
    this.restTemplateDigestCreator = restTemplateDigestCreator;
    this.eventPublisherService = eventPublisherService;
    this.applicationProperties = applicationProperties;
    this.groupServiceClient = groupServiceClient;
    this.settingService = settingService;
    this.communicationTracker = communicationTracker;
    this.loginExecutor = null;
    this.spacingScheduler = null;
  }

  @PostConstruct
  public void init() {
    // Worker threads are daemons, so pending logins do not keep the JVM alive; the nanoTime suffix
    // gives each thread a distinct name.
    ThreadFactory workerFactory = r -> {
      Thread t = new Thread(r, "hik-login-" + System.nanoTime());
      t.setDaemon(true);
      return t;
    };
    // A SynchronousQueue holds no tasks, so each execute either reuses an idle thread or starts a
    // new one, up to loginPoolSize; beyond that CallerRunsPolicy runs the login on the calling
    // thread, which is the spacer, so later spaced requests wait until it finishes.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(
      2,
      loginPoolSize, 60L, TimeUnit.SECONDS,
      new SynchronousQueue<>(),
      workerFactory,
      new ThreadPoolExecutor.CallerRunsPolicy());
    // Lets even the two core threads end after 60 seconds idle.
    pool.allowCoreThreadTimeOut(true);
    this.loginExecutor = pool;
    // One thread runs all delayed dispatches, the recovery auth check and the metrics log, so
    // anything that blocks it delays the rest.
    this.spacingScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "hik-login-spacer");
      t.setDaemon(true);
      return t;
    });
    log.info("LoginService initialized (gated until settings): workerMax={}, spacingMs={}, timeoutMs={}, metricsLogIntervalMs={}",
      loginPoolSize, requestSpacingMs, loginTimeoutMs, metricsLogIntervalMs);
  }

  @EventListener
  public void onReady(KaAppStartupEvent event) {
    if (configReceived) return;
    configReceived = true;
    log.info("LoginService activated — settings received");
    if (metricsLogIntervalMs > 0) {
      spacingScheduler.scheduleAtFixedRate(this::logMetrics, metricsLogIntervalMs, metricsLogIntervalMs, TimeUnit.MILLISECONDS);
    }
  }

  @PreDestroy
  public void shutdown() {
    if (loginExecutor != null && !loginExecutor.isShutdown()) {
      loginExecutor.shutdownNow();
      try {
        if (!loginExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
          log.warn("Login executor did not terminate cleanly");
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (spacingScheduler != null && !spacingScheduler.isShutdown()) {
      spacingScheduler.shutdownNow();
    }
    log.info("LoginService shutdown complete");
  }

  public static Map<CommInfoDTO, ConfigRequestDTO> getChannelMap() {
    return getChannelMap(true);
  }

  public static Map<CommInfoDTO, ConfigRequestDTO> getAllChannelMap() {
    return getChannelMap(false);
  }

  public Long getAppliedMappingVersion() {
    return appliedMappingVersion;
  }

  /**
   * Builds a new map on each call, rebuilding each key from the config's ip and port1 the same way
   * channelMap does, so keys stay unique. Values are the same ConfigRequestDTO instances held in
   * channelMap, so setting loggedIn on them changes the shared state.
   */
  private static Map<CommInfoDTO, ConfigRequestDTO> getChannelMap(boolean onlyActives) {
    return channelMap
      .values()
      .parallelStream()
      .filter(x -> !onlyActives || x.isActive())
      .collect(Collectors.toMap(
        c -> CommInfoDTO.builder().ip(c.getIp()).port(c.getPort1()).build(),
        Function.identity()));
  }

  /**
   * Re-sends the PUT for every registered channel, inactive ones included; login(Set) then clears
   * channelMap and refills it with the same config objects.
   */
  public void login() {
    login(getAllChannelMap().values().stream().collect(Collectors.toSet()));
  }

  public void handler(final ForceLoginEvent event) {
    log.warn("Force login event trigged");
    this.login();
  }

  /**
   * Takes the mapping version and channel ids from the event; login(Set, ...) still prefers a
   * version carried by the configs themselves.
   */
  public void handler(final SetConfigRequestEvent event) {
    Set<ConfigRequestDTO> configDTOSet = event.getConfigs();
    this.login(configDTOSet, event.getMappingVersion(), event.getChannelIds());
  }

  public ConfigResponseDTO login(Set<ConfigRequestDTO> configDTO) {
    return login(configDTO, null, null);
  }

  /**
   * Replaces the channel map with configDTO, logs in each active config, then publishes and
   * returns a ConfigResponseDTO whose success is true only when every payload entry is OK. Blocks
   * the caller until all spaced logins finish or the global deadline passes.
   */
  public ConfigResponseDTO login(Set<ConfigRequestDTO> configDTO, Long eventMappingVersion, Set<Integer> eventChannelIds) {
    // The first non-null mappingVersion in the set's iteration order wins; the event's version is
    // used only when no config carries one.
    Long incomingMappingVersion = configDTO
      .stream()
      .map(ConfigRequestDTO::getMappingVersion)
      .filter(v -> v != null)
      .findFirst()
      .orElse(eventMappingVersion);
    // Explicit event channel ids take precedence; otherwise ids are collected from the configs,
    // skipping nulls.
    Set<Integer> incomingChannelIds = eventChannelIds != null
      ? eventChannelIds
      : configDTO.stream()
        .map(ConfigRequestDTO::getChannelId)
        .filter(id -> id != null)
        .collect(Collectors.toSet());
    log.info("Applying hikvision config mappingVersion={}, groupId={}, channelCount={}, channelIds={}",
      incomingMappingVersion,
      applicationProperties.getHikvision().getGroupId(),
      configDTO.size(),
      incomingChannelIds
    );

    // Before settings arrive, only register the channels and report them as not logged in
    if (!configReceived) {
      // Double-checked under preReadyLock so that concurrent early calls do not interleave their
      // clear-and-refill of channelMap; once onReady has run, the inner test fails and the full
      // path is taken.
      synchronized (preReadyLock) {
        if (!configReceived) {
          log.warn("login(Set) called before settings received — registering {} configs and returning LOGIN_ERROR for all (will be reconciled by runAuthCheck after settings arrive)",
            configDTO.size());
          List<ConfigPayloadResponseDTO> earlyResponse = new ArrayList<>(configDTO.size());
          channelMap.clear();
          for (ConfigRequestDTO config : configDTO) {
            channelMap.put(
              CommInfoDTO.builder().ip(config.getIp()).port(config.getPort1()).build(),
              config);
            earlyResponse.add(loginErrorResponse(config));
          }
          // The version is recorded even though no request was sent, so getAppliedMappingVersion
          // reflects the registered set.
          appliedMappingVersion = incomingMappingVersion;
          ConfigResponseDTO early = ConfigResponseDTO
            .builder()
            .success(false)
            .payload(earlyResponse)
            .serverType(ServerType.HIKVISION_PAD)
            .mappingVersion(incomingMappingVersion)
            .groupId(applicationProperties.getHikvision().getGroupId())
            .channelIds(incomingChannelIds)
            .build();
          eventPublisherService.post(new SetConfigResponseEvent(this, early));
          return early;
        }
      }
    }

    List<ConfigPayloadResponseDTO> listConfigPayloadResponse = new ArrayList<>();
    List<ConfigRequestDTO> active = new ArrayList<>();
    // Clearing first drops channels missing from configDTO; an empty set leaves the map empty and
    // yields success false.
    channelMap.clear();
    for (ConfigRequestDTO config : configDTO) {
      channelMap.put(
        CommInfoDTO.builder().ip(config.getIp()).port(config.getPort1()).build(),
        config);
      if (!config.isActive()) {
        // Inactive channels are reported OK from MODULE at once and never contacted.
        listConfigPayloadResponse.add(quickOkResponse(config));
        continue;
      }
      active.add(config);
    }

    List<CompletableFuture<ConfigPayloadResponseDTO>> futures = new ArrayList<>(active.size());
    // Each request starts requestSpacingMs after the previous one: with spacing 50 and three
    // active configs, the dispatches run at 0, 50 and 100 ms, and delayMs ends at 150.
    int delayMs = 0;
    for (ConfigRequestDTO config : active) {
      // A plain future completed by the worker; futures keeps the same index order as active,
      // which the collection loop below relies on.
      CompletableFuture<ConfigPayloadResponseDTO> cf = new CompletableFuture<>();
      spacingScheduler.schedule(() -> {
        loginExecutor.execute(() -> {
          try {
            metrics.merge("loginAttempts", 1L, Long::sum);
            ConfigPayloadResponseDTO res = executePut(config);
            if (res != null && res.getStatus() != null && res.getStatus().equals(Constants.OK)) {
              metrics.merge("loginSuccess", 1L, Long::sum);
            } else {
              metrics.merge("loginErrors", 1L, Long::sum);
            }
            cf.complete(res);
          } catch (Throwable t) {
            log.error("executePut error for {}:{}: {}", config.getIp(), config.getPort1(), t.getMessage());
            metrics.merge("loginErrors", 1L, Long::sum);
            cf.complete(loginErrorResponse(config));
          }
        });
      }, delayMs, TimeUnit.MILLISECONDS);
      futures.add(cf);
      delayMs += requestSpacingMs;
    }

    // Allows for the last dispatch delay, one full login timeout and 5 seconds of slack: 150 +
    // 10000 + 5000 = 15150 ms in the example above.
    final long globalDeadlineMs = (long) delayMs + loginTimeoutMs + 5000L;
    boolean globalTimeout = false;
    long pendingAfterGlobalTimeout = 0L;
    try {
      // Futures are only ever completed normally, so this wait fails only by timing out or by
      // interruption.
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get(globalDeadlineMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException te) {
      globalTimeout = true;
      long pending = futures.stream().filter(f -> !f.isDone()).count();
      pendingAfterGlobalTimeout = pending;
      log.warn("login(Set) global timeout after {}ms — {}/{} still pending", globalDeadlineMs, pending, futures.size());
    } catch (Exception e) {
      log.error("login(Set) collection error: {}", e.getMessage());
    }

    List<Integer> timedOutChannelIds = new ArrayList<>();
    for (int i = 0; i < futures.size(); i++) {
      CompletableFuture<ConfigPayloadResponseDTO> f = futures.get(i);
      ConfigRequestDTO config = active.get(i);
      // Finished futures contribute their result; get cannot block here because isDone is already
      // true.
      if (f.isDone() && !f.isCompletedExceptionally()) {
        try {
          listConfigPayloadResponse.add(f.get());
        } catch (Exception e) {
          listConfigPayloadResponse.add(loginErrorResponse(config));
        }
      } else {
        // Cancelling a CompletableFuture does not interrupt the worker, so a timed-out login may
        // still finish later and update the config's loggedIn flag, while this response already
        // reports LOGIN_ERROR for it.
        f.cancel(true);
        metrics.merge("loginTimeouts", 1L, Long::sum);
        timedOutChannelIds.add(config.getChannelId());
        log.trace("Login timeout for channel {} ({}:{})",
          config.getChannelId(), config.getIp(), config.getPort1());
        listConfigPayloadResponse.add(loginErrorResponse(config));
      }
    }
    if (!timedOutChannelIds.isEmpty()) {
      log.warn("login(Set) timeout summary groupId={}, mappingVersion={}, timedOut={}/{}, pendingAfterGlobalTimeout={}, timedOutChannelIds={}",
        applicationProperties.getHikvision().getGroupId(),
        incomingMappingVersion,
        timedOutChannelIds.size(),
        active.size(),
        pendingAfterGlobalTimeout,
        timedOutChannelIds
      );
      // Recovery is scheduled only after a global timeout, not when every future completed in
      // time.
      if (globalTimeout) {
        scheduleTimeoutRecoveryAuthCheck();
      }
    }
    // Stored even when some logins failed.
    appliedMappingVersion = incomingMappingVersion;
    ConfigResponseDTO configResponseDTO;
    // Success needs at least one payload and all of them OK; inactive channels count as OK, so a
    // set of only inactive configs succeeds.
    if (
      !listConfigPayloadResponse.isEmpty() &&
        !listConfigPayloadResponse.stream().anyMatch(c -> c == null || !c.getStatus().equals(Constants.OK))
    ) {
      configResponseDTO = ConfigResponseDTO
        .builder()
        .success(true)
        .payload(listConfigPayloadResponse)
        .serverType(ServerType.HIKVISION_PAD)
        .mappingVersion(incomingMappingVersion)
        .groupId(applicationProperties.getHikvision().getGroupId())
        .channelIds(incomingChannelIds)
        .build();
    } else {
      configResponseDTO = ConfigResponseDTO
        .builder()
        .success(false)
        .payload(listConfigPayloadResponse)
        .serverType(ServerType.HIKVISION_PAD)
        .mappingVersion(incomingMappingVersion)
        .groupId(applicationProperties.getHikvision().getGroupId())
        .channelIds(incomingChannelIds)
        .build();
    }
    eventPublisherService.post(new SetConfigResponseEvent(this, configResponseDTO));
    return configResponseDTO;
  }

  private void scheduleTimeoutRecoveryAuthCheck() {
    // Does nothing before settings arrive or after shutdown.
    if (!configReceived || spacingScheduler == null || spacingScheduler.isShutdown()) return;
    // compareAndSet lets only one caller schedule; the finally below clears the flag after the
    // check runs, even if it throws, so a later timeout can schedule again.
    if (!timeoutRecoveryScheduled.compareAndSet(false, true)) {
      log.debug("Timeout recovery auth-check already scheduled");
      return;
    }
    spacingScheduler.schedule(() -> {
      try {
        log.warn("Running timeout recovery auth-check groupId={}", applicationProperties.getHikvision().getGroupId());
        runAuthCheck();
      } finally {
        timeoutRecoveryScheduled.set(false);
      }
    }, 5000L, TimeUnit.MILLISECONDS);
  }

  /**
   * Re-checks active channels without blocking: logged-in ones get a device-info GET unless they
   * communicated recently or have a PUT in flight, and logged-out ones get a new PUT. Outcomes
   * only update loggedIn; nothing is published.
   */
  public void runAuthCheck() {
    if (!configReceived) {
      log.trace("runAuthCheck skipped — settings not received yet");
      return;
    }
    Map<CommInfoDTO, ConfigRequestDTO> channels = getAllChannelMap();
    List<ConfigRequestDTO> active = channels
      .values()
      .stream()
      .filter(ConfigRequestDTO::isActive)
      .collect(Collectors.toList());
    if (active.isEmpty()) {
      log.trace("Auth check: no active devices");
      return;
    }
    List<ConfigRequestDTO> toGet = new ArrayList<>();
    List<ConfigRequestDTO> toPut = new ArrayList<>();
    int skippedRecent = 0;
    int skippedInFlight = 0;
    for (ConfigRequestDTO c : active) {
      CommInfoDTO commInfo = CommInfoDTO.builder().ip(c.getIp()).port(c.getPort1()).build();
      if (c.isLoggedIn()) {
        // A device seen within authCheckSkipThresholdMs, 60000 by default, is treated as online
        // and not probed.
        if (communicationTracker.isRecentlyActive(commInfo, authCheckSkipThresholdMs)) {
          skippedRecent++;
          continue;
        }
        if (inFlight.contains(commInfo)) {
          skippedInFlight++;
          continue;
        }
        toGet.add(c);
      } else {
        // Logged-out channels skip the recency and in-flight checks; a duplicate PUT is stopped
        // inside executePut by inFlight.
        toPut.add(c);
      }
    }
    if (skippedRecent > 0) metrics.merge("authCheckSkippedRecent", (long) skippedRecent, Long::sum);
    if (skippedInFlight > 0) metrics.merge("authCheckSkippedInFlight", (long) skippedInFlight, Long::sum);

    // GETs are dispatched first, then PUTs continue from the same running delay: with spacing 50,
    // two GETs and one PUT go out at 0, 50 and 100 ms, and drainMs logs 150.
    int delayMs = 0;
    for (ConfigRequestDTO config : toGet) {
      spacingScheduler.schedule(() -> {
        loginExecutor.execute(() -> {
          try {
            metrics.merge("authCheckGet", 1L, Long::sum);
            executeGet(config);
          } catch (Exception e) {
            log.warn("Auth check GET error for {}:{}: {}", config.getIp(), config.getPort1(), e.getMessage());
          }
        });
      }, delayMs, TimeUnit.MILLISECONDS);
      delayMs += requestSpacingMs;
    }
    for (ConfigRequestDTO config : toPut) {
      spacingScheduler.schedule(() -> {
        loginExecutor.execute(() -> {
          try {
            metrics.merge("authCheckPut", 1L, Long::sum);
            executePut(config);
          } catch (Exception e) {
            log.warn("Auth check PUT error for {}:{}: {}", config.getIp(), config.getPort1(), e.getMessage());
          }
        });
      }, delayMs, TimeUnit.MILLISECONDS);
      delayMs += requestSpacingMs;
    }

    log.debug("Auth check dispatched: skippedRecent={}, skippedInFlight={}, toGet={}, toPut={}, drainMs={}",
      skippedRecent, skippedInFlight, toGet.size(), toPut.size(), delayMs);
  }

  /**
   * Sends the mask-detection PUT and sets the config's loggedIn from the outcome. Returns OK from
   * HIKVISION on success and LOGIN_ERROR from MODULE on any failure. Inactive configs, and devices
   * with another PUT to the same ip and port already running, get OK from MODULE with loggedIn
   * left unchanged.
   */
  protected ConfigPayloadResponseDTO executePut(ConfigRequestDTO configDTO) {
    if (!configDTO.isActive()) {
      return quickOkResponse(configDTO);
    }
    final CommInfoDTO commInfo = CommInfoDTO.builder().ip(configDTO.getIp()).port(configDTO.getPort1()).build();
    // inFlight.add returns false when the key is already present, so only one PUT per device runs
    // at a time.
    if (!inFlight.add(commInfo)) {
      log.debug("PUT skipped for {} — another PUT in flight", commInfo);
      metrics.merge("putSkippedInFlight", 1L, Long::sum);
      return quickOkResponse(configDTO);
    }
    boolean loggedIn = false;
    ConfigPayloadResponseDTO configPayloadResponseDTO = null;
    try {
      final String login = configDTO.getLogin();
      final String password = configDTO.getPassword();
      final String baseUrl = configDTO.getUrl(settingService.isSecure());
      final RestTemplate restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(login, password, baseUrl);
      final HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      // A null maskDetection is sent as false.
      final HikvisionMaskDetectionRequestDTO dto =
        new HikvisionMaskDetectionRequestDTO(configDTO.getMaskDetection() == null ? false : configDTO.getMaskDetection(), "tipsAndNotOpenDoor");
      final HttpEntity<HikvisionMaskDetectionRequestDTO> entity = new HttpEntity<>(dto, headers);
      final String url = baseUrl + applicationProperties.getHikvision().getEndpoint().getMaskDetection();

      // Tries up to Constants.MAX_ATTEMPTS times, 1 second apart, and rethrows the last failure,
      // which the catches below turn into LOGIN_ERROR.
      doPutWithRetry(url, login, password, baseUrl, restTemplate, entity, 1);

      configPayloadResponseDTO = ConfigPayloadResponseDTO
        .builder()
        .channelId(configDTO.getChannelId())
        .name(configDTO.getName())
        .status(Constants.OK)
        .source(SourceEnum.HIKVISION.name())
        .mappingVersion(configDTO.getMappingVersion())
        .groupId(applicationProperties.getHikvision().getGroupId())
        .build();
      // Set before the group capability calls, so a failure there is only logged: the payload
      // stays OK and loggedIn stays true.
      loggedIn = true;
      log.trace("executePut success: {}", url);
      final boolean isSupportGroupsCfg = groupServiceClient.isSupportGroupsCfg(configDTO, false);
      if (isSupportGroupsCfg) {
        groupServiceClient.findAndSetGroupsCapabilities(configDTO);
      }
    } catch (HttpClientErrorException e) {
      log.error("executePut failed for {}:{}: {}", configDTO.getIp(), configDTO.getPort1(), e.getStatusCode());
    } catch (Exception e) {
      log.error("executePut failed for {}:{}: {}", configDTO.getIp(), configDTO.getPort1(), e.getMessage());
    } finally {
      // Runs on every exit, so the device is always released for the next PUT.
      inFlight.remove(commInfo);
      if (configPayloadResponseDTO == null) {
        configPayloadResponseDTO = loginErrorResponse(configDTO);
      }
      configDTO.setLoggedIn(loggedIn);
      // A failed login empties all three capability fields, so none from an earlier session remain
      // on the config.
      if (!configDTO.isLoggedIn()) {
        configDTO.setAcsCapabilities(Optional.empty());
        configDTO.setUserRightPlanTemplateCapabilities(Optional.empty());
        configDTO.setUserRightWeekPlanCfgCapabilities(Optional.empty());
      }
    }
    return configPayloadResponseDTO;
  }

  /**
   * Probes device info with a GET plus at most one retry and sets loggedIn from the outcome;
   * unlike executePut, it takes no inFlight slot and leaves capabilities untouched.
   */
  protected ConfigPayloadResponseDTO executeGet(ConfigRequestDTO configDTO) {
    if (!configDTO.isActive()) {
      return quickOkResponse(configDTO);
    }
    boolean loggedIn = false;
    ConfigPayloadResponseDTO configPayloadResponseDTO = null;
    try {
      final String login = configDTO.getLogin();
      final String password = configDTO.getPassword();
      final String baseUrl = configDTO.getUrl(settingService.isSecure());
      final RestTemplate restTemplate = restTemplateDigestCreator.digestWithoutAuthCache(login, password, baseUrl);
      final String url = baseUrl + applicationProperties.getHikvision().getEndpoint().getGetDeviceInfo();

      doGetWithRetry(url, restTemplate, 1);

      configPayloadResponseDTO = ConfigPayloadResponseDTO
        .builder()
        .channelId(configDTO.getChannelId())
        .name(configDTO.getName())
        .status(Constants.OK)
        .source(SourceEnum.HIKVISION.name())
        .mappingVersion(configDTO.getMappingVersion())
        .groupId(applicationProperties.getHikvision().getGroupId())
        .build();
      loggedIn = true;
      log.trace("executeGet success: {}", url);
    } catch (Exception e) {
      log.warn("executeGet failed for {}:{}: {}", configDTO.getIp(), configDTO.getPort1(), e.getMessage());
    } finally {
      if (configPayloadResponseDTO == null) {
        configPayloadResponseDTO = loginErrorResponse(configDTO);
      }
      configDTO.setLoggedIn(loggedIn);
    }
    return configPayloadResponseDTO;
  }

  /**
   * With GET_MAX_ATTEMPTS 2: if attempt 1 fails, attempt becomes 2, which is within the limit, so
   * it retries after 500 ms; if that also fails, attempt becomes 3 and the exception is rethrown,
   * giving at most two requests.
   */
  private void doGetWithRetry(final String url, final RestTemplate restTemplate, int attempt) {
    try {
      log.debug("GET capabilities : attempt={}, url={}", attempt, url);
      restTemplate.exchange(url, HttpMethod.GET, HttpEntity.EMPTY, String.class);
    } catch (Exception e) {
      attempt++;
      if (attempt <= GET_MAX_ATTEMPTS) {
        try {
          Thread.sleep(GET_RETRY_SLEEP_MS);
        } catch (InterruptedException e1) {
          log.warn("GET capabilities interrupted during sleep : attempt={}, url={}", attempt, url);
          Thread.currentThread().interrupt();
          // On interruption the flag is restored and the original request failure, not the
          // InterruptedException, is rethrown.
          throw e;
        }
        doGetWithRetry(url, restTemplate, attempt);
      } else {
        throw e;
      }
    }
  }

  /**
   * Looks only at active channels; with a null request any logged-out active channel counts,
   * otherwise only those whose channelId is in the request's ids.
   */
  public static boolean hasOffline(final Requestable requestDTO) {
    final List<ConfigRequestDTO> collect;
    if (requestDTO == null) {
      collect = getChannelMap().values().parallelStream().filter(conf -> !conf.isLoggedIn()).collect(Collectors.toList());
    } else {
      collect = getChannelMap().values().parallelStream().filter(ch -> requestDTO.getChannelIds().contains(ch.getChannelId())).filter(conf -> !conf.isLoggedIn()).collect(Collectors.toList());
    }
    return !collect.isEmpty();
  }

  /**
   * Payload for channels not contacted: status OK with source MODULE, unlike the HIKVISION source
   * of a real success.
   */
  private ConfigPayloadResponseDTO quickOkResponse(final ConfigRequestDTO config) {
    return ConfigPayloadResponseDTO.builder()
      .channelId(config.getChannelId())
      .name(config.getName())
      .status(Constants.OK)
      .source(SourceEnum.MODULE.name())
      .mappingVersion(config.getMappingVersion())
      .groupId(applicationProperties.getHikvision().getGroupId())
      .build();
  }

  /**
   * Failure payload used for early registration, timeouts and failed requests; it keeps the
   * config's channel id, name and mapping version.
   */
  private ConfigPayloadResponseDTO loginErrorResponse(final ConfigRequestDTO config) {
    return ConfigPayloadResponseDTO
      .builder()
      .channelId(config.getChannelId())
      .name(config.getName())
      .status(Constants.LOGIN_ERROR)
      .source(SourceEnum.MODULE.name())
      .mappingVersion(config.getMappingVersion())
      .groupId(applicationProperties.getHikvision().getGroupId())
      .build();
  }

  /**
   * Same recursion as doGetWithRetry, but bounded by Constants.MAX_ATTEMPTS total attempts with 1
   * second between them; on interruption the original failure is rethrown with the interrupt flag
   * restored.
   */
  private void doPutWithRetry(final String url, final String login, final String password, final String baseUrl, final RestTemplate restTemplate, final HttpEntity<HikvisionMaskDetectionRequestDTO> entity, int attempt) {
    try {
      log.debug("PUT maskDetection : attempt={}, url={}, login={}, password={}, baseUrl={}", attempt, url, login, Strings.isNullOrEmpty(password) ? password : "PROTECTED", baseUrl);
      restTemplate.exchange(url, HttpMethod.PUT, entity, HikvisionResponseStatus.class);
    } catch (Exception e) {
      attempt++;
      if (attempt <= Constants.MAX_ATTEMPTS) {
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e1) {
          log.warn("PUT maskDetection interrupted during sleep : attempt={}, url={}, login={}, baseUrl={}", attempt, url, login, baseUrl);
          Thread.currentThread().interrupt();
          throw e;
        }
        doPutWithRetry(url, login, password, baseUrl, restTemplate, entity, attempt);
      } else {
        throw e;
      }
    }
  }

  /**
   * Same selection as hasOffline, but also hands each offline channel a SERVER_CANNOT_CONNECTED
   * ResponseDTO through fnError. The callback runs on a parallel stream, so it may be invoked
   * concurrently and in no fixed order; it is not called at all when no channel is offline.
   */
  public static boolean hasOfflines(final Requestable requestDTO, final HikvisionModuleResponseDTO response, final TriConsumer<ResponseDTO, HikvisionModuleResponseDTO, ConfigRequestDTO> fnError) {
    final List<ConfigRequestDTO> collect;
    if (requestDTO == null) {
      collect = getChannelMap().values().parallelStream().filter(conf -> !conf.isLoggedIn()).collect(Collectors.toList());
    } else {
      collect = getChannelMap().values().parallelStream().filter(ch -> requestDTO.getChannelIds().contains(ch.getChannelId())).filter(conf -> !conf.isLoggedIn()).collect(Collectors.toList());
    }
    if (!collect.isEmpty()) {
      collect.parallelStream().forEach(conf -> {
        final ResponseDTO error = ResponseDTO
          .builder()
          .payload(
            Arrays.asList(
              PayloadResponseDTO
                .builder()
                .pendencyId(requestDTO == null ? null : requestDTO.getPendencyIdByChannelId(conf.getChannelId()))
                .channelId(conf.getChannelId())
                .name(conf.getName())
                .source(SourceEnum.MODULE.name())
                .status(Constants.SERVER_CANNOT_CONNECTED)
                .build()))
          .keyAccessId(response.getKeyAccessId())
          .build();
        fnError.accept(error, response, conf);
      });
    }
    return !collect.isEmpty();
  }

  /**
   * Returns a snapshot copy that does not change with later updates.
   */
  public Map<String, Long> getMetrics() {
    return new HashMap<>(metrics);
  }

  public void resetMetrics() {
    metrics.clear();
  }

  /**
   * Runs at a fixed rate on the spacer thread; every exception is caught, because one escaping a
   * fixed-rate task would suppress all later runs.
   */
  private void logMetrics() {
    try {
      long active = 0L;
      long inactive = 0L;
      long online = 0L;
      long offline = 0L;
      for (ConfigRequestDTO c : getAllChannelMap().values()) {
        if (c.isActive()) {
          active++;
          // Online and offline split only the active channels, so online plus offline always
          // equals devicesActive.
          if (c.isLoggedIn()) online++; else offline++;
        } else {
          inactive++;
        }
      }
      StringBuilder sb = new StringBuilder(256);
      sb.append("devicesActive=").append(active)
        .append(", devicesInactive=").append(inactive)
        .append(", devicesOnline=").append(online)
        .append(", devicesOffline=").append(offline);
      if (!metrics.isEmpty()) {
        // Counters are sorted by name so successive log lines list them in the same order.
        metrics.entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .forEach(e -> sb.append(", ").append(e.getKey()).append('=').append(e.getValue()));
      }
      log.info("LoginService metrics: {}", sb);
    } catch (Exception e) {
      log.warn("Failed to log LoginService metrics: {}", e.getMessage());
    }
  }

  @Builder
  @Getter
  @Setter
  @EqualsAndHashCode
  @ToString
  public static class CommInfoDTO {

    private String ip;
    private Integer port;
  }

  @Getter
  @Setter
  @AllArgsConstructor
  @NoArgsConstructor
  public static class LoginDTO {

    private boolean auth_token;
    private String username;
    private String password;
  }
}
