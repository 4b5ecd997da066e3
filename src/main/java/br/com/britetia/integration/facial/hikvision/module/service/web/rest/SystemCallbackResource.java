/*
 * Exposes a POST endpoint that builds a fixed callback DTO and publishes it as a
 * HikvisionSystemCallbackEvent through the injected multicaster. The event carries the channel
 * looked up in LoginService's shared channel map, so it is published only once that map holds the
 * entry for the fixed key.
 */
package br.com.britetia.integration.facial.hikvision.module.service.web.rest;

import br.com.britetia.integration.facial.hikvision.module.event.HikvisionSystemCallbackEvent;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionSystemCallbackDTO;

import com.google.common.base.Strings;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SystemCallbackResource {

    private static final Logger log = LoggerFactory.getLogger(SystemCallbackResource.class);

    private final ApplicationEventMulticaster multicaster;


    public SystemCallbackResource(ApplicationEventMulticaster multicaster) {
        this.multicaster = multicaster;
    }

    // Publishes a fixed sample callback event for the channel registered under a hard-coded address
    @PostMapping(value = "/teste")

    public ResponseEntity<Void> systemCallback() {
        log.debug("REST request to system callback");



        HikvisionSystemCallbackDTO dto = new HikvisionSystemCallbackDTO();
        dto.setConfidence(1.0);
        dto.setEventType(0);
        dto.setPassType(1);
        dto.setScreenToken("uahuahuahuahua");
        dto.setSubjectId(1L);
        dto.setTemperature(0.0);
        // Epoch milliseconds divided by 1000 gives whole seconds, truncating the remainder, so
        // 2500 ms becomes 2.
        dto.setTimestamp(new Date().getTime()/1000L);



        // When the token is empty or the key has no channel, nothing is published, yet the caller
        // still gets success.
        if (dto != null && !Strings.isNullOrEmpty(dto.getScreenToken()) && LoginService.getChannelMap().containsKey("192.168.15.75")) {
            multicaster.multicastEvent(new HikvisionSystemCallbackEvent(this, dto, LoginService.getChannelMap().get("192.168.15.75")));



        }



        // Answers 200 with an empty body whether or not an event was sent.
        return ResponseEntity.ok().build();
    }
}
