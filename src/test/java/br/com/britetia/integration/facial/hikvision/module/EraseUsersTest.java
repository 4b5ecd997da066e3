/*
 * Checks the erase-users job with its REST call switched on. A person is saved on channel 1's
 * terminal, and the erase is then requested over MQTT. The test expects a success answer on the
 * reply topic that carries the txId. Afterwards the terminal's subject has no users left.
 */
package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.britetia.integration.facial.hikvision.module.service.client.SubjectServiceClient;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Turns on the REST call that erase-users needs and sets the login-auth check period to 2000 ms.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "application.erase-users.rest-call-enabled=true", "application.task.login-auth-check-in-millis=2000"})
class EraseUsersTest extends ModuleTestSupport {

    @Autowired
    SubjectServiceClient subjectServiceClient;

    @Test
    void eraseUsersErasesEveryUserOfTheTerminalAndReportsWhenDone() throws Exception {
        settings("A1");
        configure("secret");
        publish("person-save", "{\"txId\":\"s\",\"payload\":[{\"keyAccessId\":\"501@1\",\"name\":\"E\",\"category\":1,\"photos\":[\"" + JPEG
            + "\"],\"controllersInfo\":[{\"channelId\":1,\"direction\":1}]}]}");
        // Any answer is accepted here; the save itself is checked on the next line by reading the
        // terminal directly.
        await("person-save-response", n -> true, 30);
        assertThat(subjectServiceClient.getSubjectById("501", config(1)).orElseThrow().getUsers()).hasSize(1);

        publish("erase-users", "{\"txId\":\"e1\",\"controllerId\":1}");
        JsonNode done = await("erase-users-response/e1", n -> true, 30);
        assertThat(done.get("payload").get("status").asInt()).isZero();
        assertThat(done.get("payload").get("message").asText()).isEqualTo("success");
        // After the erase the terminal still returns a subject record, but its users list is null.
        assertThat(subjectServiceClient.getSubjectById("501", config(1)).orElseThrow().getUsers()).isNull();
    }
}
