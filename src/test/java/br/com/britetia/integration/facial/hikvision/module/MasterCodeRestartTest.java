/*
 * Runs the module as a plain application over HTTPS, outside the Spring test context. It sends one
 * master code, then a configuration, then a different master code. Afterwards it expects exactly
 * one screen answer listing both channels and a TLS handshake that still succeeds on the same
 * port.
 */
package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/** Started as a user starts the module: the restart replaces the context, which a Spring test context can't follow. */
class MasterCodeRestartTest extends ModuleTestSupport {

    @Test
    void anotherControllerMasterCodeRestartsTheModuleWhichAnswersAgain() throws Exception {
        // the module served over HTTPS, as a user sets it up
        File keyStore = new File("target/module-test.p12");
        // Deletes the keystore of an earlier run, because keytool refuses an alias that already
        // exists in the store.
        keyStore.delete();
        // Generates a self-signed RSA key, valid two days, into a PKCS12 store; the test stops
        // unless keytool exits with 0.
        assertThat(new ProcessBuilder("keytool", "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
            "-alias", "module", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start().waitFor()).isZero();
        int port = freePort();
        // Started through SpringApplication itself, so it uses the test broker, its own free port
        // and the generated key.
        SpringApplication.run(HikvisionModuleApp.class, "--application.broker.port=" + brokerPort, "--server.port=" + port,
            "--server.ssl.key-store=" + keyStore.getPath(), "--server.ssl.key-store-password=changeit", "--server.ssl.key-alias=module");
        settings("A1");
        configure("secret");
        // This second, different master code is what replaces the context; the sleep gives the new
        // context time to come up.
        settings("B2");
        Thread.sleep(8000);
        publish("screen", "{}");
        // The answer must list two entries, one for each channel sent by configure.
        assertThat(await("screen-response", n -> true, 30).get("payload")).hasSize(2);
        // only the new context answers
        assertThat(poll("screen-response", n -> true, 3)).isNull();
        // and it still serves HTTPS
        KeyStore trusted = KeyStore.getInstance(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The handshake completes only if the server presents the generated key, which the trust
        // store built from the same file accepts.
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
        }
    }
}
