/*
 * Starts the Spring Boot module with @Async methods, @Scheduled tasks and binding of
 * ApplicationProperties turned on. SpringApplication.run builds the whole context from the
 * command-line arguments and returns once it has started.
 */
package br.com.britetia.integration.facial.hikvision.module;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAsync
@EnableScheduling
@EnableConfigurationProperties(ApplicationProperties.class)
public class HikvisionModuleApp {

    public static void main(String[] args) {
        SpringApplication.run(HikvisionModuleApp.class, args);
    }
}
