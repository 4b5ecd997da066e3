/*
 * Runs the module under the mock profile with channel ports on which nothing listens. The config
 * answers must still come from the HIKVISION source. A recognition burst must then publish one
 * system callback for each of four distinct generated identities.
 */
package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mock")
class MockProfileTest extends ModuleTestSupport {

    @Test
    void jobsAnswerWithoutTerminalsAndABurstPublishesEachRecognition() throws Exception {
        settings("A1");
        // no terminal listens on these ports: the mocks answer
        publish("config", "[" + channel(1, freePort(), "x") + "," + channel(2, freePort(), "x") + "]");
        JsonNode config = await("config-response", n -> true, 30);
        assertThat(config.get("payload").findValues("source")).extracting(JsonNode::asText).containsOnly("HIKVISION");

        // Asks for four recognitions, 10 ms apart, over channels 1 and 2.
        publish("mock/recognition-burst/HIKVISION_PAD/all", "{\"count\":4,\"intervalMs\":10,\"channelIds\":[1,2]}");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Only the part of keyAccessId before '@' is kept; a repeated identity would leave the
            // set with fewer than four names.
            ids.add(await("system-callback", n -> true, 20).get("keyAccessId").asText().split("@")[0]);
        }
        assertThat(ids).containsExactlyInAnyOrder("mock0", "mock1", "mock2", "mock3");
    }
}
