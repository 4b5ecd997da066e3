package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/** Started as a user starts the module: the restart replaces the context, which a Spring test context can't follow. */
class MasterCodeRestartTest extends ModuleTestSupport {

    @Test
    void anotherControllerMasterCodeRestartsTheModuleWhichAnswersAgain() throws Exception {
        SpringApplication.run(HikvisionModuleApp.class, "--application.broker.port=" + brokerPort, "--server.port=0");
        settings("A1");
        configure("secret");
        settings("B2");
        Thread.sleep(8000);
        publish("screen", "{}");
        assertThat(await("screen-response", n -> true, 30).get("payload")).hasSize(2);
        // only the new context answers
        assertThat(poll("screen-response", n -> true, 3)).isNull();
    }
}
