package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts what a user runs (a Mosquitto on a free port of 127.0.0.1 and two terminal stand-ins) for one test class,
 * and listens to every topic of the module.
 */
@DirtiesContext
public abstract class ModuleTestSupport {

    /**
     * Topic prefix for every message in both directions; publish and poll add it, so tests name
     * only the suffix.
     */
    protected static final String T = "1/facial/koala/";
    protected static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Photo string put into person and photo-check payloads as-is.
     */
    protected static final String JPEG = "/9j/2Q==";

    /**
     * Ports chosen by freePort in startBrokerAndTerminals. They are static so the dynamic property
     * and the subclasses can read them.
     */
    protected static int brokerPort;
    protected static int stub1;
    protected static int stub2;
    /**
     * Every started process, kept so that stopAll and stopBroker can find and kill them.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * One queue of topic and payload pairs from every subscribed topic, shared by all reads.
     */
    private static final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private static MqttClient client;

    @BeforeAll
    static void startBrokerAndTerminals() throws Exception {
        brokerPort = freePort();
        stub1 = freePort();
        stub2 = freePort();
        startBroker();
        start("java", "stubs/HikvisionTerminalStub.java", String.valueOf(stub1), "admin", "secret");
        start("java", "stubs/HikvisionTerminalStub.java", String.valueOf(stub2), "admin", "secret");
        awaitPort(stub1);
        awaitPort(stub2);
        connectTestClient();
    }

    /**
     * Opens a new client with a fresh id and in-memory persistence, subscribed to every topic
     * under T. It is also called after a broker restart and replaces the earlier client.
     */
    protected static void connectTestClient() throws Exception {
        client = new MqttClient("tcp://127.0.0.1:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.subscribe(T + "#", (topic, message) -> received.add(new String[]{topic, new String(message.getPayload())}));
    }

    @AfterAll
    static void stopAll() throws Exception {
        // Tears down the client, every process and any unread messages, so the next class starts
        // with an empty queue.
        client.disconnectForcibly();
        client.close(true);
        processes.forEach(Process::destroyForcibly);
        processes.clear();
        received.clear();
    }

    @DynamicPropertySource
    static void brokerProperties(DynamicPropertyRegistry registry) {
        // The supplier hands brokerPort to the module's application.broker.port when the context
        // is built.
        registry.add("application.broker.port", () -> brokerPort);
    }

    protected static void startBroker() throws Exception {
        // Returns only once the broker accepts connections on the chosen port.
        start("mosquitto", "-p", String.valueOf(brokerPort));
        awaitPort(brokerPort);
    }

    protected static Process start(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File("target/" + command[0] + "-" + command[command.length - 1 - (command.length > 3 ? 2 : 0)] + ".log")).start();
        processes.add(p);
        return p;
    }

    protected static void stopBroker() {
        // Removes and kills only processes whose command line mentions mosquitto; a process whose
        // command line is unavailable is kept.
        processes.removeIf(p -> {
            if (p.info().commandLine().orElse("").contains("mosquitto")) {
                p.destroyForcibly();
                return true;
            }
            return false;
        });
    }

    protected static void publish(String topic, String payload) throws Exception {
        // Adds T to the topic and sends the text as bytes in the platform charset.
        client.publish(T + topic, new MqttMessage(payload.getBytes()));
    }

    /** The next message on the topic that the predicate accepts within the time, or null. */
    protected static JsonNode poll(String topic, Predicate<JsonNode> accept, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            String[] m = received.poll(200, TimeUnit.MILLISECONDS);
            // Every message taken from the queue is consumed, so messages on other topics, and
            // rejected ones on this topic, are lost to later polls.
            if (m != null && m[0].equals(T + topic)) {
                JsonNode node = JSON.readTree(m[1]);
                if (accept.test(node)) {
                    return node;
                }
            }
        }
        return null;
    }

    protected static JsonNode await(String topic, Predicate<JsonNode> accept, long seconds) throws Exception {
        JsonNode node = poll(topic, accept, seconds);
        // Fails the test, naming the topic, when poll returns null.
        assertThat(node).as("message on " + topic).isNotNull();
        return node;
    }

    protected static JsonNode await(String topic) throws Exception {
        // Waits up to 20 s and accepts any message on the topic.
        return await(topic, n -> true, 20);
    }

    protected static void settings(String masterCode) throws Exception {
        // Wraps the master code under 'setting', the root that the unwrapping mapper reads from
        // receiver-settings.
        publish("receiver-settings", "{\"setting\":{\"controllerMasterCode\":\"" + masterCode + "\"}}");
    }

    protected static String channel(int id, int port, String password) {
        return "{\"channelId\":" + id + ",\"name\":\"Gate " + id + "\",\"ip\":\"127.0.0.1\",\"port1\":" + port
            + ",\"login\":\"admin\",\"password\":\"" + password + "\",\"active\":true,\"serverType\":\"HIKVISION_PAD\""
            + ",\"mappingVersion\":7,\"localServerId\":1,\"screenToken\":\"tok" + id + "\",\"maskDetection\":true,\"debounceInMillis\":1500}";
    }

    /** Sends the two channels and waits until the module has logged in where it can. */
    protected static JsonNode configure(String password2) throws Exception {
        publish("config", "[" + channel(1, stub1, "secret") + "," + channel(2, stub2, password2) + "]");
        return await("config-response", n -> true, 40);
    }

    protected static ConfigRequestDTO config(int channelId) {
        // Reads the running module's state from LoginService's static channel map and throws when
        // no channel has that id.
        return LoginService.getChannelMap().values().stream().filter(c -> c.getChannelId() == channelId).findFirst().orElseThrow();
    }

    /** Asks a stand-in for a recognition on its alert stream. */
    protected static void recognize(int port, String body) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/stub/recognition"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(r.statusCode()).isEqualTo(200);
    }

    protected static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes on leaving the block,
        // freeing the port for the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected static void awaitPort(int port) throws Exception {
        // Tries up to 150 times, 100 ms apart, so roughly 15 s plus connect time, before failing
        // with the port in the message.
        for (int i = 0; i < 150; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }
}
