/*
 * Under the "mock" profile, this class takes over the device-erase client bean through @Primary.
 * It fakes a bulk deletion of every subject on a device. Starting the deletion returns an OK
 * status without contacting the device. Checking progress then reports the job as already
 * finished. Both calls log the whole config at warn level.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client.mock;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.service.client.EraseDeviceServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserInfoDetailDeleteProcess;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Primary
@Profile("mock")
public class EraseDeviceServiceClientMock extends EraseDeviceServiceClient{

    private static final Logger log = LoggerFactory.getLogger(EraseDeviceServiceClientMock.class);

    /**
     * The constructor arguments are passed to the parent unchanged. The overrides below never use
     * them.
     */
    public EraseDeviceServiceClientMock(
        RestTemplateDigestCreator restTemplateDigestCreator,
        ApplicationProperties applicationProperties
    ) {
        super(restTemplateDigestCreator, applicationProperties);
    }

    /**
     * Builds the status through the builder, with Constants.OK and error code 0. The fields the
     * builder does not set are left at whatever defaults the builder gives them.
     */
    @Override
    public Optional<HikvisionResponseStatus> startDeleteAllSubjects(ConfigRequestDTO config) {
        log.warn("Mock start delete all facial Hikvision subjects accepted : config={}", config);
        return Optional.of(HikvisionResponseStatus.builder()
            .requestURL("mock-start-delete-all-subjects")
            .statusCode(Constants.OK)
            .statusString("OK")
            .subStatusCode("OK")
            .errorCode(0L)
            .errorMsg("mock erase all users ok")
            .build());
    }

    /**
     * Each call reports status "success" at 100 percent. A progress check never sees an
     * in-progress or failed state, however soon it follows the start call.
     */
    @Override
    public Optional<HikvisionUserInfoDetailDeleteProcess.UserInfoDetailDeleteProcess> checkDeleteAllSubjectsProcess(
        ConfigRequestDTO config) {
        log.warn("Mock check delete all facial Hikvision subjects accepted : config={}", config);
        HikvisionUserInfoDetailDeleteProcess.UserInfoDetailDeleteProcess userInfoDetailDeleteProcess =
            HikvisionUserInfoDetailDeleteProcess.UserInfoDetailDeleteProcess.builder()
                .status("success")
                .percent(100)
                .build();
        return Optional.of(userInfoDetailDeleteProcess);
    }

}
