package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEvent;
import br.com.britetia.integration.facial.hikvision.module.event.HikvisionCallbackEventWrapper;
import br.com.britetia.integration.facial.hikvision.module.event.KaAppStartupEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ReconnectEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.service.DeviceCommunicationTracker;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicAuthCache;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Profile("!mock")
public class AlarmStreamCallback {

  private static final Logger log = LoggerFactory.getLogger(AlarmStreamCallback.class);

  private static final Set<LoginService.CommInfoDTO> ips = ConcurrentHashMap.newKeySet();
  private static final Set<LoginService.CommInfoDTO> toDel = ConcurrentHashMap.newKeySet();
  private static final ConcurrentMap<LoginService.CommInfoDTO, AtomicInteger> retryCounts =
      new ConcurrentHashMap<>();
  // Devices with a connection currently running on this JVM. Guards against duplicate
  // concurrent openConnection calls for the same CommInfoDTO.
  private static final Set<LoginService.CommInfoDTO> inFlight = ConcurrentHashMap.newKeySet();
  // Devices whose most recent connection attempt was rejected with "deployExceedMax"
  // (arming slots exhausted). Flagged so the next reconnect uses a longer delay.
  private static final Set<LoginService.CommInfoDTO> deployExceedMaxFlag =
      ConcurrentHashMap.newKeySet();
  // Retry delay after a deployExceedMax rejection.
  private static final long DEPLOY_EXCEED_MAX_BACKOFF_MS = 60_000L;
  // Per-device auth cache, reused across reconnects.
  private static final ConcurrentMap<LoginService.CommInfoDTO, AuthCache> authCaches =
      new ConcurrentHashMap<>();
  private static volatile boolean secure;

  private volatile boolean configReceived = false;

  private final ApplicationProperties applicationProperties;
  private final ObjectMapper objectMapper;
  private final ApplicationEventMulticaster multicaster;
  private final DeviceCommunicationTracker communicationTracker;

  private final ScheduledExecutorService reconnectScheduler =
      Executors.newScheduledThreadPool(4, r -> {
        var t = new Thread(r, "hik-reconnect-scheduler");
        t.setDaemon(true);
        return t;
      });

  // Stream pool: size follows the registered device count, clamped between
  // STREAM_POOL_MIN and STREAM_POOL_HARD_CAP; idle core threads die after 60s.
  private static final int STREAM_POOL_MIN = 4;
  private static final int STREAM_POOL_HARD_CAP = 2000;
  private static final AtomicInteger streamThreadCounter = new AtomicInteger();

  /**
   * Creates the stream executor with named daemon threads.
   */
  private ThreadPoolExecutor createStreamExecutor() {
    ThreadFactory factory = r -> {
      Thread t = new Thread(r, "hik-stream-" + streamThreadCounter.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
    // Handler that reschedules the rejected task once after 5s; if it is rejected again
    // it is abandoned.
    RejectedExecutionHandler handler = (r, executor) -> {
      var tpe = (ThreadPoolExecutor) executor;
      log.warn("Stream task rejected — pool saturated: active={}, core={}, max={}. Rescheduling in 5s.",
          tpe.getActiveCount(), tpe.getCorePoolSize(), tpe.getMaximumPoolSize());
      reconnectScheduler.schedule(() -> {
        try {
          tpe.execute(r);
        } catch (RejectedExecutionException e) {
          log.error("Stream task still rejected after retry — task abandoned", e);
        }
      }, 5_000L, TimeUnit.MILLISECONDS);
    };
    // SynchronousQueue: no internal buffering, so tasks either get a thread immediately or
    // are rejected and retried later by the handler above.
    var pool = new ThreadPoolExecutor(
        STREAM_POOL_MIN, STREAM_POOL_MIN,
        60L, TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        factory,
        handler);
    // Core threads die when idle.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  private final ThreadPoolExecutor streamExecutor = createStreamExecutor();

  /**
   * Resizes the stream executor's core and max pool size to match the current device count,
   * clamped to the pool limits. Does nothing when the size is unchanged.
   */
  private synchronized void resizeStreamPool(final int deviceCount) {
    // Example: 0 devices gives 4 threads, 150 gives 150, and 2500 gives 2000. The count passed in
    // includes inactive devices.
    final int newSize = Math.max(STREAM_POOL_MIN, Math.min(STREAM_POOL_HARD_CAP, deviceCount));
    final int currentMax = streamExecutor.getMaximumPoolSize();
    if (newSize == currentMax && newSize == streamExecutor.getCorePoolSize()) {
      return;
    }
    // Order matters: when growing, set max before core (core > max throws); when shrinking,
    // set core before max (setMaxPoolSize < core throws IllegalArgumentException).
    if (newSize >= currentMax) {
      streamExecutor.setMaximumPoolSize(newSize);
      streamExecutor.setCorePoolSize(newSize);
    } else {
      streamExecutor.setCorePoolSize(newSize);
      streamExecutor.setMaximumPoolSize(newSize);
    }
    log.info("streamExecutor resized: devices={}, core={}, max={}", deviceCount, newSize, newSize);
  }

  private final CloseableHttpClient httpClient = createHttpClient();

  private static CloseableHttpClient createHttpClient() {
    try {
      // the device's certificate and host name are checked against the JVM trust store
      final SSLContext sslContext = SSLContexts.createSystemDefault();

      // Certificates and host names are checked against the JVM trust store. Only TLS 1.3 and 1.2
      // are offered.
      final SSLConnectionSocketFactory sslSocketFactory =
          SSLConnectionSocketFactoryBuilder.create()
              .setSslContext(sslContext)
              .setTlsVersions(TLS.V_1_3, TLS.V_1_2)
              .build();

      final PoolingHttpClientConnectionManager cm =
          PoolingHttpClientConnectionManagerBuilder.create()
              .setSSLSocketFactory(sslSocketFactory)
              .setDefaultConnectionConfig(
                  ConnectionConfig.custom()
                      .setConnectTimeout(Timeout.ofSeconds(10))
                      .setSocketTimeout(Timeout.ofSeconds(60))
                      .build())
              .build();

      cm.setMaxTotal(2000);
      // One pooled connection per route, so a device's stream holds its only lease for as long as
      // it runs. The total of 2000 matches STREAM_POOL_HARD_CAP.
      cm.setDefaultMaxPerRoute(1);

      return HttpClients.custom()
          .setConnectionManager(cm)
          .setDefaultRequestConfig(
              RequestConfig.custom()
                  .setResponseTimeout(Timeout.ofSeconds(60))
                  .build())
          .evictExpiredConnections()
          .build();
    } catch (Exception e) {
      throw new RuntimeException("Failed to create HttpClient for AlarmStreamCallback", e);
    }
  }

  private HttpClientContext createContext(
      final ConfigRequestDTO config, final LoginService.CommInfoDTO commInfo) {
    // secure is read each time a context is built, so a change affects only connections opened
    // afterwards.
    final HttpHost target =
        new HttpHost(secure ? "https" : "http", config.getIp(), config.getPort1());
    // A new credentials provider per connection picks up a changed login or password from the
    // config passed in. The auth cache is kept per device, so an auth scheme learned on an earlier
    // connection can be reused.
    final BasicCredentialsProvider creds = new BasicCredentialsProvider();
    creds.setCredentials(
        new AuthScope(target),
        new UsernamePasswordCredentials(config.getLogin(), config.getPassword().toCharArray()));

    final AuthCache authCache = authCaches.computeIfAbsent(commInfo, k -> new BasicAuthCache());

    final HttpClientContext ctx = HttpClientContext.create();
    ctx.setCredentialsProvider(creds);
    ctx.setAuthCache(authCache);
    return ctx;
  }

  private static String readResponseBody(final ClassicHttpResponse response) {
    try {
      // Null means no readable body. Callers add the body to messages only when it is present.
      if (response.getEntity() == null) return null;
      try (InputStream in = response.getEntity().getContent()) {
        if (in == null) return null;
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      log.warn("Failed to read response body: {}", e.getMessage());
      return null;
    }
  }

  @PreDestroy
  public void shutdown() {
    log.info("Shutting down AlarmStreamCallback");
    try {
      httpClient.close();
    } catch (IOException e) {
      log.warn("Error closing HttpClient: {}", e.getMessage());
    }
    reconnectScheduler.shutdown();
    streamExecutor.shutdown();
  }

  public AlarmStreamCallback(
      final ApplicationProperties applicationProperties,
      @Qualifier("withRootDisabled") final ObjectMapper objectMapper,
      @Qualifier("applicationEventMulticasterForCallbacks")
      final ApplicationEventMulticaster multicaster,
      final DeviceCommunicationTracker communicationTracker) {
    this.applicationProperties = applicationProperties;
    this.objectMapper = objectMapper;
    this.multicaster = multicaster;
    this.communicationTracker = communicationTracker;
  }

  public static boolean isSecure() {
    return secure;
  }

  public static void setSecure(boolean secure) {
    AlarmStreamCallback.secure = secure;
  }

  @EventListener
  public void onReady(KaAppStartupEvent event) {
    if (configReceived) return;
    // Flips only once. runConnection defers every connection until this is true.
    configReceived = true;
    log.info("AlarmStreamCallback activated — settings received, secure={}", secure);
  }

  @Async
  @EventListener
  public void on(final SetConfigRequestEvent event) {
    final Set<ConfigRequestDTO> dto = event.getConfigs();
    final Set<LoginService.CommInfoDTO> arrived =
        dto.stream()
            .map(x -> LoginService.CommInfoDTO.builder().ip(x.getIp()).port(x.getPort1()).build())
            .collect(Collectors.toSet());

    log.warn("Total {}, confs {}", event.getConfigs().size(), event.getConfigs());

    // Only mark for deletion devices NOT in new config
    final Set<LoginService.CommInfoDTO> nextToDel =
        ips.stream().filter(ip -> !arrived.contains(ip)).collect(Collectors.toSet());
    // removeIf plus addAll replaces the contents in place, leaving toDel equal to nextToDel.
    // Devices that are back in the config lose their mark, and concurrent readers keep seeing the
    // same set instance.
    toDel.removeIf(x -> !nextToDel.contains(x));
    toDel.addAll(nextToDel);

    log.warn("toDel {}, {}", toDel.size(), toDel);
    log.warn("Current {}, confs {}", ips.size(), ips);

    // Resize the stream pool to match the device set before opening new connections.
    resizeStreamPool(dto.size());

    // Open connections for active devices not yet tracked
    dto.stream()
        .filter(
            c ->
                !ips.contains(
                    LoginService.CommInfoDTO.builder().ip(c.getIp()).port(c.getPort1()).build())
                    && c.isActive())
        .forEach(
            c -> {
              log.debug("will connect {}:{}", c.getIp(), c.getPort1());
              // Only devices absent from ips are submitted. ips keeps an entry until cleanup, so a
              // tracked device is reconnected by its own chain, not by this event. A toDel mark
              // closes nothing directly: the stream loop notices it on the next line, and
              // reconnect tasks check it before opening.
              streamExecutor.submit(
                  () -> {
                    try {
                      openConnection(c);
                    } catch (IOException e) {
                      log.error("Initial connection failed for {}:{}", c.getIp(), c.getPort1(), e);
                    }
                  });
            });
  }

  @Async
  @EventListener
  public void on(final ReconnectEvent event) {
    // The debounce wait happens on a scheduler thread. The blocking stream then runs on the stream
    // executor, so scheduler threads stay free for timing.
    reconnectScheduler.schedule(
        () -> {
          streamExecutor.submit(
              () -> {
                try {
                  log.debug("reconnecting {} at {}", event.getConfig(), event.getUrlStr());
                  openConnection(event.getConfig());
                } catch (IOException e) {
                  log.error("IOException Reconn", e);
                }
              });
        },
        event.getConfig().getDebounceInMillis(),
        TimeUnit.MILLISECONDS);
  }

  private void cleanup(final LoginService.CommInfoDTO commInfo) {
    // Removing the device from ips lets a later config event that lists it again open a new
    // connection.
    ips.remove(commInfo);
    toDel.remove(commInfo);
    retryCounts.remove(commInfo);
    authCaches.remove(commInfo);
    communicationTracker.evict(commInfo);
  }

  private void scheduleReconnectOrCleanup(
      final ConfigRequestDTO config,
      final LoginService.CommInfoDTO commInfo,
      final String urlStr,
      final boolean rescheduled) {

    final ConfigRequestDTO latest = LoginService.getAllChannelMap().get(commInfo);
    // Deferred attempts pass rescheduled=true and skip this check, so a device is not marked for
    // deletion just because LoginService has not published it before settings arrive.
    if (!rescheduled && latest == null) {
      log.warn("Device not found in LoginService, added to cleaning up: {}", commInfo);
      toDel.add(commInfo);
    }

    if (toDel.contains(commInfo)) {
      log.warn("Device removed from config, cleaning up: {}", commInfo);
      cleanup(commInfo);
      return;
    }

    final long delayMs;
    // Device signaled "deployExceedMax" on the last connect attempt: use the longer
    // fixed delay instead of the normal backoff.
    if (deployExceedMaxFlag.remove(commInfo)) {
      delayMs = DEPLOY_EXCEED_MAX_BACKOFF_MS;
      log.warn("Extended backoff for {} (deployExceedMax recovery): {} ms at {}",
          commInfo, delayMs, urlStr);
    } else if (!config.isActive()) {
      delayMs = 15_000L;
      log.trace("scheduling inactive recheck {}:{} in {} ms at {}",
          config.getIp(), config.getPort1(), delayMs, urlStr);
    } else {
      // getAndIncrement makes the first failure attempt 0, a delay of about 1.5 to 3 s. The
      // counter is reset only when the device answers with a status below 400. Inactive rechecks
      // leave it unchanged.
      final int attempt = retryCounts
          .computeIfAbsent(commInfo, k -> new AtomicInteger(0))
          .getAndIncrement();
      delayMs = computeBackoff(attempt);
      log.trace("scheduling reconnect {}:{} in {} ms (attempt {}) at {}",
          config.getIp(), config.getPort1(), delayMs, attempt, urlStr);
    }

    // After the delay, the reconnect task runs on the stream executor. It looks up the latest
    // config there and bails out if toDel contains commInfo.
    reconnectScheduler.schedule(
        () -> streamExecutor.submit(() -> { reconnectTask(config, commInfo); }),
        delayMs,
        TimeUnit.MILLISECONDS);
  }

  private void reconnectTask(
      final ConfigRequestDTO originalConfig,
      final LoginService.CommInfoDTO commInfo) {
    // Checked inside the executor: toDel may have been updated between schedule and execution
    if (toDel.contains(commInfo)) {
      log.warn("device marked for removal, abandoning reconnect: {}", commInfo);
      cleanup(commInfo);
      return;
    }

    // Refresh config at execution time — LoginService may have updated credentials/active state
    ConfigRequestDTO latest = LoginService.getAllChannelMap().get(commInfo);
    // Falling back keeps a reconnect going when LoginService has not published the device yet.
    if (latest == null) {
      log.warn("config not yet in LoginService, using original for reconnect: {}", commInfo);
      latest = originalConfig;
    }

    try {
      log.debug("execute reconnecting to {}", latest);
      openConnection(latest);
    } catch (Exception e) {
      log.error("Reconnect error: {}", latest, e);
    }
  }

  /**
   * Buffers MIME parts line-by-line; a part is considered complete as soon as the accumulated
   * JSON body has balanced braces (ignoring braces inside string literals and escape sequences),
   * or when the next boundary line arrives.
   */
  private void processStream(
      final ConfigRequestDTO config,
      final LoginService.CommInfoDTO commInfo,
      final BufferedReader reader,
      final String boundaryLine)
      throws IOException {

    final StringBuilder partBuffer = new StringBuilder();
    boolean insidePart = false;
    int counter = 0;

    // Diagnostic timestamps for correlating stalls with firmware gaps
    long partStartNs = 0L;
    long lastBodyNs = 0L;
    int partLineCount = 0;

    // JSON balance tracking (state persists across lines within a part)
    boolean bodyStarted = false;
    int scannedUpTo = 0;
    int braceDepth = 0;
    boolean inString = false;
    boolean escape = false;

    String line;
    log.trace("will read line");

    while ((line = reader.readLine()) != null) {
      log.trace("line {}", line);
      if (!config.isLoggedIn()) {
        log.trace("XXXXX IOExcep {}", line);
        // Leaves without flushing the tail part. The finally in runConnection still schedules the
        // next attempt.
        throw new IOException();
      }

      // These checks run only when a line arrives. On a silent stream they wait until the 60 s
      // socket timeout ends the read.
      final ConfigRequestDTO latest = LoginService.getAllChannelMap().get(commInfo);
      if (latest == null) {
        log.warn("Device not found in LoginService, cleaning up: {}", commInfo);
        toDel.add(commInfo);
      }

      if (toDel.contains(commInfo)) {
        cleanup(commInfo);
        break;
      }

      // Leaving normally flushes the tail part. The reconnect that follows sees the inactive
      // config and schedules the fixed 15 s recheck.
      if (!config.isActive()) {
        break;
      }

      if (log.isTraceEnabled() && counter++ % 1000 == 0) {
        log.trace("running on {}:{}", config.getIp(), config.getPort1());
      }

      // startsWith also matches the closing "--boundary--" line. The previous part is flushed
      // first, so a part whose braces never balance is still dispatched when the next boundary
      // arrives.
      if (line.startsWith(boundaryLine)) {
        // Flush any accumulated part before starting the next one
        flushPart(commInfo, partBuffer, partStartNs, lastBodyNs, partLineCount);
        partBuffer.setLength(0);
        insidePart = true;
        partStartNs = System.nanoTime();
        lastBodyNs = partStartNs;
        partLineCount = 0;
        bodyStarted = false;
        scannedUpTo = 0;
        braceDepth = 0;
        inString = false;
        escape = false;
        continue;
      }

      if (insidePart) {
        partBuffer.append(line).append('\n');
        lastBodyNs = System.nanoTime();
        partLineCount++;

        // Phase 1: wait for the blank line that separates MIME headers from body
        if (!bodyStarted) {
          if (line.isEmpty()) {
            bodyStarted = true;
            // Starting the scan at the current buffer length keeps any braces in the MIME headers
            // out of the balance count.
            scannedUpTo = partBuffer.length();
          }
          continue;
        }

        // Phase 2: scan only newly-appended characters for JSON balance
        boolean jsonComplete = false;
        // Only characters appended since the last line are scanned, and the depth, string and
        // escape state carry over between lines, so each body character is examined once however
        // many lines the JSON spans. A part closes on the first brace that brings depth back to
        // zero, so {"a":{"b":1}} closes only on its final brace. A backslash skips the next
        // character both inside and outside strings.
        while (scannedUpTo < partBuffer.length()) {
          char c = partBuffer.charAt(scannedUpTo++);
          if (escape) { escape = false; continue; }
          if (c == '\\') { escape = true; continue; }
          if (c == '"') { inString = !inString; continue; }
          if (inString) continue;
          if (c == '{') { braceDepth++; continue; }
          if (c == '}') {
            if (--braceDepth == 0) { jsonComplete = true; break; }
          }
        }

        if (jsonComplete) {
          flushPart(commInfo, partBuffer, partStartNs, lastBodyNs, partLineCount);
          partBuffer.setLength(0);
          insidePart = false;
          partStartNs = 0L;
          lastBodyNs = 0L;
          partLineCount = 0;
          bodyStarted = false;
          scannedUpTo = 0;
          braceDepth = 0;
          inString = false;
          escape = false;
        }
      }
    }

    // Stream ended or loop left: flush any tail part
    flushPart(commInfo, partBuffer, partStartNs, lastBodyNs, partLineCount);
  }

  private void flushPart(
      final LoginService.CommInfoDTO commInfo,
      final StringBuilder partBuffer,
      final long partStartNs,
      final long lastBodyNs,
      final int partLineCount) throws IOException {
    if (partBuffer.length() == 0) return;

    String rawPart = partBuffer.toString();
    // Every buffered line ends with a single '\n', so the blank line after the headers appears as
    // "\n\n". A part with no blank line, or whose body does not begin with '{', is dropped without
    // dispatch.
    int headerEnd = rawPart.indexOf("\n\n");
    if (headerEnd < 0) headerEnd = rawPart.indexOf("\r\n\r\n");
    if (headerEnd < 0) return;

    String bodyPart = rawPart.substring(headerEnd).trim();
    if (bodyPart.isEmpty() || bodyPart.charAt(0) != '{') return;

    final long flushStartNs = System.nanoTime();
    if (log.isDebugEnabled()) {
      try {
        log.debug("Event body for {}:\n{}", commInfo,
            objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectMapper.readTree(bodyPart)));
      } catch (Exception e) {
        log.debug("Event body for {} (pretty-print failed: {}): {}", commInfo, e.getMessage(), bodyPart);
      }
    }
    // Jackson parse errors are IOExceptions, so a malformed body propagates out of processStream,
    // ends this stream and goes through the error and reconnect path in runConnection.
    final HikvisionCallbackEvent event = objectMapper.readValue(bodyPart, HikvisionCallbackEvent.class);
    // The config attached to the event is looked up again here and may be null if the device has
    // left LoginService.
    event.setConfig(LoginService.getAllChannelMap().get(commInfo));
    communicationTracker.markSeen(commInfo);
    multicaster.multicastEvent(new HikvisionCallbackEventWrapper(this, event));

    if (partStartNs != 0L) {
      long dispatchedNs = System.nanoTime();
      long totalMs = (dispatchedNs - partStartNs) / 1_000_000L;
      // When the part closed on balanced braces, this gap covers only the time since the last body
      // line. When it closed on the next boundary, it also includes how long the device took to
      // send that boundary.
      long boundaryGapMs = (flushStartNs - lastBodyNs) / 1_000_000L;
      long dispatchMs = (dispatchedNs - flushStartNs) / 1_000_000L;
      log.debug("Event dispatched: device={}, totalMs={}, boundaryGapMs={}, dispatchMs={}, lines={}, bodyBytes={}",
              commInfo, totalMs, boundaryGapMs, dispatchMs, partLineCount, bodyPart.length());
      if (boundaryGapMs > SLOW_FLUSH_WARN_MS) {
        log.warn("Slow event flush for {}: boundaryGapMs={}ms (totalMs={}) — device delayed sending end marker",
                commInfo, boundaryGapMs, totalMs);
      }
    }
  }

  /**
   * Extracts the boundary token from a {@code multipart/*} Content-Type value, or null if
   * absent. Handles quoted boundaries ({@code boundary="abc"}), trailing parameters
   * ({@code boundary=abc; charset=utf-8}), and arbitrary surrounding whitespace.
   */
  private static String extractBoundary(final String contentType) {
    if (contentType == null) return null;
    // Only the search is case-insensitive. The value is cut from the original string, so the token
    // keeps its case. Example: multipart/mixed; boundary="ab;c"; x=1 gives ab;c. An unterminated
    // quote returns null, and the caller falls back to MIME_boundary.
    int idx = contentType.toLowerCase().indexOf("boundary=");
    if (idx < 0) return null;
    String value = contentType.substring(idx + "boundary=".length()).trim();
    if (value.startsWith("\"")) {
      int end = value.indexOf('"', 1);
      return end < 0 ? null : value.substring(1, end);
    }
    int paramSep = value.indexOf(';');
    return (paramSep < 0 ? value : value.substring(0, paramSep)).trim();
  }

  private static final long SLOW_FLUSH_WARN_MS = 1_000L;
  private static final long BACKOFF_STEP_MS = 3_000L;
  private static final long BACKOFF_MAX_MS = 15_000L;

  /**
   * Opens the alert-stream HTTP connection for the given device. Coordinates with
   * {@link #inFlight} so only one thread per device runs the stream at a time; a call for a
   * device that is already running is skipped.
   */
  private void openConnection(final ConfigRequestDTO config) throws IOException {
    final LoginService.CommInfoDTO commInfo =
        LoginService.CommInfoDTO.builder().ip(config.getIp()).port(config.getPort1()).build();

    // The skipped caller schedules no reconnect. The thread already running the stream does that
    // from its own finally, so duplicate calls do not multiply the reconnect chains.
    if (!inFlight.add(commInfo)) {
      log.warn("Skipping openConnection for {} — already running on another thread", commInfo);
      return;
    }

    try {
      runConnection(config, commInfo);
    } finally {
      inFlight.remove(commInfo);
    }
  }

  private void runConnection(
      final ConfigRequestDTO config,
      final LoginService.CommInfoDTO commInfo) throws IOException {
    final String urlStr =
        config.getUrl(secure) + applicationProperties.getHikvision().getEndpoint().getAlertStreamCallback();
    // tracked from the first attempt on, whether or not a socket is opened
    ips.add(commInfo);

    // Settings not received yet: skip the socket open and let the reconnect scheduler
    // retry after the backoff delay.
    if (!configReceived) {
      log.info("Stream connection deferred for {} — waiting for settings (will retry via backoff)", commInfo);
      // ips already holds the device, so a config event that arrives during the wait will not
      // submit a second attempt for it.
      scheduleReconnectOrCleanup(config, commInfo, urlStr, /* rescheduled */ true);
      return;
    }

    try {
      log.trace("will start connection");

      // Inactive or logged-out devices get no socket; the reconnect scheduler rechecks them.
      if (!config.isActive() || !config.isLoggedIn()) {
        log.warn("Skipping connection for {} (active={}, loggedIn={})",
            commInfo, config.isActive(), config.isLoggedIn());
        // Returning inside the try still runs the finally, which schedules the 15 s inactive
        // recheck, or a backoff retry for an active device that is logged out.
        return;
      }

      final HttpGet get = new HttpGet(urlStr);
      get.setHeader("Connection", "keep-alive");

      final HttpClientContext context = createContext(config, commInfo);

      httpClient.execute(
          get,
          context,
          response -> {
            final int status = response.getCode();
            if (status >= 400) {
              final String body = readResponseBody(response);
              // 404 + deployExceedMax means the device's arming slots are exhausted.
              // Flag the device so the next reconnect uses the longer delay.
              if (status == 404 && body != null && body.contains("deployExceedMax")) {
                // Must be set before the throw. The finally in runConnection calls
                // scheduleReconnectOrCleanup, which consumes this flag to choose the 60 s delay.
                deployExceedMaxFlag.add(commInfo);
                log.warn("Device {} reports deployExceedMax (arming connections exhausted): {}",
                    commInfo, body);
                throw new IOException("deployExceedMax for " + config.getIp());
              }
              // Include device response body in the error message
              throw new IOException("HTTP " + status + " from " + config.getIp()
                  + (body != null && !body.isBlank() ? " body=" + body : ""));
            }

            // A response below 400 counts as success, so the next failure starts again from
            // attempt 0.
            retryCounts.computeIfAbsent(commInfo, k -> new AtomicInteger(0)).set(0);

            // Parse boundary from the Content-Type header, falling back to "MIME_boundary".
            final Header ctHeader = response.getFirstHeader("Content-Type");
            String contentType = ctHeader != null ? ctHeader.getValue() : null;
            String boundary = extractBoundary(contentType);
            if (boundary == null) {
              log.warn(
                  "No boundary in Content-Type from {}, falling back to legacy 'MIME_boundary': {}",
                  commInfo, contentType);
              boundary = "MIME_boundary";
            }
            final String boundaryLine = "--" + boundary;

            try (InputStream content = response.getEntity().getContent();
                 InputStreamReader isr = new InputStreamReader(content, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
              processStream(config, commInfo, br, boundaryLine);
            }
            return null;
          });
    } catch (IOException e) {
      log.error("IOException for {}:{}", config.getIp(), config.getPort1(), e);
    } catch (Exception e) {
      log.error("default error for {}:{}", config.getIp(), config.getPort1(), e);
    } finally {
      scheduleReconnectOrCleanup(config, commInfo, urlStr, /* rescheduled */ false);
      log.trace("end of line1 : {}:{}", config.getIp(), config.getPort1());
    }

    log.trace("end of line2 : {}:{}", config.getIp(), config.getPort1());
  }

  /**
   * Linear backoff with jitter, capped at BACKOFF_MAX_MS; the retry count is passed in so the
   * counter can be reset after each successful connection.
   */
  private static long computeBackoff(final int retryCount) {
    // Example: attempt 0 gives nominal 3000 and a delay in 1500..3000 ms. Attempt 2 gives 9000 and
    // 4500..9000 ms. Attempt 4 and above cap at 15000, giving 7500..15000 ms. The long arithmetic
    // keeps large counts from overflowing before the cap.
    long nominal = Math.min(BACKOFF_STEP_MS * (retryCount + 1L), BACKOFF_MAX_MS);
    long half = nominal / 2L;
    // nextLong(half + 1) can return half itself, so the delay can reach the nominal value but
    // never exceed it.
    return half + ThreadLocalRandom.current().nextLong(half + 1L);
  }
}
