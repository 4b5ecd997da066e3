/*
 * Periodically triggers LoginService.runAuthCheck on the shared ThreadPoolTaskScheduler. The
 * schedule starts when KaAppStartupEvent arrives and is rebuilt on each
 * RestartLoginAuthCheckEvent. Every rebuild goes through restartLoginAuthCheck, which cancels the
 * task held by this bean before scheduling a new one, all under one lock.
 */
package br.com.britetia.integration.facial.hikvision.module.service.task;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.event.KaAppStartupEvent;
import br.com.britetia.integration.facial.hikvision.module.event.RestartLoginAuthCheckEvent;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class HikvisionLoginAuthCheckTask {

    private static final Logger log = LoggerFactory.getLogger(HikvisionLoginAuthCheckTask.class);

    /**
     * Lock for loginAuthCheckTask, so the async startup listener and the restart listener cannot
     * both schedule a task and lose track of one of them.
     */
    private final Object waiter = new Object();

    /**
     * Handle of the currently scheduled check; null until the first restart.
     */
    private ScheduledFuture<?> loginAuthCheckTask;

    private final LoginService loginService;
    private final ApplicationProperties applicationProperties;
    private final ThreadPoolTaskScheduler executor;

    public HikvisionLoginAuthCheckTask(LoginService loginService, ApplicationProperties applicationProperties, ThreadPoolTaskScheduler executor) {
        this.loginService = loginService;
        this.applicationProperties = applicationProperties;
        this.executor = executor;
    }

    @Async
    @EventListener
    public void onReady(KaAppStartupEvent event) {
        log.info("HikvisionLoginAuthCheckTask activated — settings received");
        restartLoginAuthCheck(true);
    }

    @EventListener
    public void onRestart(RestartLoginAuthCheckEvent event) {
        restartLoginAuthCheck(true);
    }


    /**
     * With registerNewTask false, this only cancels. Otherwise the first check runs one interval
     * after now, and each later one runs one interval after the previous run ends; e.g. interval
     * 30000 gives a check at +30 s, then 30 s after each check finishes.
     */
    public void restartLoginAuthCheck(boolean registerNewTask) {
        synchronized (waiter) {
            if (loginAuthCheckTask != null) {
                // Passing true interrupts a check that is running at this moment.
                loginAuthCheckTask.cancel(true);
            }
            if (registerNewTask) {
                long intervalMs = applicationProperties.getTask().getLoginAuthCheckInMillis();
                log.debug("Registering login auth check task with interval={}ms", intervalMs);
                loginAuthCheckTask = executor.scheduleWithFixedDelay(
                        loginService::runAuthCheck,
                        Instant.now(Clock.systemUTC()).plusMillis(intervalMs),
                        Duration.ofMillis(intervalMs)
                );
            }
        }
    }
}
