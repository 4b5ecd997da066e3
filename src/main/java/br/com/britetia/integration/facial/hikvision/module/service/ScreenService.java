/*
 * Answers two request events. A screen request is answered from the channels held in
 * LoginService's shared static channel map, with one payload entry per channel. The result is
 * posted as a ScreenResponseEvent, which the MQTT responder publishes. A take-photo request is
 * passed to the subject service client, and a TakePhotoResponseEvent is posted only when a photo
 * comes back.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.enumerator.SourceEnum;
import br.com.britetia.integration.facial.hikvision.module.event.ScreenRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ScreenResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.TakePhotoRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.TakePhotoResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.service.client.SubjectServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PADPhotoDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenHikvisionResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenPayloadDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ScreenResponseDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ScreenService {

    /**
     * Both request handlers reply only by posting events through this publisher, never by return
     * value.
     */
    private final EventPublisherService eventPublisherService;

    private final SubjectServiceClient subjectServiceClient;

    public ScreenService (EventPublisherService eventPublisherService, SubjectServiceClient subjectServiceClient) {
        this.eventPublisherService = eventPublisherService;
        this.subjectServiceClient = subjectServiceClient;
    }

    @Async
    @EventListener
    public void handler(ScreenRequestEvent event) {

        ScreenRequestDTO screenRequestDTO = event.getScreen();
        ScreenResponseDTO screenResponseDTO = screenBroadcast(screenRequestDTO.getPage(), screenRequestDTO.getSize());

        eventPublisherService.post(new ScreenResponseEvent(this, screenResponseDTO));

    }

    /**
     * Reads the channel map as it stands at call time. success is true exactly when at least one
     * channel exists. With an empty map the DTO gets success false and no payload is set on it.
     */
    private ScreenResponseDTO screenBroadcast(Integer page, Integer size) {

        List<ScreenHikvisionResponseDTO> list = Collections.synchronizedList(new ArrayList<>());

        Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();

        ScreenResponseDTO screenResponseDTO = new ScreenResponseDTO();

        if (!channelMap.isEmpty()) {
            List<ScreenPayloadDTO> screenPayloadDTOs = new ArrayList<>();

            if (list.isEmpty()) {
                screenResponseDTO.setSuccess(true);
            }

            // Each channel adds one entry whose order follows the map's iteration order. channelId
            // fills both deviceId and channelId, and the channel name fills both cameraName and
            // name. Every entry gets source HIKVISION and status OK.
            channelMap.entrySet().forEach(screen -> {
                ScreenPayloadDTO screenPayloadDTO = new ScreenPayloadDTO();
                screenResponseDTO.setSuccess(true);
                screenPayloadDTO.setCameraName(screen.getValue().getName());
                screenPayloadDTO.setScreenToken(screen.getValue().getScreenToken());
                screenPayloadDTO.setDeviceId(screen.getValue().getChannelId());
                screenPayloadDTO.setSource(SourceEnum.HIKVISION.toString());
                screenPayloadDTO.setStatus(Constants.OK);
                screenPayloadDTO.setChannelId(screen.getValue().getChannelId());
                screenPayloadDTO.setName(screen.getValue().getName());

                screenPayloadDTOs.add(screenPayloadDTO);

            });
            // The list is attached once after the loop, so a map with two channels yields a
            // two-element payload.
            screenResponseDTO.setPayload(screenPayloadDTOs);

        } else {
            screenResponseDTO.setSuccess(false);
        }

        return screenResponseDTO;
    }

    @Async
    @EventListener
    public void handler(TakePhotoRequestEvent event) {

        // An empty Optional posts nothing, so no photo response event follows that request.
        Optional<PADPhotoDTO> takePhoto = subjectServiceClient.takePhoto(event.getDto());

        takePhoto.ifPresent(ph -> eventPublisherService.post(new TakePhotoResponseEvent(this, ph)));

    }


}
