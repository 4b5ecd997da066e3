/*
 * Under the "mock" profile, this class replaces the subject client bean through @Primary. Each
 * operation sleeps 10 to 299 ms to imitate device latency and then builds a successful response
 * locally. It wraps that response in ResponseEntity.ok and runs it through the same status checks
 * and FacialIntegrationException path as real response handling. The exception path is reached
 * when something fails before the response entity is built, such as an interrupted sleep.
 * getSubjectById returns one synthetic user whose employee number comes from the cleaned-up id.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client.mock;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.exception.FacialIntegrationException;
import br.com.britetia.integration.facial.hikvision.module.service.client.SubjectServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.GetSubjectListHikvisionResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionSaveSubjectRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveSubjectRequestDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Primary
@Profile("mock")
public class SubjectServiceClientMock extends SubjectServiceClient{

    private static final Logger log = LoggerFactory.getLogger(SubjectServiceClientMock.class);

    /**
     * This is an extra fixed delay in milliseconds. Only getSubjectById applies it, on top of that
     * method's random sleep.
     */
    private long requestWait = 100L;

    /**
     * The three dependencies, including the qualified ObjectMapper, are only handed to the parent
     * constructor.
     */
    public SubjectServiceClientMock(
        RestTemplateDigestCreator restTemplateDigestCreator,
        ApplicationProperties applicationProperties,
        @Qualifier("withRootDisabled") ObjectMapper objectMapper
    ) {
        super(restTemplateDigestCreator, applicationProperties, objectMapper);
    }

    /**
     * subjectId must not be null, because replace is called on it directly. For example,
     * "123@host" becomes "123AThost" and then "123". An id that starts with "@" leaves an empty
     * string as the employee number.
     */
    @Override
    public Optional<GetSubjectListHikvisionResponseDTO> getSubjectById(String subjectId, ConfigRequestDTO config, int attempt) {
        // This 100 ms pause plus the random sleep below puts one lookup at roughly 110 to 399 ms.
        // If the thread was interrupted here, waitSome restores the flag, so the next sleep throws
        // at once.
        waitSome(this.requestWait);
        //corrigir o id para não ter @
        subjectId = subjectId.replace("@", "AT");
        //mantém apenas a parte do id antes do primeiro "AT".
        subjectId = subjectId.split("AT")[0];

        ResponseEntity<GetSubjectListHikvisionResponseDTO> responseEntity = null;
        try {
            log.debug("Request get subject by id : {}", subjectId);
            // RandomUtils.nextInt excludes its upper bound, so the pause is 10 to 299 ms. An
            // InterruptedException here lands in the catch with responseEntity still null, so the
            // method ends in the exception below.
            Thread.sleep(RandomUtils.nextInt(10, 300));

            // The response holds exactly one user with one right plan, for door 1 and plan
            // template "1".
            List<HikvisionSaveSubjectRequestDTO> users = new ArrayList<>();
            List<HikvisionSaveSubjectRequestDTO.RightPlan> rightPlans = new ArrayList<>();

            rightPlans.add(HikvisionSaveSubjectRequestDTO.RightPlan.builder()
                .doorNo(1)
                .planTemplateNo("1")
                .build());

            // Only employeeNo depends on the input. Name, validity window, door right and "face"
            // verify mode are fixed values.
            users.add(HikvisionSaveSubjectRequestDTO.builder()
                .employeeNo(subjectId)
                .name("name")
                .userType("normal")
                .closeDelayEnabled(false)
                .valid(HikvisionSaveSubjectRequestDTO.Valid.builder()
                .enable(true)
                .beginTime("2020-06-26T10:38:13")
                .endTime("2030-06-26T10:38:13")
                .timeType("local")
                .build())
                .belongGroup("")
                .password("")
                .doorRight("1")
                .rightPlan(rightPlans)
                .maxOpenDoorTime(0)
                .openDoorTime(0)
                .roomNumber(0)
                .floorNumber(0)
                .localUIRight(false)
                .userVerifyMode("face").build());

            // numOfMatches and totalMatches are both 1, to match the single-element users list.
            GetSubjectListHikvisionResponseDTO responseDTO = GetSubjectListHikvisionResponseDTO.builder()
                .searchID("0")
                .responseStatusStrg("OK")
                .numOfMatches(1)
                .totalMatches(1)
                .users(users)
                .build();

            // Wrapping the body in an OK entity keeps the same body extraction and status check a
            // real HTTP exchange would go through.
            responseEntity = ResponseEntity.ok(responseDTO);

            GetSubjectListHikvisionResponseDTO getSubjectResponseDTO = responseEntity.getBody();
            log.info("get subject request response : {}", getSubjectResponseDTO);
            return Optional.ofNullable(getSubjectResponseDTO);
        } catch (Exception e) {
            log.error("get subject request failed", e);
            // If the failure happened after the OK entity was built, the lookup counts as empty
            // instead of an error.
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
                return Optional.empty();
            }
        }

        log.warn("Get subject by id response problem : statusCode={}, ip={}, port={}, subjectId={}",
            responseEntity != null ? responseEntity.getStatusCode() : -1,
            config,
            subjectId
        );
        // This is reached only when no OK entity exists. It carries GET_SUBJECT_BY_ID_ERROR so
        // callers can tell which operation failed.
        throw new FacialIntegrationException(
            "Http status not ok",
            "SubjectServiceClient",
            Constants.GET_SUBJECT_BY_ID_ERROR);
    }

    /**
     * The photo content and keyAccessId are never inspected. The result is an OK status with null
     * sub-status, error code and message.
     */
    @Override
    public Optional<HikvisionResponseStatus> savePhoto(String keyAccessId, String photo, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        try {
            Thread.sleep(RandomUtils.nextInt(10, 300));
            HikvisionResponseStatus okStatus = HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode(null)
                .errorCode(null)
                .errorMsg(null)
                .build();

            HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(6)
                .statusString("Invalid Content")
                .subStatusCode("pupilDistanceTooSmall")
                .errorCode(1610637371L)
                .errorMsg("PicFeaturePoints")
                .build();
            responseEntity = ResponseEntity.ok(okStatus);

            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Save photo request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            log.error("Save photo request failed: {}", e.getMessage());
        }

        if (hikvisionResponseStatus == null &&
            (responseEntity == null || responseEntity.getStatusCode() != HttpStatus.OK)
        ) {
            log.warn("Save photo response problem : statusCode={}, ip={}, port={}, image={}",
                responseEntity != null ? responseEntity.getStatusCode() : -1,
                config,
                photo
            );
            throw new FacialIntegrationException(
                "Http status not ok",
                "SubjectServiceClient",
                Constants.SAVE_PHOTO_ERROR);
        }

        return Optional.ofNullable(hikvisionResponseStatus);
    }

    /**
     * This follows the same pattern as savePhoto. subjectId is used only in the warning log, and
     * the returned OK status is the same for any id.
     */
    @Override
    public Optional<HikvisionResponseStatus> deleteSubjectLibrary(String subjectId, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        try {
            Thread.sleep(RandomUtils.nextInt(10, 300));
            responseEntity = ResponseEntity.ok(HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode(null)
                .errorCode(null)
                .errorMsg(null)
                .build());

            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Delete subject photo request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            log.error("Delete subject library request failed", e);
        }

        // It throws DELETE_SUBJECT_LIBRARY_ERROR only when the failure came before the entity was
        // assigned, leaving both the body and the entity missing.
        if (hikvisionResponseStatus == null &&
            (responseEntity == null || responseEntity.getStatusCode() != HttpStatus.OK)
        ) {
            log.warn("Delete subject library response problem : statusCode={}, subjectId={}, ip={}, port={}",
                responseEntity != null ? responseEntity.getStatusCode() : -1,
                subjectId,
                config
            );
            throw new FacialIntegrationException(
                "Http status not ok",
                "SubjectServiceClient",
                Constants.DELETE_SUBJECT_LIBRARY_ERROR);
        }

        return Optional.ofNullable(hikvisionResponseStatus);
    }

    /**
     * The request DTO is not read except for the warning log. Any input gets the fixed OK status.
     */
    @Override
    public Optional<HikvisionResponseStatus> saveSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        try {
            Thread.sleep(RandomUtils.nextInt(10, 300));
            responseEntity = ResponseEntity.ok(HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode(null)
                .errorCode(null)
                .errorMsg(null)
                .build());

            hikvisionResponseStatus = responseEntity.getBody();
            log.info("save subject request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            log.error("save subject request failed", e);
        }


        // Unlike the sibling methods, this one decides on the HTTP status alone. An OK entity
        // returns even if its body were null, and any missing entity leads to SAVE_SUBJECT_ERROR.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
            return Optional.ofNullable(hikvisionResponseStatus);
        }

        log.warn("Save subject response problem : statusCode={}, ip={}, port={}, dto={}",
            responseEntity != null ? responseEntity.getStatusCode() : -1,
            config,
            saveSubjectRequestDTO
        );
        throw new FacialIntegrationException(
            "Http status not ok",
            "SubjectServiceClient",
            Constants.SAVE_SUBJECT_ERROR);
    }

    /**
     * This is the same flow as savePhoto. The DTO appears only in the warning log, and success
     * returns the fixed OK status.
     */
    @Override
    public Optional<HikvisionResponseStatus> updateSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        try {
            Thread.sleep(RandomUtils.nextInt(10, 300));
            responseEntity = ResponseEntity.ok(HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode(null)
                .errorCode(null)
                .errorMsg(null)
                .build());

            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("update subject request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            log.error("update subject request failed", e);
        }


        // It throws UPDATE_SUBJECT_ERROR only when neither a body nor an OK entity was obtained.
        if (hikvisionResponseStatus == null &&
            (responseEntity == null || responseEntity.getStatusCode() != HttpStatus.OK)
        ) {
            log.warn("Update subject response problem : statusCode={}, ip={}, port={}, subjectId={}, dto={}",
                responseEntity != null ? responseEntity.getStatusCode() : -1,
                config,
                saveSubjectRequestDTO
            );
            throw new FacialIntegrationException(
                "Http status not ok",
                "SubjectServiceClient",
                Constants.UPDATE_SUBJECT_ERROR);
        }

        return Optional.ofNullable(hikvisionResponseStatus);
    }

    @Override
    public Optional<HikvisionResponseStatus> deleteSubject(String subjectId, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        // When set, this flag suppresses the exception below, so the deletion is reported as done
        // even though the request failed.
        Boolean ignore  =false;
        try {
            Thread.sleep(RandomUtils.nextInt(10, 300));
            responseEntity = ResponseEntity.ok(HikvisionResponseStatus.builder()
                .requestURL("requestURL")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode(null)
                .errorCode(null)
                .errorMsg(null)
                .build());

            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Delete subject request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            log.error("Delete subject request failed", e);
            // A failure whose message contains this text is treated as success. The status becomes
            // a placeholder labelled "not_error" with Constants.OK and error code 0, so callers
            // see an OK result.
            if(e.getMessage().contains("Error while extracting response")){
                ignore = true;
                if(hikvisionResponseStatus == null) {
                    hikvisionResponseStatus = new HikvisionResponseStatus("not_error", Constants.OK, "not_error", "not_error", 0L, "", new ArrayList<>());
                }
            }
        }

        // All three conditions must hold. An ignored failure, a present status or an OK entity
        // each leads to a normal return instead of DELETE_SUBJECT_ERROR.
        if (!ignore && hikvisionResponseStatus == null &&
            (responseEntity == null || responseEntity.getStatusCode() != HttpStatus.OK)
        ) {
            log.warn("Delete subject response problem : statusCode={}, subjectId={}, ip={}, port={}",
                responseEntity != null ? responseEntity.getStatusCode() : -1,
                subjectId,
                config
            );
            throw new FacialIntegrationException(
                "Http status not ok",
                "SubjectServiceClient",
                Constants.DELETE_SUBJECT_ERROR);
        }

        return Optional.ofNullable(hikvisionResponseStatus);
    }

    /**
     * Blocks for the given number of milliseconds. A null time throws NullPointerException on
     * unboxing. On interrupt, it prints the trace and sets the interrupt flag again, so later
     * sleeps on this thread throw immediately.
     */
    private void waitSome(Long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
