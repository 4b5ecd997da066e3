/*
 * Starts a terminal-wide erase of all users and reads back its progress, both through
 * RestTemplates from digestWithDisableRootWrap on the channel's base URL. The start call PUTs a
 * UserInfoDetail body whose mode comes from Constants. The check call GETs the progress endpoint
 * and unwraps the inner status and percent object. Neither method throws: each failure is logged
 * with the channel's ip and port1 and becomes an empty Optional, so a caller can't tell a failed
 * request from a missing body.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserInfoDetailDeleteProcess;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Erases every user of a terminal and follows the progress of that erase.
 */
@Service
public class EraseDeviceServiceClient {

    private static final Logger log = LoggerFactory.getLogger(EraseDeviceServiceClient.class);

    private final RestTemplateDigestCreator restTemplateDigestCreator;

    private final ApplicationProperties applicationProperties;

    public EraseDeviceServiceClient(RestTemplateDigestCreator restTemplateDigestCreator, ApplicationProperties applicationProperties) {
        this.restTemplateDigestCreator = restTemplateDigestCreator;
        this.applicationProperties = applicationProperties;
    }

    public Optional<HikvisionResponseStatus> startDeleteAllSubjects(ConfigRequestDTO config) {
        final String baseUrl = config.getUrl(AlarmStreamCallback.isSecure());
        try {
            // The request body is written out as nested Maps, not as a DTO.
            final var body = Map.of("UserInfoDetail", Map.of("mode", Constants.ALL_EMPLOYEE_SUBJECT_DELETE_MODE));
            final var restTemplate = restTemplateDigestCreator.digestWithDisableRootWrap(config.getLogin(), config.getPassword(), baseUrl);
            return Optional.ofNullable(restTemplate.exchange(baseUrl + applicationProperties.getHikvision().getEndpoint().getStartDeleteAllSubjects(),
                HttpMethod.PUT, new HttpEntity<>(body), HikvisionResponseStatus.class).getBody());
        } catch (Exception e) {
            // Any failure, HTTP errors included, yields empty; only the message is logged, not the
            // stack trace.
            log.error("Start delete all subjects failed : commInfo={}:{}, message={}", config.getIp(), config.getPort1(), e.getMessage());
            return Optional.empty();
        }
    }

    public Optional<HikvisionUserInfoDetailDeleteProcess.UserInfoDetailDeleteProcess> checkDeleteAllSubjectsProcess(ConfigRequestDTO config) {
        final String baseUrl = config.getUrl(AlarmStreamCallback.isSecure());
        try {
            final var restTemplate = restTemplateDigestCreator.digestWithDisableRootWrap(config.getLogin(), config.getPassword(), baseUrl);
            // Empty when the request fails, when the body is null, or when the body lacks
            // UserInfoDetailDeleteProcess, because map turns a null inner value into empty.
            return Optional.ofNullable(restTemplate.getForObject(baseUrl + applicationProperties.getHikvision().getEndpoint().getCheckDeleteAllSubjectsProcess(),
                HikvisionUserInfoDetailDeleteProcess.class)).map(HikvisionUserInfoDetailDeleteProcess::getUserInfoDetailDeleteProcess);
        } catch (Exception e) {
            log.error("Check delete all subjects failed : commInfo={}:{}, message={}", config.getIp(), config.getPort1(), e.getMessage());
            return Optional.empty();
        }
    }
}
