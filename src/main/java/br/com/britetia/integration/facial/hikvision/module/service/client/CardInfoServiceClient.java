/*
 * Sends card writes and deletes to a terminal over HTTP, using RestTemplates from
 * RestTemplateDigestCreator, and turns each answer into an optional device status. saveCard and
 * deleteCard first cut the KeyAccess id down with toEmployeeNo and build their request DTOs. Both
 * then go through send, which classifies 4xx error bodies with HikvisionErrorPolicy. An empty
 * result from send is the signal saveCard uses to retry the card as an update. Other failures end
 * in FacialIntegrationException.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.exception.FacialIntegrationException;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionCardInfoRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionDeleteCardInfoRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;

import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Saves and deletes the card (KeyAccess identifier) of a user on the terminal.
 */
@Service
public class CardInfoServiceClient {

    private static final Logger log = LoggerFactory.getLogger(CardInfoServiceClient.class);

    /**
     * Plain mapper with Jackson defaults, apart from the injected configuration. Unknown fields in
     * an error body make the parse fail, and that ends in FacialIntegrationException instead of a
     * classified status.
     */
    private static final ObjectMapper errorMapper = new ObjectMapper();

    private final RestTemplateDigestCreator restTemplateDigestCreator;

    private final ApplicationProperties applicationProperties;

    public CardInfoServiceClient(RestTemplateDigestCreator restTemplateDigestCreator, ApplicationProperties applicationProperties) {
        this.restTemplateDigestCreator = restTemplateDigestCreator;
        this.applicationProperties = applicationProperties;
    }

    // Records the card; when the terminal already has one for the user, sets it up again
    public Optional<HikvisionResponseStatus> saveCard(String employeeNo, String cardNo, ConfigRequestDTO config) {
        final var endpoint = applicationProperties.getHikvision().getEndpoint();
        final var request = new HikvisionCardInfoRequestDTO(toEmployeeNo(employeeNo), cardNo);
        // The PUT runs only when the POST gives empty: either a REDIRECT such as subStatusCode
        // cardNoAlreadyExist, or a 2xx answer with no body. If the PUT is also empty, empty is
        // returned.
        return send(endpoint.getCardInfoRecord(), HttpMethod.POST, request, config)
            .or(() -> send(endpoint.getCardInfoSetup(), HttpMethod.PUT, request, config));
    }

    /**
     * A card the terminal no longer has (cardNoNotExist, employeeNoNotExist) comes back as a
     * synthetic OK status, so a repeated delete still succeeds.
     */
    public Optional<HikvisionResponseStatus> deleteCard(String employeeNo, ConfigRequestDTO config) {
        return send(applicationProperties.getHikvision().getEndpoint().getCardInfoDelete(), HttpMethod.PUT,
            new HikvisionDeleteCardInfoRequestDTO(toEmployeeNo(employeeNo)), config);
    }

    // Empty when the terminal asks for a redirect (the card already exists)
    private Optional<HikvisionResponseStatus> send(String endpoint, HttpMethod method, Object request, ConfigRequestDTO config) {
        final String baseUrl = config.getUrl(AlarmStreamCallback.isSecure());
        try {
            // A fresh RestTemplate is built on every call from the channel's login, password and
            // base URL.
            final var restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(config.getLogin(), config.getPassword(), baseUrl);
            final var response = restTemplate.exchange(baseUrl + endpoint, method, new HttpEntity<>(request), HikvisionResponseStatus.class);
            log.debug("Card request : url={}, statusCode={}", endpoint, response.getStatusCode());
            return Optional.ofNullable(response.getBody());
        } catch (HttpClientErrorException e) {
            HikvisionResponseStatus status;
            try {
                status = errorMapper.readValue(e.getResponseBodyAsString(), HikvisionResponseStatus.class);
            } catch (Exception parse) {
                log.error("Card request failed : url={}, commInfo={}:{}, message={}", endpoint, config.getIp(), config.getPort1(), e.getMessage());
                // This is thrown from inside a catch block, so the catch (Exception) below never
                // sees it and the caller gets it directly.
                throw new FacialIntegrationException("Http status not ok", "CardInfoServiceClient", Constants.CARD_INFO_ERROR);
            }
            switch (HikvisionErrorPolicy.classify(status.getStatusCode(), status.getSubStatusCode())) {
                case REDIRECT:
                    return Optional.empty();
                case NOOP_SUCCESS:
                    return Optional.of(new HikvisionResponseStatus(endpoint, Constants.OK, "OK", "OK", 0L, "no-op", new ArrayList<>()));
                default:
                    // ABORT, CAPACITY and NONE all end here, and the parsed device status goes
                    // back to the caller instead of an exception.
                    log.warn("Card request refused by the device : url={}, commInfo={}:{}, status={}", endpoint, config.getIp(), config.getPort1(), status);
                    return Optional.of(status);
            }
        } catch (Exception e) {
            // Reached for everything except 4xx answers: server errors, I/O failures, or a failure
            // to build the RestTemplate. Only the cause's message is logged, and the cause is not
            // passed to the new exception.
            log.error("Card request failed : url={}, commInfo={}:{}, message={}", endpoint, config.getIp(), config.getPort1(), e.getMessage());
            throw new FacialIntegrationException("Http status not ok", "CardInfoServiceClient", Constants.CARD_INFO_ERROR);
        }
    }

    /**
     * Keeps the part before the first @ or literal AT: 4521@siteB becomes 4521ATsiteB, and the
     * split gives 4521. An id with neither comes back whole.
     */
    private static String toEmployeeNo(String keyAccessId) {
        return keyAccessId.replace("@", "AT").split("AT")[0];
    }
}
