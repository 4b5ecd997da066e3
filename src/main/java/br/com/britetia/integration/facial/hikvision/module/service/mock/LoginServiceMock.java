/*
 * Stands in for LoginService under the "mock" profile, answering device PUT and GET calls with
 * built responses instead of device requests. Inactive channels get an OK reply from the module
 * source. Active channels succeed with an OK reply from the device source, except channel 11,
 * which fails in a repeating cycle. Each active call also sets the request's loggedIn flag to
 * match the outcome.
 */
package br.com.britetia.integration.facial.hikvision.module.service.mock;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.enumerator.SourceEnum;
import br.com.britetia.integration.facial.hikvision.module.service.DeviceCommunicationTracker;
import br.com.britetia.integration.facial.hikvision.module.service.EventPublisherService;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService;
import br.com.britetia.integration.facial.hikvision.module.service.SettingService;
import br.com.britetia.integration.facial.hikvision.module.service.client.GroupServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigPayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service("loginServiceMock")
@Profile("mock")
@Primary
public class LoginServiceMock extends LoginService {

    private static final Logger log = LoggerFactory.getLogger(LoginServiceMock.class);


    public LoginServiceMock(
            RestTemplateDigestCreator restTemplateDigestCreator,
            EventPublisherService eventPublisherService,
            ApplicationProperties applicationProperties,
            GroupServiceClient groupServiceClient,
            SettingService settingService,
            DeviceCommunicationTracker communicationTracker
    ) {
        super(restTemplateDigestCreator, eventPublisherService, applicationProperties, groupServiceClient, settingService, communicationTracker);
    }

    /**
     * Both overrides route to simulate, so PUT and GET behave the same.
     */
    @Override
    protected ConfigPayloadResponseDTO executePut(ConfigRequestDTO configDTO) {
        return simulate(configDTO);
    }

    @Override
    protected ConfigPayloadResponseDTO executeGet(ConfigRequestDTO configDTO) {
        return simulate(configDTO);
    }

    /**
     * Static, so one count of channel 11 calls is shared by every instance and both request
     * methods.
     */
    private static int counter = 0;

    private ConfigPayloadResponseDTO simulate(ConfigRequestDTO configDTO) {

        // Inactive channels return early and leave the request's loggedIn flag unchanged.
        if (!configDTO.isActive())
            return ConfigPayloadResponseDTO.builder()
                    .channelId(configDTO.getChannelId())
                    .name(configDTO.getName())
                    .status(Constants.OK)
                    .source(SourceEnum.MODULE.name())
                    .build();

        ConfigPayloadResponseDTO configPayloadResponseDTO = null;
        boolean loggedIn = false;
        try {

            // The thrown client error takes the same catch path a failed device call would,
            // leaving the response null and loggedIn false.
            if(causeLogoff(configDTO))
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);

            configPayloadResponseDTO = ConfigPayloadResponseDTO.builder()
                    .channelId(configDTO.getChannelId())
                    .name(configDTO.getName())
                    .status(Constants.OK)
                    .source(SourceEnum.HIKVISION.name())
                    .build();

            loggedIn = true;
        } catch (HttpClientErrorException e) {
            log.error("Credencial request failed: {}", e.getStatusCode());

        } catch (Exception e) {
            log.error("Credencial request failed: {}", e.getMessage());
        } finally {
            // Any failure leaves the response null, so it is replaced here with a LOGIN_ERROR
            // reply marked as coming from the module.
            if (configPayloadResponseDTO == null) {
                configPayloadResponseDTO = ConfigPayloadResponseDTO.builder()
                        .channelId(configDTO.getChannelId())
                        .name(configDTO.getName())
                        .source(SourceEnum.MODULE.name())
                        .status(Constants.LOGIN_ERROR)
                        .build();
            }
        }
        // Set only after the try block, so loggedIn is true only when the success path reached its
        // end.
        configDTO.setLoggedIn(loggedIn);
        return configPayloadResponseDTO;
    }

    // Simulates periodic login failures on channel 11
    private boolean causeLogoff(ConfigRequestDTO configDTO) {
        if(configDTO.getChannelId() == 11)
            counter++;

        // Trace for channel 11 from zero: calls 1–10 succeed; calls 11–15 fail; call 16 raises the
        // count to 16, fails and resets it to 0. The cycle is 10 successes then 6 failures. Other
        // channels never change or match the count.
        if(counter > 10 && configDTO.getChannelId() == 11) {
            if(counter > 15)
                counter = 0;

            return true;
        }

        return false;
    }
}
