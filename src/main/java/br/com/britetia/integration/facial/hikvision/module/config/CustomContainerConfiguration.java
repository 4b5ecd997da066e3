/*
 * Rebuilds the Spring application when a settings event arrives. The listener hands the work to a
 * new thread, which runs restart. Restart closes the current context and starts a fresh one from
 * the same main class, command-line arguments and environment. The environment is carried over
 * with a property source placed first that restates the active profiles, so the new context starts
 * under the same profiles.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import br.com.britetia.integration.facial.hikvision.module.HikvisionModuleApp;
import br.com.britetia.integration.facial.hikvision.module.event.SettingsEvent;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.stereotype.Component;

@Component
public class CustomContainerConfiguration {

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    // The controller master code changed: restart on a thread of its own, since the context being closed
    // owns the MQTT callback thread and the async executors
    @EventListener
    public void on(SettingsEvent event) {
        // The event publisher returns at once; a failed restart is only logged, and the context
        // that restart returns is dropped.
        new Thread(() -> {
            try {
                restart(applicationContext, event.getSetting());
            } catch (Exception e) {
                LoggerFactory.getLogger(CustomContainerConfiguration.class).error("Cannot restart the module context", e);
            }
        }, "context-restart").start();
    }

    /**
     * @param applicationContext - context to restart
     * @return the new context
     */
    public static ConfigurableApplicationContext restart(final ConfigurableApplicationContext applicationContext, SettingDTO setting) throws InterruptedException, ExecutionException {
        // The restart body runs on a one-off single thread. Calling shutdown right after submit
        // lets that thread finish the task and then end, while future.get below blocks the caller
        // until the new context is running and rethrows any failure wrapped in ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<ConfigurableApplicationContext> callable = new Callable<ConfigurableApplicationContext>() {

            @Override
            public ConfigurableApplicationContext call() {
                // Read before close, because a closed context can no longer hand out beans; the
                // original source args are reused for the new run.
                ApplicationArguments args = applicationContext.getBean(ApplicationArguments.class);
                SpringApplication app = new SpringApplication(HikvisionModuleApp.class);

                app.setBannerMode(Banner.Mode.OFF);
                ConfigurableEnvironment configuration = applicationContext.getEnvironment();


                Properties properties = new Properties();


                // Drops null or empty names, so the active profiles dev and an empty entry become
                // just dev when joined below.
                List<String> activeProfiles = Arrays.stream(configuration.getActiveProfiles()).filter(profile -> !Strings.isNullOrEmpty(profile)).collect(Collectors.toList());
                List<String> includeProfiles = Arrays.stream(properties.getProperty("spring.profiles.include", "").split(",")).filter(profile -> !Strings.isNullOrEmpty(profile)).collect(Collectors.toList());

                properties.put("spring.profiles.active", activeProfiles.stream().collect(Collectors.joining(",")));
                properties.put("spring.profiles.include", includeProfiles.stream().collect(Collectors.joining(",")));
                // addFirst gives these values precedence over every other property source already
                // in the reused environment.
                configuration.getPropertySources().addFirst(new PropertiesPropertySource("initProps", properties));
                app.setEnvironment(configuration);


                // Closing comes before run, so the old beans are torn down before the new context
                // creates its own.
                applicationContext.close();
                return app.run(args.getSourceArgs());
            }
        };
        Future<ConfigurableApplicationContext> future = executor.submit(callable);
        executor.shutdown();
        return future.get();
    }
}
