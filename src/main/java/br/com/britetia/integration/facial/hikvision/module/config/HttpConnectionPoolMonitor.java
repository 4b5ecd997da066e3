/*
 * Logs the connection counts of each registered pool every 30 seconds, starting 30 seconds after
 * startup, on one daemon thread. The registry supplies the pools, and the schedule is stopped when
 * the bean is destroyed.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HttpConnectionPoolMonitor {

    private static final Logger log = LoggerFactory.getLogger(HttpConnectionPoolMonitor.class);

    private static final long INITIAL_DELAY_SECONDS = 30L;
    private static final long INTERVAL_SECONDS = 30L;

    private final HttpConnectionPoolRegistry poolRegistry;
    private final ScheduledExecutorService scheduler;

    public HttpConnectionPoolMonitor(final HttpConnectionPoolRegistry poolRegistry) {
        this.poolRegistry = poolRegistry;
        // A daemon thread named hc-pool-monitor-0, so the monitor never keeps the JVM alive on its
        // own.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("hc-pool-monitor-%d").setDaemon(true).build());
    }

    @PostConstruct
    void start() {
        scheduler.scheduleAtFixedRate(this::logStats, INITIAL_DELAY_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
        log.info("Started HTTP connection pool monitor : intervalSeconds={}", INTERVAL_SECONDS);
    }

    void logStats() {
        poolRegistry.getPools().forEach((name, pool) -> {
            // Caught per pool: a failing pool is logged and skipped, and no exception leaves the
            // task, since one that escaped would cancel all later runs of scheduleAtFixedRate.
            try {
                final PoolStats stats = pool.getTotalStats();
                log.info("HC pool stats : pool={}, leased={}, available={}, pending={}, max={}",
                        name, stats.getLeased(), stats.getAvailable(), stats.getPending(), stats.getMax());
            } catch (final Exception e) {
                log.warn("Failed to read HTTP pool stats : pool={}", name, e);
            }
        });
    }

    @PreDestroy
    void stop() {
        // shutdownNow interrupts a run in progress and drops the pending ones.
        scheduler.shutdownNow();
        log.info("Stopped HTTP connection pool monitor");
    }
}
