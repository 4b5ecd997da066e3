/*
 * Under the "mock" Spring profile, this class replaces the card client bean, because @Primary
 * makes it win over the parent type. It answers card save and delete requests with a fixed
 * successful status and never contacts a device. Each call logs a warning, so mock traffic is easy
 * to tell apart from real traffic in the logs.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client.mock;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.service.client.CardInfoServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;

import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Primary
@Profile("mock")
public class CardInfoServiceClientMock extends CardInfoServiceClient{

    private static final Logger log = LoggerFactory.getLogger(CardInfoServiceClientMock.class);

    /**
     * The dependencies only satisfy the parent constructor. Neither override below uses them.
     */
    public CardInfoServiceClientMock(
        RestTemplateDigestCreator restTemplateDigestCreator,
        ApplicationProperties applicationProperties
    ) {
        super(restTemplateDigestCreator, applicationProperties);
    }

    /**
     * The returned status has Constants.OK, error code 0 and an empty list, whatever employeeNo or
     * cardNo are. config must not be null, because its channel id is read for the log line.
     */
    @Override
    public Optional<HikvisionResponseStatus> saveCard(
        String employeeNo,
        String cardNo,
        ConfigRequestDTO config) {
        log.warn("Mock save Hikvision card accepted : channelId={}, employeeNo={}",
            config.getChannelId(), employeeNo);
        return Optional.of(new HikvisionResponseStatus(
            "mock-save-card",
            Constants.OK, "OK", "OK", 0L,
            "mock card ok",
            new ArrayList<>()
        ));
    }

    /**
     * Works like saveCard: it returns the same fixed OK status under a different request label.
     * config must be non-null for the log call.
     */
    @Override
    public Optional<HikvisionResponseStatus> deleteCard(
        String employeeNo,
        ConfigRequestDTO config) {
        log.warn("Mock delete Hikvision card accepted : channelId={}, employeeNo={}",
            config.getChannelId(), employeeNo);
        return Optional.of(new HikvisionResponseStatus(
            "mock-delete-card",
            Constants.OK, "OK", "OK", 0L,
            "mock card delete ok",
            new ArrayList<>()
        ));
    }

}
