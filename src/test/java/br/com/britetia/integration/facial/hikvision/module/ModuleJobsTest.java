package br.com.britetia.integration.facial.hikvision.module;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.service.client.GroupServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.client.SubjectServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveSubjectRequestDTO;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Each job of the module, started as KeyAccess starts it (an MQTT message) against two terminal stand-ins.
 * The tests run in order: settings and configuration come first, as in the field.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "application.task.login-auth-check-in-millis=2000",
    "application.task.module-status-publish-in-millis=3000",
    "application.task.module-keep-alive-publish-in-millis=2000",
    "logging.level.br.com.britetia.integration.facial.hikvision.module.service.GroupService=DEBUG",
    "logging.level.br.com.britetia.integration.facial.hikvision.module.service.SystemCallbackService=DEBUG"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ModuleJobsTest extends ModuleTestSupport {

    @Autowired
    SubjectServiceClient subjectServiceClient;

    @Autowired
    GroupServiceClient groupServiceClient;

    // Builds one person-save entry as JSON with the keyAccessId, the name 'P ' plus that id,
    // category 1 and the shared JPEG. The extra text is spliced in raw, so it must be empty or
    // start with a comma. Each channel adds one controllersInfo entry with a pendencyId of ten
    // times the channel, so person("101@9", "", 1, 2) carries pendencyIds 10 and 20.
    private static String person(String keyAccessId, String extra, int... channels) {
        StringBuilder infos = new StringBuilder();
        for (int c : channels) {
            infos.append(infos.length() > 0 ? "," : "").append("{\"channelId\":").append(c).append(",\"pendencyId\":").append(c * 10).append(",\"direction\":1}");
        }
        return "{\"keyAccessId\":\"" + keyAccessId + "\",\"name\":\"P " + keyAccessId + "\",\"category\":1,\"photos\":[\"" + JPEG + "\"]"
            + extra + ",\"controllersInfo\":[" + infos + "]}";
    }

    // Flattens a transaction answer: its payload is a list of persons, each with its own payload
    // list, and every inner entry is collected. Two persons on two channels give four entries.
    private static List<JsonNode> entries(JsonNode tx) {
        List<JsonNode> all = new ArrayList<>();
        tx.get("payload").forEach(person -> person.get("payload").forEach(all::add));
        return all;
    }

    // True only when the terminal finds the employee and returns a non-empty users list; an absent
    // subject and a null list both count as not stored.
    private boolean stored(String employeeNo, int channelId) {
        var found = subjectServiceClient.getSubjectById(employeeNo, config(channelId));
        return found.isPresent() && found.get().getUsers() != null && !found.get().getUsers().isEmpty();
    }

    // Before any master code arrives, config is refused as a whole, and every channel reports
    // LOGIN_ERROR from the MODULE source. An empty receiver-settings message only shows in the
    // log. After settings A1 the module publishes a status listing both channels, at least one of
    // them online.
    @Test
    @Order(1)
    void settingsOpenTheLoginAndEveryChannelAnswersLoginErrorBefore(CapturedOutput output) throws Exception {
        JsonNode early = configure("wrong");
        assertThat(early.get("success").asBoolean()).isFalse();
        early.get("payload").forEach(p -> {
            assertThat(p.get("status").asInt()).isEqualTo(Constants.LOGIN_ERROR);
            assertThat(p.get("source").asText()).isEqualTo("MODULE");
        });

        // An empty payload leaves the module unconfigured; the second of sleep gives the log line
        // time to appear.
        publish("receiver-settings", "");
        Thread.sleep(1000);
        assertThat(output).contains("The module is not configured in KeyAccess");

        settings("A1");
        JsonNode status = await("status", n -> n.get("status").findValues("online").stream().anyMatch(JsonNode::asBoolean), 20);
        assertThat(status.get("status")).hasSize(2);
    }

    @Test
    @Order(2)
    void configLogsInWhereTheTerminalTakesTheCredentialsAndOfflineTargetsAreRefused() throws Exception {
        JsonNode response = configure("wrong");
        assertThat(response.get("channelIds")).hasSize(2);
        assertThat(response.get("payload").findValues("source").stream().map(JsonNode::asText)).containsExactlyInAnyOrder("HIKVISION", "MODULE");
        JsonNode status = await("status", n -> true, 10);
        assertThat(status.toString()).contains("\"channelId\":1,\"name\":\"Gate 1\",\"active\":true,\"online\":true")
            .contains("\"channelId\":2,\"name\":\"Gate 2\",\"active\":true,\"online\":false");

        publish("person-save", "{\"txId\":\"off\",\"payload\":[" + person("900@1", "", 1, 2) + "]}");
        JsonNode saved = await("person-save-response", n -> n.get("txId").asText().equals("off"), 20);
        assertThat(entries(saved)).extracting(e -> e.get("status").asInt()).containsExactly(Constants.SERVER_CANNOT_CONNECTED);
        assertThat(stored("900", 1)).isFalse();

        // Restores the right password so later tests see both terminals online; the wait ends at
        // the first status with no offline channel.
        configure("secret");
        await("status", n -> !n.toString().contains("\"online\":false"), 15);
    }

    @Test
    @Order(3)
    void screenListsTheActiveChannels() throws Exception {
        // Page 0 of size 10 covers both channels; each entry carries the screenToken that
        // channel() built.
        publish("screen", "{\"page\":0,\"size\":10}");
        JsonNode screens = await("screen-response");
        assertThat(screens.get("payload").findValues("screenToken")).extracting(JsonNode::asText).containsExactlyInAnyOrder("tok1", "tok2");
    }

    @Test
    @Order(4)
    void savePersonsRecordsUserFaceAndCardOnEachTerminal() throws Exception {
        // Two persons on two channels must give four HIKVISION successes. Person 101 also carries
        // an identifier field. Storage is then checked only for 101 on channel 1 and 102 on
        // channel 2.
        publish("person-save", "{\"txId\":\"s1\",\"payload\":[" + person("101@9", ",\"identifier\":\"555\"", 1, 2) + "," + person("102@9", "", 1, 2) + "]}");
        JsonNode saved = await("person-save-response", n -> n.get("txId").asText().equals("s1"), 30);
        assertThat(entries(saved)).hasSize(4).allMatch(e -> e.get("status").asInt() == Constants.SUCCESS && e.get("source").asText().equals("HIKVISION"));
        assertThat(stored("101", 1) && stored("102", 2)).isTrue();
    }

    @Test
    @Order(5)
    void updatePersonModifiesTheExistingUser() throws Exception {
        // Updates 101 on channel 1 only, so exactly one success entry is expected.
        publish("person-update", "{\"txId\":\"u1\",\"payload\":[" + person("101@9", "", 1) + "]}");
        JsonNode updated = await("person-update-response", n -> n.get("txId").asText().equals("u1"), 30);
        assertThat(entries(updated)).extracting(e -> e.get("status").asInt()).containsExactly(Constants.SUCCESS);
    }

    @Test
    @Order(6)
    void deletePersonRemovesTheUserFromTheTerminals() throws Exception {
        // Deletes 102 from both terminals; 101 must stay, because later tests rely on it.
        publish("person-delete", "{\"txId\":\"d1\",\"payload\":[{\"keyAccessId\":\"102@9\",\"controllersInfo\":[{\"channelId\":1},{\"channelId\":2}]}]}");
        JsonNode deleted = await("person-delete-response", n -> n.get("txId").asText().equals("d1"), 20);
        assertThat(entries(deleted)).hasSize(2).allMatch(e -> e.get("status").asInt() == Constants.SUCCESS);
        assertThat(stored("102", 1) || stored("102", 2)).isFalse();
        assertThat(stored("101", 1)).isTrue();
    }

    @Test
    @Order(7)
    void photoCheckAnswersWithTheTerminalsVerdict() throws Exception {
        // Status 6 is the code that HikvisionErrorPolicy classifies as invalid content. The reply
        // topic ends with the keyAccessId, so each check is awaited on its own topic.
        publish("photo-check", "{\"keyAccessId\":\"300@1\",\"photos\":[\"" + JPEG + "\"]}");
        JsonNode good = await("photo-check-response/300@1");
        assertThat(good.get("payload").get(0).get("status").asInt()).isEqualTo(Constants.SUCCESS);

        // not an image: the terminal refuses its content
        publish("photo-check", "{\"keyAccessId\":\"301@1\",\"photos\":[\"" + Base64.getEncoder().encodeToString("text".getBytes()) + "\"]}");
        JsonNode bad = await("photo-check-response/301@1");
        assertThat(bad.get("payload").get(0).get("status").asInt()).isEqualTo(6);

        // no photo at all: still answered
        publish("photo-check", "{\"keyAccessId\":\"302@1\",\"photos\":[]}");
        await("photo-check-response/302@1");
    }

    @Test
    @Order(8)
    void takePhotoAnswersTheCapturedImage() throws Exception {
        // binaryValue decodes the base64 image text; its first byte must be 0xFF, the start of a
        // JPEG marker.
        publish("photo", channel(1, stub1, "secret"));
        JsonNode photo = await("photo-response");
        assertThat(photo.get("success").asBoolean()).isTrue();
        byte[] image = photo.get("payload").get(0).get("image").binaryValue();
        assertThat(image[0] & 0xff).isEqualTo(0xFF);
        assertThat(photo.get("payload").get(0).get("xml").asText()).contains("CaptureFaceData");
    }

    @Test
    @Order(9)
    void saveGroupsWritesWeekPlansAndTemplatesAndSkipsThoseBeyondMaxPlanNo() throws Exception {
        StringBuilder groups = new StringBuilder();
        for (int id = 1; id <= 4; id++) {
            groups.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"description\":\"Group ").append(id)
                .append("\",\"active\":true,\"periods\":[{\"id\":1,\"start\":\"08:00:00\",\"end\":\"18:00:00\",\"monday\":true,\"friday\":true}]}");
        }
        publish("groups-update", "{\"txId\":\"g1\",\"payload\":[{\"keyAccessId\":\"g\",\"groups\":[" + groups
            + "],\"controllersInfo\":[{\"channelId\":1,\"pendencyId\":1},{\"channelId\":2,\"pendencyId\":2}]}]}");
        JsonNode response = await("groups-update-response", n -> n.get("txId").asText().equals("g1"), 30);
        assertThat(entries(response)).hasSize(2).allMatch(e -> e.get("status").asInt() == Constants.SUCCESS);

        var plan = groupServiceClient.findUserRightWeekPlanCfgById(config(2), 2, 1).orElseThrow().getUserRightWeekPlanCfg();
        assertThat(plan.isEnable()).isTrue();
        assertThat(plan.getWeekPlanCfg()).extracting(w -> w.getWeek() + " " + w.getTimeSegment().getBeginTime())
            .containsExactlyInAnyOrder("Monday 08:00:00", "Friday 08:00:00");
        var template = groupServiceClient.findUserRightPlanTemplateById(config(2), 4, 1).orElseThrow().getUserRightPlanTemplate();
        assertThat(template.getTemplateName()).isEqualTo("3-Group 3");
        // the terminal has plans 1 to 4 and plans start at 2: the fourth group has no plan
        assertThat(groupServiceClient.findUserRightWeekPlanCfgById(config(2), 5, 1)).isEmpty();

        // a terminal that does not answer: disabling a group there is not reported as done
        var unreachable = new ConfigRequestDTO();
        unreachable.setIp("127.0.0.1");
        unreachable.setPort1(freePort());
        unreachable.setLogin("admin");
        unreachable.setPassword("secret");
        unreachable.setAcsCapabilities(config(2).getAcsCapabilities());
        assertThat(groupServiceClient.disableGroupById(5, unreachable).orElseThrow().getStatusCode()).isNotEqualTo(Constants.OK);
    }

    @Test
    @Order(10)
    void readGroupsReadsWeekPlanAndTemplateFromTheTerminal(CapturedOutput output) throws Exception {
        // The read result is seen only through GroupService's DEBUG log, enabled in the class
        // properties. Plan 2 holds group 1's data, hence the Monday entry and the name '1-Group
        // 1'.
        publish("groups-read", "{\"mode\":\"all\",\"groupId\":2}");
        Thread.sleep(3000);
        assertThat(output).contains("Readed UserRightWeekPlanCfg : groupId=2").contains("week=Monday").contains("templateName=1-Group 1");
    }

    @Test
    @Order(11)
    void resetGroupsWritesA24By7PlanAtThatNumber() throws Exception {
        // Resets only channel 1's plan 3, writing seven full-day segments. Channel 2's plan 3
        // keeps the two day entries that test 9 wrote for group 2.
        publish("groups-reset", "{\"mode\":\"channel\",\"channelId\":1,\"groupId\":3,\"active\":true}");
        Thread.sleep(3000);
        var plan = groupServiceClient.findUserRightWeekPlanCfgById(config(1), 3, 1).orElseThrow().getUserRightWeekPlanCfg();
        assertThat(plan.getWeekPlanCfg()).hasSize(7).allMatch(w -> w.getTimeSegment().getBeginTime().equals("00:00:00") && w.getTimeSegment().getEndTime().equals("24:00:00"));
        assertThat(groupServiceClient.findUserRightWeekPlanCfgById(config(2), 3, 1).orElseThrow().getUserRightWeekPlanCfg().getWeekPlanCfg()).hasSize(2);
    }

    @Test
    @Order(12)
    void eraseUsersAnswersNotImplementedWhileTheRestCallIsDisabled() throws Exception {
        // The REST call is off in this class, so erase-users only answers with a message, and
        // person 101 stays on terminal 1.
        publish("erase-users", "{\"txId\":\"e0\",\"controllerId\":1}");
        JsonNode answer = await("erase-users-response/e0");
        assertThat(answer.get("payload").get("message").asText()).isEqualTo("erase all users is not implemented for this module");
        assertThat(stored("101", 1)).isTrue();
    }

    @Test
    @Order(13)
    void recognitionEventsArePublishedOnceWithinTheDebounce(CapturedOutput output) throws Exception {
        // channel() gives every channel a 1500 ms debounce. The first recognition of 101 is
        // published with channel 1, passType 1, its temperature and tok1. The repeat, sent within
        // that window, must not appear for one second. Echoing the callback back on the response
        // topic only produces a log line.
        recognize(stub1, "{\"employeeNo\":\"101\",\"majorEventType\":5,\"subEventType\":75,\"mask\":\"yes\",\"currTemperature\":36.4}");
        JsonNode event = await("system-callback", n -> n.get("keyAccessId").asText().startsWith("101@"), 20);
        assertThat(event.get("channelId").asInt()).isEqualTo(1);
        assertThat(event.get("passType").asInt()).isEqualTo(1);
        assertThat(event.get("temperature").asDouble()).isEqualTo(36.4);
        assertThat(event.get("screenToken").asText()).isEqualTo("tok1");

        recognize(stub1, "{\"employeeNo\":\"101\",\"majorEventType\":5,\"subEventType\":75,\"mask\":\"yes\"}");
        assertThat(poll("system-callback", n -> n.get("keyAccessId").asText().startsWith("101@"), 1)).isNull();

        publish("system-callback-response", event.toString());
        Thread.sleep(1000);
        assertThat(output).contains("KeyAccess system callback response");
    }

    @Test
    @Order(14)
    void recognitionFilterFollowsEventCodesMaskAndTemperature() throws Exception {
        // door-bell kind of event: not a recognition
        recognize(stub2, "{\"employeeNo\":\"201\",\"majorEventType\":3,\"subEventType\":112}");
        // mask detection is on and the person has no mask
        recognize(stub2, "{\"employeeNo\":\"202\",\"majorEventType\":5,\"subEventType\":75,\"mask\":\"no\"}");
        recognize(stub2, "{\"employeeNo\":\"203\",\"majorEventType\":5,\"subEventType\":75,\"mask\":\"yes\",\"isAbnomalTemperature\":true,\"currTemperature\":38.5}");
        recognize(stub2, "{\"employeeNo\":\"204\",\"majorEventType\":5,\"subEventType\":7,\"mask\":\"yes\"}");
        recognize(stub2, "{\"majorEventType\":5,\"subEventType\":76,\"mask\":\"yes\"}");
        List<String> published = new ArrayList<>();
        JsonNode n;
        // Collects callbacks until four seconds pass without one, so any extra publication would
        // show up in the list.
        while ((n = poll("system-callback", x -> true, 4)) != null) {
            published.add(n.get("keyAccessId").asText().split("@")[0] + ":" + n.get("passType").asInt());
        }
        assertThat(published).containsExactly("203:0", "204:7", "0:0");
    }

    @Test
    @Order(15)
    void statusIsPublishedAgainByItsTimer() throws Exception {
        // Status is republished every 3000 ms in this class. It carries mappingVersion 7 from
        // channel() and reports every channel as active.
        JsonNode status = await("status", x -> true, 10);
        assertThat(status.get("mappingVersion").asLong()).isEqualTo(7);
        assertThat(status.get("status").findValues("active")).allMatch(JsonNode::asBoolean);
    }

    @Test
    @Order(16)
    void keepAliveCarriesTheModuleMetadata() throws Exception {
        // Keep-alive comes every 2000 ms in this class; the version and build time only need to be
        // non-blank.
        JsonNode keepAlive = await("keep-alive");
        assertThat(keepAlive.get("name").asText()).isEqualTo("Hikvision");
        assertThat(keepAlive.get("version").asText()).isNotBlank();
        assertThat(keepAlive.get("buildTime").asText()).isNotBlank();
        assertThat(keepAlive.get("serverType").asText()).isEqualTo("HIKVISION_PAD");
    }

    @Test
    @Order(17)
    void aTerminalThatComesBackIsLoggedInAgainAndALostBrokerIsReconnected() throws Exception {
        int late = freePort();
        publish("config", "[" + channel(1, stub1, "secret") + "," + channel(3, late, "secret") + "]");
        await("status", n -> n.toString().contains("\"channelId\":3,\"name\":\"Gate 3\",\"active\":true,\"online\":false"), 30);
        start("java", "stubs/HikvisionTerminalStub.java", String.valueOf(late), "admin", "secret");
        await("status", n -> n.toString().contains("\"channelId\":3,\"name\":\"Gate 3\",\"active\":true,\"online\":true"), 30);

        // Killing the broker also cuts the test client, so after the module has had time to
        // reconnect, a new test client subscribes again before the screen request.
        stopBroker();
        Thread.sleep(2000);
        startBroker();
        Thread.sleep(5000);
        connectTestClient();
        publish("screen", "{}");
        assertThat(await("screen-response", n -> true, 30).get("payload")).hasSize(2);
    }

    @Test
    @Order(18)
    void enrollmentIsSentAMinuteAfterConnecting() throws Exception {
        // The 70 s wait leaves margin over the minute before enrollment is sent.
        JsonNode enrollment = await("enrollment", n -> true, 70);
        assertThat(enrollment.get("serverType").asText()).isEqualTo("HIKVISION_PAD");
    }

    @Test
    @Order(19)
    void saveSubjectOfAnExistingUserIsRedirectedToAnUpdateAndDeletesOfMissingRecordsSucceed() {
        // Calls the client directly, with the keyAccessId in the department field. Saving 101, who
        // already exists on terminal 1, must end with OK. Deleting 777, never saved, must also end
        // with OK for both the subject and its library.
        var request = new SaveSubjectRequestDTO();
        request.setDepartment("101@9");
        request.setName("again");
        assertThat(subjectServiceClient.saveSubject(request, config(1)).orElseThrow().getStatusCode()).isEqualTo(Constants.OK);
        assertThat(subjectServiceClient.deleteSubject("777@1", config(1)).orElseThrow().getStatusCode()).isEqualTo(Constants.OK);
        assertThat(subjectServiceClient.deleteSubjectLibrary("777@1", config(1)).orElseThrow().getStatusCode()).isEqualTo(Constants.OK);
    }
}
