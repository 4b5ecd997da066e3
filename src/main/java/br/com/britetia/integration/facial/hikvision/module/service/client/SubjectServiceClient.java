/*
 * Talks to a face-recognition device over HTTP: it creates, updates, fetches and deletes subjects,
 * uploads or removes a subject's face photo, captures a photo from the device and tests whether a
 * photo is accepted by a trial upload. Each request targets the config's base URL plus an endpoint
 * path from application properties, through a digest-auth RestTemplate obtained per call from the
 * template creator. Short public overloads start an attempt counter at zero, and recursive
 * overloads may retry until it reaches Constants.MAX_ATTEMPTS. Parsed error bodies are classified
 * by an error policy into redirect, no-op, abort or retry paths, and unrecoverable failures in the
 * request methods raise FacialIntegrationException with an operation-specific code.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.exception.FacialIntegrationException;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.GetSubjectListHikvisionResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionCheckResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionDeleteSubjectPhotoRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionDeleteSubjectRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionGetSubjectRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionSaveSubjectPhotoRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionSaveSubjectRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PADPhotoDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveSubjectRequestDTO;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service bean shared by all callers. Its fields hold only the injected collaborators and
 * the retry pause; per-request data such as the attempt count travels through method arguments.
 */
@Service
public class SubjectServiceClient {

    private static final Logger log = LoggerFactory.getLogger(SubjectServiceClient.class);

    private final RestTemplateDigestCreator restTemplateDigestCreator;

    private final ApplicationProperties applicationProperties;

    private final ObjectMapper objectMapper;

    /**
     * Base pause in milliseconds for retries. The wait grows linearly with the attempt number, so
     * attempts 0, 1 and 2 wait 50, 100 and 150 ms.
     */
    private long retryWait = 50L;

    private static final float JPEG_QUALITY = 0.75f;

    /**
     * The qualifier picks the ObjectMapper bean named withRootDisabled. In this class it is used
     * only to read HTTP error bodies into the status envelope.
     */
    public SubjectServiceClient(RestTemplateDigestCreator restTemplateDigestCreator,
                                ApplicationProperties applicationProperties,
                                @Qualifier(value = "withRootDisabled") ObjectMapper objectMapper) {
        this.restTemplateDigestCreator = restTemplateDigestCreator;
        this.applicationProperties = applicationProperties;
        this.objectMapper = objectMapper;
    }

    /**
     * Checks the first two bytes for the JPEG start-of-image marker. Any failure, such as a null
     * array or one shorter than two bytes, is caught and yields false, so savePhoto treats such
     * data as not JPEG and sends it to the converter.
     */
    public Boolean isJPEG(byte[] image) {
        try {
            // JPEG data starts with the bytes 0xFF 0xD8 (signed: -1, -40)
            int firstByte = image[0];
            int secondByte = image[1];
            log.debug("magic numbers {} {}", firstByte, secondByte);
            // Array elements are signed bytes widened to int with sign extension: 0xFF becomes -1,
            // which is 0xFFFFFFFF, and 0xD8 becomes -40, which is 0xFFFFFFD8. A comparison against
            // plain 0xFF and 0xD8 would never match.
            if (firstByte == 0xFFFFFFFF && secondByte == 0xFFFFFFD8) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the retry counter at zero.
     */
    public Optional<GetSubjectListHikvisionResponseDTO> getSubjectById(String subjectId, ConfigRequestDTO config) {
        return this.getSubjectById(subjectId, config, 0);
    }

    /**
     * Posts a lookup for the trimmed id through the root wrap/unwrap template and returns the
     * body, or empty when the body is null. Transport errors and 4xx responses are retried while
     * attempt is below Constants.MAX_ATTEMPTS, so at most MAX_ATTEMPTS + 1 requests are made.
     * After that, or on any other exception, no response was stored and FacialIntegrationException
     * with GET_SUBJECT_BY_ID_ERROR is thrown.
     */
    public Optional<GetSubjectListHikvisionResponseDTO> getSubjectById(String subjectId, ConfigRequestDTO config, int attempt) {
        // The id is cut at its first @ by turning @ into AT and keeping the text before the first
        // AT: "ana@site" becomes "anaATsite" and then "ana". A literal AT already in the id is a
        // cut point too, so "DATA7" becomes "D". The other request methods trim ids the same way.
        subjectId = subjectId.replace("@", "AT");
        subjectId = subjectId.split("AT")[0];

        ResponseEntity<GetSubjectListHikvisionResponseDTO> responseEntity = null;
        HikvisionGetSubjectRequestDTO dto = new HikvisionGetSubjectRequestDTO(subjectId);
        HttpEntity<HikvisionGetSubjectRequestDTO> httpEntity = new HttpEntity<>(dto);
        try {
            log.debug("Request get subject by id : {}", subjectId);
            // The base URL comes from the config, chosen with the flag from
            // AlarmStreamCallback.isSecure(), and the endpoint path from application properties.
            // The same base URL is passed to the template creator.
            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getGetSubjectById();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithRootWrapUnwrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            responseEntity = restTemplate.postForEntity(url, httpEntity, GetSubjectListHikvisionResponseDTO.class);

            GetSubjectListHikvisionResponseDTO getSubjectResponseDTO = responseEntity.getBody();
            log.info("get subject request response : {}", getSubjectResponseDTO);
            return Optional.ofNullable(getSubjectResponseDTO);
        } catch (ResourceAccessException | HttpClientErrorException e) {
            // A 401 is retried immediately with no pause, but it still uses up an attempt. Other
            // failures wait retryWait × (attempt + 1) ms first, so the second try waits 50 ms and
            // the third 100 ms.
            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", subjectId);
                    attempt++;
                    return getSubjectById(subjectId, config, attempt);
                }
                waitSome(retryWait * (attempt + 1));
                log.warn("retrying : subjectId={}", subjectId);
                attempt++;
                return getSubjectById(subjectId, config, attempt);
            }

            log.error("get subject failed: subjectId={}, message={}", subjectId, e.getMessage());

        } catch (Exception e) {
            log.error("get subject request failed: subjectId={}, message={}", subjectId, e.getMessage(), e);
        }
        // Reached only after an exception that did not lead to a retry. An OK response stored
        // before a later step failed gives an empty result; otherwise the method throws.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
            return Optional.empty();
        } else {
            log.warn("Get subject by id response problem : subjectId={}, statusCode={}, ip={}, port={}, subjectId={}",
                subjectId, responseEntity != null ? responseEntity.getStatusCode() : -1, config, subjectId);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.GET_SUBJECT_BY_ID_ERROR);
        }
    }

    /**
     * Tests whether the device accepts a photo by registering a placeholder subject named
     * Constants.PHOTO_TEST_SUBJECT, uploading the image to it, and removing that subject's photos
     * when the upload reports status code 1. Each returned result carries the original image. Any
     * exception on the way becomes a badPhoto status with code 6, sub-status checkingPhotoProblem
     * and error code -300 instead of propagating.
     */
    public Optional<HikvisionCheckResponseStatus> checkPhotoQuality(String keyAccessId, String image, ConfigRequestDTO config) {
        try {
            SaveSubjectRequestDTO requestDTO = new SaveSubjectRequestDTO();
            // Department doubles as the subject id in saveSubject, which trims it and uses it as
            // the record key.
            requestDTO.setDepartment(Constants.PHOTO_TEST_SUBJECT);
            requestDTO.setName(Constants.PHOTO_TEST_SUBJECT);
            // save
            saveSubject(requestDTO, config);
            // save photo
            Optional<HikvisionResponseStatus> saveResult = savePhoto(Constants.PHOTO_TEST_SUBJECT, image, config, Constants.MAX_ATTEMPTS);
            // savePhoto is called with attempt already at Constants.MAX_ATTEMPTS, so sendPhoto
            // makes one request: no retries, no redirect to photo deletion and no policy
            // classification. A device error body is read straight into the returned status.
            if (saveResult.isPresent() && saveResult.get().getStatusCode() == 1) {
                // On success the trial photo is removed from the test subject; this method does
                // not delete the subject record itself.
                deleteSubjectLibrary(Constants.PHOTO_TEST_SUBJECT, config);
                var responseStatus = new HikvisionCheckResponseStatus(image, new HikvisionResponseStatus("check ok", Constants.OK, "check_ok", "check_ok", 0L, "check_ok", new ArrayList<>()));
                return Optional.of(responseStatus);
            } else {
                // Any other outcome copies the device's status code, sub-status and error code
                // into a badPhoto result, so callers see why the photo was refused.
                HikvisionResponseStatus savedStatus = saveResult.get();
                var responseStatus = new HikvisionCheckResponseStatus(image, new HikvisionResponseStatus("", savedStatus.getStatusCode(), "badPhoto", savedStatus.getSubStatusCode(), savedStatus.getErrorCode(), "photo error", new ArrayList<>()));
                return Optional.of(responseStatus);
            }
        } catch (Exception e) {
            log.error("bad {}", e.getMessage(), e);
            var responseStatus = new HikvisionCheckResponseStatus(image, new HikvisionResponseStatus("", 6, "badPhoto", "checkingPhotoProblem", -300L, "photo error", new ArrayList<>()));
            return Optional.of(responseStatus);
        }
    }

    /**
     * Builder-made payload with a subject type and a list of photo ids. Lombok generates accessors
     * such as getSubject_type, so bean-based JSON mapping would use the underscored property
     * names.
     */
    @Getter
    @Setter
    @Builder
    public static class UpdateSubjectDTO {

        private Integer subject_type;

        private List<Integer> photo_ids;
    }

    /**
     * Builder-made holder for a single photo string.
     */
    @Getter
    @Setter
    @Builder
    public static class CheckDTO {

        private String photo;
    }

    /**
     * Appends the current local time to the prefix at second precision in the pattern
     * year-month-day-hour-minute-second, so two uploads within the same second get the same name.
     * A new SimpleDateFormat is built per call, which matters because that class is not
     * thread-safe.
     */
    private String getFileName(String prefix) {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String strDate = dateFormat.format(date);
        return prefix + strDate;
    }

    /**
     * Starts the retry counter at zero.
     */
    public Optional<HikvisionResponseStatus> savePhoto(String keyAccessId, String photo, ConfigRequestDTO config) {
        return this.savePhoto(keyAccessId, photo, config, 0);
    }

    /**
     * Decodes the Base64 photo, converts it to JPEG when it lacks the JPEG marker, sends it
     * through sendPhoto, and logs size and timing. Invalid Base64 makes the decoder throw
     * IllegalArgumentException, which is not caught here and reaches the caller.
     */
    public Optional<HikvisionResponseStatus> savePhoto(String keyAccessId, String photo, ConfigRequestDTO config, int attempt) {
        keyAccessId = keyAccessId.replace("@", "AT");
        keyAccessId = keyAccessId.split("AT")[0];

        // System.nanoTime is monotonic, so the differences are real durations. Dividing by
        // 1_000_000 truncates to whole milliseconds, so 2,999,999 ns is logged as 2.
        final long tStart = System.nanoTime();
        byte[] data = Base64.getDecoder().decode(photo);
        // Size before conversion, logged next to the size actually sent.
        final int rawBytes = data.length;
        final long tAfterDecode = System.nanoTime();

        boolean converted = false;
        // Any non-JPEG input goes to the converter, not only PNG. If conversion fails the original
        // bytes are sent unchanged, while converted is still logged as true.
        if (!this.isJPEG(data)) {
            data = this.convertPNGToJPEG(data);
            converted = true;
        }
        final long tAfterConvert = System.nanoTime();

        final Optional<HikvisionResponseStatus> result = this.sendPhoto(keyAccessId, data, config, attempt);
        final long tEnd = System.nanoTime();

        log.info("savePhoto timing : subjectId={}, converted={}, rawBytes={}, jpegBytes={}, decodeMs={}, convertMs={}, sendMs={}, totalMs={}",
            keyAccessId,
            converted,
            rawBytes,
            data.length,
            (tAfterDecode - tStart) / 1_000_000L,
            (tAfterConvert - tAfterDecode) / 1_000_000L,
            (tEnd - tAfterConvert) / 1_000_000L,
            (tEnd - tStart) / 1_000_000L);

        return result;
    }

    /**
     * Uploads the JPEG as a multipart form with a JSON FaceDataRecord part naming the subject and
     * a FaceImage part holding the bytes, through the template with root wrapping disabled. Error
     * handling runs in this order: an extraction-failure message counts as success; while attempts
     * remain, a parseable non-401 client error is classified; then generic retries happen; finally
     * the error body becomes the result, or FacialIntegrationException with SAVE_PHOTO_ERROR is
     * thrown.
     */
    private Optional<HikvisionResponseStatus> sendPhoto(String keyAccessId, byte[] data, ConfigRequestDTO config, int attempt) {
        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        HttpHeaders headers = new HttpHeaders();
        // The outer content type is multipart; RestTemplate's form converter adds the boundary
        // parameter when it writes the map.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setContentDisposition(ContentDisposition.parse("form-data;name=\"FaceDataRecord\""));

        try {
            HttpHeaders requestHeadersJSON = new HttpHeaders();
            requestHeadersJSON.setContentType(MediaType.APPLICATION_JSON);
            HikvisionSaveSubjectPhotoRequestDTO dto = new HikvisionSaveSubjectPhotoRequestDTO(keyAccessId);
            HttpEntity<HikvisionSaveSubjectPhotoRequestDTO> requestEntityJSON = new HttpEntity<>(dto, requestHeadersJSON);
            // set replaces any earlier value, so each part name carries exactly one entity.
            map.set("FaceDataRecord", requestEntityJSON);

            HttpHeaders requestHeadersAttachment = new HttpHeaders();
            requestHeadersAttachment.setContentType(MediaType.IMAGE_JPEG);
            // Supplies a file name, which the form converter writes into the part's
            // Content-Disposition header; a plain ByteArrayResource has none.
            ByteArrayResource fileAsResource = new ByteArrayResource(data) {
                @Override
                public String getFilename() {
                    // Computed when the part is written, so the timestamp reflects send time.
                    return getFileName("image");
                }
            };

            HttpEntity<ByteArrayResource> attachmentPart = new HttpEntity<>(fileAsResource, requestHeadersAttachment);
            map.set("FaceImage", attachmentPart);

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);

            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getSaveSubjectPhoto();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithDisableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));

            final long tHttp = System.nanoTime();
            // exchange throws on 4xx and transport errors before responseEntity is assigned, so in
            // the handlers below it is still null and the retry branch is open.
            responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, HikvisionResponseStatus.class);
            final long httpMs = (System.nanoTime() - tHttp) / 1_000_000L;

            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Save photo request Code Return: subjectId={}, attempt={}, httpMs={}, jpegBytes={}, statusCode={}",
                keyAccessId, attempt, httpMs, data.length, responseEntity.getStatusCode());

        } catch (ResourceAccessException | HttpClientErrorException e) {
            // A failure whose message contains the converter's extraction-error text is reported
            // as success with Constants.OK, so a response body that can't be mapped does not fail
            // the upload.
            if (e.getMessage().contains("Error while extracting response for type")) {
                return Optional.of(new HikvisionResponseStatus("SaveSubjectPhoto", Constants.OK, "OK", "OK", 0L, "Error while extracting response for type", new ArrayList<>()));
            }

            // Classification applies only while attempts remain and only to non-401 client errors
            // whose body parses as the status envelope. A 401 or an unparseable body falls through
            // to the generic retry.
            if (attempt < Constants.MAX_ATTEMPTS && e instanceof HttpClientErrorException httpError
                && !HttpStatus.UNAUTHORIZED.equals(httpError.getStatusCode())) {

                HikvisionResponseStatus parsed = parseDeviceError(httpError);

                if (parsed != null) {
                    HikvisionErrorPolicy.Decision decision = HikvisionErrorPolicy.classify(parsed.getStatusCode(), parsed.getSubStatusCode());

                    // REDIRECT removes the subject's existing photos and resends the same bytes
                    // with attempt + 1. deleteSubjectLibrary starts from the current attempt, so
                    // on later attempts it has fewer retries of its own.
                    if (decision == HikvisionErrorPolicy.Decision.REDIRECT) {
                        log.debug("save photo: photo ja existe, redirecionando para deleteSubjectLibrary : subjectId={}, parsed={}", keyAccessId, parsed);
                        deleteSubjectLibrary(keyAccessId, config, attempt);
                        attempt++;
                        return sendPhoto(keyAccessId, data, config, attempt);
                    } else if (decision == HikvisionErrorPolicy.Decision.ABORT || decision == HikvisionErrorPolicy.Decision.CAPACITY) {
                        log.warn("save photo abortado por erro do device ({}): subjectId={}, parsed={}", decision, keyAccessId, parsed);
                        return Optional.of(parsed);
                    }
                }
            }

            // Generic retry: a 401 resends at once; other errors pause, remove the subject's
            // photos, pause again and resend.
            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", keyAccessId);
                    attempt++;
                    return sendPhoto(keyAccessId, data, config, attempt);
                }
                // Together with the two waitSome calls this gives three pauses of retryWait ×
                // (attempt + 1): 150 ms in total on attempt 0 and 300 ms on attempt 1.
                try {
                    Thread.sleep(retryWait * (attempt + 1));
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (e instanceof HttpClientErrorException) {
                    log.warn("retrying : subjectId={}, body={}", keyAccessId, ((HttpClientErrorException) e).getResponseBodyAsString());
                }
                waitSome(retryWait * (attempt + 1));
                // If this delete fails without a usable response it throws
                // FacialIntegrationException, which leaves sendPhoto, because an exception thrown
                // inside a catch handler is not caught by the sibling catch (Exception).
                deleteSubjectLibrary(keyAccessId, config, attempt);
                waitSome(retryWait * (attempt + 1));
                attempt++;
                return sendPhoto(keyAccessId, data, config, attempt);
            }
            // Retries are used up, so the device error body is turned into the result.
            log.error("save photo failed: subjectId={}, message={}", keyAccessId, e.getMessage());
            try {
                if (e instanceof HttpClientErrorException) {
                    String error = ((HttpClientErrorException) e).getResponseBodyAsString();
                    log.error("error done retrying : subjectId={}, error={}", keyAccessId, error);
                    // an XML error body from the device is reported as a bad photo
                    if (error.contains("xml") && error.contains("version") && error.contains("encoding") && error.contains("UTF")) {
                        hikvisionResponseStatus = new HikvisionResponseStatus("", 6, "badPhoto", "xmlPhotoProblem", -300L, "photo error", new ArrayList<>());
                    } else {
                        // A JSON body is mapped to the status envelope. If mapping fails the
                        // status stays null and the method throws below.
                        hikvisionResponseStatus = objectMapper.readValue(error, HikvisionResponseStatus.class);
                    }
                }
            } catch (Exception e1) {
                log.error("deserialize save photo response failed: subjectId={}, message={}", keyAccessId, e.getMessage());
            }
        } catch (Exception e) {
            log.error("Save photo request failed: subjectId={}, message={}", keyAccessId, e.getMessage());
        }
        // A parsed status is returned even when the HTTP call failed, so callers must check its
        // status code instead of relying on an exception.
        if (hikvisionResponseStatus != null || (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)) {
            return Optional.ofNullable(hikvisionResponseStatus);
        } else {
            log.warn("Save photo response problem : subjectId={}, statusCode={}, ip={}, port={}",
                keyAccessId, responseEntity != null ? responseEntity.getStatusCode() : -1, config);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.SAVE_PHOTO_ERROR);
        }
    }

    /**
     * Re-encodes any image ImageIO can read into JPEG. Drawing onto a TYPE_INT_RGB canvas with a
     * white background flattens transparency, as the target has no alpha channel: a fully
     * transparent pixel comes out white. If the data can't be read, ImageIO.read returns null, the
     * next dereference throws, and the original bytes are returned unchanged.
     */
    private byte[] convertPNGToJPEG(byte[] data) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(data));
            BufferedImage newBufferedImage = new BufferedImage(originalImage.getWidth(),
                originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);

            Graphics2D graphics = newBufferedImage.createGraphics();
            try {
                graphics.drawImage(originalImage, 0, 0, Color.WHITE, null);
            } finally {
                // dispose sits in finally so the graphics context is released even when drawing
                // throws.
                graphics.dispose();
            }
            ImageIO.write(newBufferedImage, "jpg", outputStream);

            return outputStream.toByteArray();
        } catch (Exception e) {
            log.error("Cannot convert PNG to JPEG", e);
        }
        return data;
    }

    /**
     * Starts the retry counter at zero.
     */
    public Optional<HikvisionResponseStatus> deleteSubjectLibrary(String subjectId, ConfigRequestDTO config) {
        return this.deleteSubjectLibrary(subjectId, config, 0);
    }

    /**
     * Removes a subject's face photos by sending a PUT with the trimmed id through the template
     * with root wrapping disabled. Unlike sendPhoto, classification runs on every attempt:
     * NOOP_SUCCESS, which the log describes as record not found, returns a synthetic OK status,
     * and ABORT or CAPACITY return the parsed status. Once retries are used up the parsed error
     * body is returned if it maps to the envelope; otherwise FacialIntegrationException with
     * DELETE_SUBJECT_LIBRARY_ERROR is thrown.
     */
    public Optional<HikvisionResponseStatus> deleteSubjectLibrary(String subjectId, ConfigRequestDTO config, int attempt) {
        subjectId = subjectId.replace("@", "AT");
        subjectId = subjectId.split("AT")[0];

        HikvisionResponseStatus hikvisionResponseStatus = null;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HikvisionDeleteSubjectPhotoRequestDTO dto = new HikvisionDeleteSubjectPhotoRequestDTO(subjectId);
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        log.debug("will delete photos : subjectId={}", subjectId);
        try {
            HttpEntity<HikvisionDeleteSubjectPhotoRequestDTO> requestEntity = new HttpEntity<>(dto, headers);
            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getDeleteSubjectPhoto();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithDisableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            responseEntity = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, HikvisionResponseStatus.class);
            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Delete subject photo request Code Return: subjectId={}, statusCode={}", subjectId, responseEntity.getStatusCode());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (e.getMessage().contains("Error while extracting response for type")) {
                return Optional.of(new HikvisionResponseStatus("DeleteSubjectPhoto", Constants.OK, "OK", "OK", 0L, "Error while extracting response for type", new ArrayList<>()));
            }

            if (e instanceof HttpClientErrorException httpError
                && !HttpStatus.UNAUTHORIZED.equals(httpError.getStatusCode())) {

                HikvisionResponseStatus parsed = parseDeviceError(httpError);

                if (parsed != null) {
                    HikvisionErrorPolicy.Decision decision = HikvisionErrorPolicy.classify(parsed.getStatusCode(), parsed.getSubStatusCode());

                    if (decision == HikvisionErrorPolicy.Decision.NOOP_SUCCESS) {
                        log.debug("delete photo: registro nao encontrado, tratando como no-op : subjectId={}, parsed={}", subjectId, parsed);
                        return Optional.of(okNoop("DeleteSubjectPhoto"));
                    } else if (decision == HikvisionErrorPolicy.Decision.ABORT || decision == HikvisionErrorPolicy.Decision.CAPACITY) {
                        log.warn("delete photo abortado por erro do device ({}): subjectId={}, parsed={}", decision, subjectId, parsed);
                        return Optional.of(parsed);
                    }
                }
            }

            // A 401 is retried at once, other errors after retryWait × (attempt + 1) ms. Unlike
            // sendPhoto, nothing else is done between tries.
            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", subjectId);
                    attempt++;
                    return deleteSubjectLibrary(subjectId, config, attempt);
                }
                waitSome(retryWait * (attempt + 1));
                if (e instanceof HttpClientErrorException) {
                    log.warn("retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                }
                attempt++;
                return deleteSubjectLibrary(subjectId, config, attempt);
            }
            log.error("delete photo failed: subjectId={}, message={}", subjectId, e.getMessage());
            if (e instanceof HttpClientErrorException) {
                try {
                    // A body that can't be mapped leaves the status null, which leads to the
                    // exception below.
                    hikvisionResponseStatus = objectMapper.readValue(((HttpClientErrorException) e).getResponseBodyAsString(), HikvisionResponseStatus.class);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            log.error("Delete subject library request failed: subjectId={}, message={}", subjectId, e.getMessage());
        }
        if (hikvisionResponseStatus != null || (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)) {
            return Optional.ofNullable(hikvisionResponseStatus);
        } else {
            log.warn("Delete subject library response problem : subjectId={}, statusCode={}, ip={}, port={}",
                subjectId, responseEntity != null ? responseEntity.getStatusCode() : -1, config);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.DELETE_SUBJECT_LIBRARY_ERROR);
        }
    }

    /**
     * Starts the retry counter at zero.
     */
    public Optional<HikvisionResponseStatus> saveSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config) {
        return this.saveSubject(saveSubjectRequestDTO, config, 0);
    }

    /**
     * Creates a subject by posting the request through the template with root wrapping enabled.
     * The department field carries the subject id: it is trimmed at the first @ and written back
     * into the caller's DTO, so the caller sees the trimmed value afterwards, and retries reuse it
     * as already trimmed.
     */
    public Optional<HikvisionResponseStatus> saveSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config, int attempt) {
        String subjectId = saveSubjectRequestDTO.getDepartment().replace("@", "AT");
        subjectId = subjectId.split("AT")[0];
        saveSubjectRequestDTO.setDepartment(subjectId);

        HikvisionResponseStatus hikvisionResponseStatus = null;
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        HikvisionSaveSubjectRequestDTO hikvisionSaveSubjectRequestDTO = new HikvisionSaveSubjectRequestDTO(saveSubjectRequestDTO);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            HttpEntity<HikvisionSaveSubjectRequestDTO> entity = new HttpEntity<>(hikvisionSaveSubjectRequestDTO, headers);
            final String uri = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getSaveSubject();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            responseEntity = restTemplate.postForEntity(uri, entity, HikvisionResponseStatus.class);
            hikvisionResponseStatus = responseEntity.getBody();
            log.info("save subject request Code Return: subjectId={}, statusCode={}", subjectId, responseEntity.getStatusCode());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (e.getMessage().contains("Error while extracting response for type")) {
                return Optional.of(new HikvisionResponseStatus("SaveSubject", Constants.OK, "OK", "OK", 0L, "Error while extracting response for type", new ArrayList<>()));
            }

            if (e instanceof HttpClientErrorException httpError
                && !HttpStatus.UNAUTHORIZED.equals(httpError.getStatusCode())) {

                HikvisionResponseStatus parsed = parseDeviceError(httpError);

                if (parsed != null) {
                    HikvisionErrorPolicy.Decision decision = HikvisionErrorPolicy.classify(parsed.getStatusCode(), parsed.getSubStatusCode());

                    if (decision == HikvisionErrorPolicy.Decision.REDIRECT) {
                        log.debug("save subject: sujeito ja existe, redirecionando para update : subjectId={}, parsed={}", subjectId, parsed);
                        // REDIRECT, which the log describes as the subject already existing,
                        // switches to updateSubject and returns its result. The update starts from
                        // the current attempt, so retries used here count against it.
                        return updateSubject(saveSubjectRequestDTO, config, attempt);
                    } else if (decision == HikvisionErrorPolicy.Decision.ABORT || decision == HikvisionErrorPolicy.Decision.CAPACITY) {
                        log.warn("save subject abortado por erro do device ({}): subjectId={}, parsed={}", decision, subjectId, parsed);
                        return Optional.of(parsed);
                    }
                }
            }

            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", subjectId);
                    attempt++;
                    return saveSubject(saveSubjectRequestDTO, config, attempt);
                }
                waitSome(retryWait * (attempt + 1));
                if (e instanceof HttpClientErrorException) {
                    log.warn("retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                }
                attempt++;
                return saveSubject(saveSubjectRequestDTO, config, attempt);
            }
            log.error("save subject failed: subjectId={}, message={}", subjectId, e.getMessage());
            if (e instanceof HttpClientErrorException) {
                try {
                    log.warn("done retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                    hikvisionResponseStatus = objectMapper.readValue(((HttpClientErrorException) e).getResponseBodyAsString(), HikvisionResponseStatus.class);
                } catch (Exception e1) {
                    log.error("deserialize save subject response failed: subjectId={}, body={}, message={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("save subject request failed: subjectId={}, message={}", subjectId, e.getMessage());
        }
        // Only a stored OK response returns normally. After retries are used up the exception is
        // thrown even when the error body was parsed, unlike updateSubject and the delete methods,
        // which return that body.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
            return Optional.ofNullable(hikvisionResponseStatus);
        } else {
            log.warn("Save subject response problem : subjectId={}, statusCode={}, ip={}, port={}, dto={}",
                subjectId, responseEntity != null ? responseEntity.getStatusCode() : -1, config, saveSubjectRequestDTO);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.SAVE_SUBJECT_ERROR);
        }
    }

    public Optional<HikvisionResponseStatus> updateSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config) {
        return this.updateSubject(saveSubjectRequestDTO, config, 0);
    }

    /**
     * Updates a subject with a PUT of the same payload shape saveSubject uses, trimming and
     * writing back the department id the same way. From the classification only ABORT and CAPACITY
     * are acted on; other decisions fall through to the retries. Because this method never
     * redirects, the save-to-update redirect can't cycle. After retries, a parsed error body is
     * returned, otherwise FacialIntegrationException with UPDATE_SUBJECT_ERROR is thrown.
     */
    public Optional<HikvisionResponseStatus> updateSubject(SaveSubjectRequestDTO saveSubjectRequestDTO, ConfigRequestDTO config, int attempt) {
        String subjectId = saveSubjectRequestDTO.getDepartment().replace("@", "AT");
        subjectId = subjectId.split("AT")[0];
        saveSubjectRequestDTO.setDepartment(subjectId);

        HikvisionResponseStatus hikvisionResponseStatus = null;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HikvisionSaveSubjectRequestDTO hikvisionSaveSubjectRequestDTO = new HikvisionSaveSubjectRequestDTO(saveSubjectRequestDTO);
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        try {
            HttpEntity<HikvisionSaveSubjectRequestDTO> entity = new HttpEntity<>(hikvisionSaveSubjectRequestDTO, headers);
            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getUpdateSubject();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            responseEntity = restTemplate.exchange(url, HttpMethod.PUT, entity, HikvisionResponseStatus.class);
            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("update subject request Code Return: subjectId={}, statusCode={}", subjectId, responseEntity.getStatusCode());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (e.getMessage().contains("Error while extracting response for type")) {
                return Optional.of(new HikvisionResponseStatus("UpdateSubject", Constants.OK, "OK", "OK", 0L, "Error while extracting response for type", new ArrayList<>()));
            }

            if (e instanceof HttpClientErrorException httpError
                && !HttpStatus.UNAUTHORIZED.equals(httpError.getStatusCode())) {

                HikvisionResponseStatus parsed = parseDeviceError(httpError);

                if (parsed != null) {
                    HikvisionErrorPolicy.Decision decision = HikvisionErrorPolicy.classify(parsed.getStatusCode(), parsed.getSubStatusCode());

                    if (decision == HikvisionErrorPolicy.Decision.ABORT || decision == HikvisionErrorPolicy.Decision.CAPACITY) {
                        log.warn("update subject abortado por erro do device ({}): subjectId={}, parsed={}", decision, subjectId, parsed);
                        return Optional.of(parsed);
                    }
                }
            }

            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", subjectId);
                    attempt++;
                    return updateSubject(saveSubjectRequestDTO, config, attempt);
                }
                waitSome(retryWait * (attempt + 1));
                if (e instanceof HttpClientErrorException) {
                    log.warn("retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                }
                attempt++;
                return updateSubject(saveSubjectRequestDTO, config, attempt);
            }
            log.error("update subject failed: subjectId={}, message={}", subjectId, e.getMessage());
            if (e instanceof HttpClientErrorException) {
                try {
                    log.warn("done retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                    hikvisionResponseStatus = objectMapper.readValue(((HttpClientErrorException) e).getResponseBodyAsString(), HikvisionResponseStatus.class);
                } catch (Exception e1) {
                    log.error("deserialize update subject failed: subjectId={}, body={}, message={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("update subject request failed: subjectId={}, message={}", subjectId, e.getMessage());
        }
        if (hikvisionResponseStatus != null || (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)) {
            return Optional.ofNullable(hikvisionResponseStatus);
        } else {
            log.warn("Update subject response problem : subjectId={}, statusCode={}, ip={}, port={}, dto={}",
                subjectId, responseEntity != null ? responseEntity.getStatusCode() : -1, config, saveSubjectRequestDTO);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.UPDATE_SUBJECT_ERROR);
        }
    }

    /**
     * Starts the retry counter at zero.
     */
    public Optional<HikvisionResponseStatus> deleteSubject(String subjectId, ConfigRequestDTO config) {
        return this.deleteSubject(subjectId, config, 0);
    }

    /**
     * Deletes a subject record with a PUT through the template with root wrapping enabled.
     * Classification answers NOOP_SUCCESS with a synthetic OK and ABORT or CAPACITY with the
     * parsed status. The ignore flag marks failures caught by the general handler whose message
     * contains the extraction-error text; these return a not_error status with Constants.OK, so a
     * response body that can't be read does not fail the delete.
     */
    public Optional<HikvisionResponseStatus> deleteSubject(String subjectId, ConfigRequestDTO config, int attempt) {
        subjectId = subjectId.replace("@", "AT");
        subjectId = subjectId.split("AT")[0];

        HikvisionResponseStatus hikvisionResponseStatus = null;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HikvisionDeleteSubjectRequestDTO hikvisionDeleteSubjectRequestDTO = new HikvisionDeleteSubjectRequestDTO(subjectId);
        HttpEntity<HikvisionDeleteSubjectRequestDTO> entity = new HttpEntity<>(hikvisionDeleteSubjectRequestDTO);
        ResponseEntity<HikvisionResponseStatus> responseEntity = null;
        Boolean ignore = false;
        try {
            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getDeleteSubject();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            responseEntity = restTemplate.exchange(url, HttpMethod.PUT, entity, HikvisionResponseStatus.class);
            hikvisionResponseStatus = responseEntity.getBody();
            log.debug("Delete subject request Code Return: subjectId={}, statusCode={}", subjectId, responseEntity.getStatusCode());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (e.getMessage().contains("Error while extracting response for type")) {
                return Optional.of(new HikvisionResponseStatus("DeleteSubject", Constants.OK, "OK", "OK", 0L, "Error while extracting response for type", new ArrayList<>()));
            }

            if (e instanceof HttpClientErrorException httpError
                && !HttpStatus.UNAUTHORIZED.equals(httpError.getStatusCode())) {

                HikvisionResponseStatus parsed = parseDeviceError(httpError);

                if (parsed != null) {
                    HikvisionErrorPolicy.Decision decision = HikvisionErrorPolicy.classify(parsed.getStatusCode(), parsed.getSubStatusCode());

                    if (decision == HikvisionErrorPolicy.Decision.NOOP_SUCCESS) {
                        log.debug("delete subject: registro nao encontrado, tratando como no-op : subjectId={}, parsed={}", subjectId, parsed);
                        return Optional.of(okNoop("DeleteSubject"));
                    } else if (decision == HikvisionErrorPolicy.Decision.ABORT || decision == HikvisionErrorPolicy.Decision.CAPACITY) {
                        log.warn("delete subject abortado por erro do device ({}): subjectId={}, parsed={}", decision, subjectId, parsed);
                        return Optional.of(parsed);
                    }
                }
            }

            if (responseEntity == null && attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401 : subjectId={}", subjectId);
                    attempt++;
                    return deleteSubject(subjectId, config, attempt);
                }
                waitSome(retryWait * (attempt + 1));
                if (e instanceof HttpClientErrorException) {
                    log.warn("retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                }
                attempt++;
                return deleteSubject(subjectId, config, attempt);
            }
            log.error("delete subject failed: subjectId={}, message={}", subjectId, e.getMessage());
            if (e instanceof HttpClientErrorException) {
                try {
                    log.warn("done retrying : subjectId={}, body={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString());
                    hikvisionResponseStatus = objectMapper.readValue(((HttpClientErrorException) e).getResponseBodyAsString(), HikvisionResponseStatus.class);
                } catch (Exception e1) {
                    log.error("deserialize delete subject response failed: subjectId={}, body={}, message={}", subjectId, ((HttpClientErrorException) e).getResponseBodyAsString(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Delete subject request failed: subjectId={}, message={}", subjectId, e.getMessage());
            if (e.getMessage().contains("Error while extracting response")) {
                ignore = true;
                if (hikvisionResponseStatus == null) {
                    // A status already read from a response is kept; only when none exists is the
                    // not_error placeholder used.
                    hikvisionResponseStatus = new HikvisionResponseStatus("not_error", Constants.OK, "not_error", "not_error", 0L, "", new ArrayList<>());
                }
            }
        }
        if (ignore || hikvisionResponseStatus != null || (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)) {
            return Optional.ofNullable(hikvisionResponseStatus);
        } else {
            log.warn("Delete subject response problem : subjectId={}, statusCode={}, ip={}, port={}",
                subjectId, responseEntity != null ? responseEntity.getStatusCode() : -1, config);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.DELETE_SUBJECT_ERROR);
        }
    }

    /**
     * Public entry with the counter at zero; the retrying overload is private.
     */
    public Optional<PADPhotoDTO> takePhoto(ConfigRequestDTO config) {
        return this.takePhoto(config, 0);
    }

    /**
     * Asks the device to capture a face image by posting an XML capture request, then reads the
     * raw response bytes as multipart. Only a 401 is retried, at once, while attempt is below
     * Constants.MAX_ATTEMPTS; any other failure is logged and, as no response was stored, ends in
     * FacialIntegrationException. If the response arrived with OK but parsing failed, the parsed
     * value is still null and an empty Optional is returned.
     */
    private Optional<PADPhotoDTO> takePhoto(ConfigRequestDTO config, int attempt) {
        PADPhotoDTO processMultiPart = null;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        // Requests binary image data with infrared capture off; the XML is sent verbatim with an
        // application/xml content type.
        String requestBodyXml =
            "<CaptureFaceData version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">\r\n" +
                "    <CaptureFaceDataCond>\r\n" +
                "        <captureInfrared>false</captureInfrared>\r\n" +
                "        <dataType>binary</dataType>\r\n" +
                "    </CaptureFaceDataCond>\r\n" +
                "</CaptureFaceData>";
        HttpEntity<String> requestEntity = new HttpEntity<>(requestBodyXml, headers);
        ResponseEntity<byte[]> responseEntity = null;
        Boolean ignore = false;
        try {
            final String url = config.getUrl(AlarmStreamCallback.isSecure()) + applicationProperties.getHikvision().getEndpoint().getTakePhoto();
            final RestTemplate restTemplate = restTemplateDigestCreator.digestWithEnableRootWrap(config.getLogin(), config.getPassword(), config.getUrl(AlarmStreamCallback.isSecure()));
            // Reading the body as byte[] keeps the multipart payload intact for MIME parsing.
            responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, byte[].class);
            processMultiPart = processMultiPart(responseEntity);
            log.debug("Take Photo request Code Return: {}", responseEntity.getStatusCode());
        } catch (Exception e) {
            if (attempt < Constants.MAX_ATTEMPTS) {
                if (e instanceof HttpClientErrorException && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn("retrying 401");
                    attempt++;
                    return takePhoto(config, attempt);
                }
            }
            log.error("Take Photo request failed: {}", e.getMessage());
        }
        if (ignore || (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)) {
            return Optional.ofNullable(processMultiPart);
        } else {
            log.warn("Take Photo response problem : statusCode={}, ip={}, port={}", responseEntity != null ? responseEntity.getStatusCode() : -1, config);
            throw new FacialIntegrationException("Http status not ok", "SubjectServiceClient", Constants.DELETE_SUBJECT_ERROR);
        }
    }

    /**
     * Parses a multipart/form-data response with MimeMultipart, passing the full Content-Type
     * header so the boundary parameter is available. An application/xml part is kept as UTF-8 text
     * and an image/jpeg part as bytes with its file name; other parts are ignored, and when
     * several parts share a type the last one wins. A missing or non-multipart content type yields
     * one empty PhotoDTO and success false.
     */
    private PADPhotoDTO processMultiPart(ResponseEntity<byte[]> responseEntity) throws MessagingException, IOException {
        PhotoDTO photo = new PhotoDTO();
        String contentType = responseEntity.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);

        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            byte[] responseBody = responseEntity.getBody();
            ByteArrayDataSource dataSource = new ByteArrayDataSource(responseBody, contentType);
            MimeMultipart mimeMultipart = new MimeMultipart(dataSource);

            for (int i = 0; i < mimeMultipart.getCount(); i++) {
                BodyPart bodyPart = mimeMultipart.getBodyPart(i);
                String partContentType = bodyPart.getContentType();

                // Prefix matching lets parameters such as a charset follow the media type; the
                // match is case-sensitive.
                if (partContentType.startsWith("application/xml")) {
                    InputStream xmlStream = bodyPart.getInputStream();
                    String xmlContent = new String(toByteArray(xmlStream), StandardCharsets.UTF_8);
                    log.trace("--- XML Recebido ---");
                    log.trace(xmlContent);
                    photo.setXml(xmlContent);
                } else if (partContentType.startsWith("image/jpeg")) {
                    String fileName = bodyPart.getFileName();
                    try (InputStream imageStream = bodyPart.getInputStream();
                         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        // Copies in 4 KB chunks until read returns -1; try-with-resources closes
                        // the part stream and the buffer.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = imageStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        byte[] imageData = baos.toByteArray();
                        log.trace("--- Imagem Recebida ---");
                        log.trace("Tamanho da imagem: " + imageData.length + " bytes");
                        photo.setImage(imageData);
                        photo.setFileName(fileName);
                        photo.setContentType("image/jpeg");
                    }
                }
            }
        }
        // The payload holds exactly one PhotoDTO, even when nothing was parsed.
        PADPhotoDTO padPhotoDTO = new PADPhotoDTO();

        List<PhotoDTO> list = Lists.newArrayList();
        list.add(photo);
        padPhotoDTO.setPayload(list);
        // success depends only on whether image bytes were found; the XML part does not affect it.
        padPhotoDTO.setSuccess(photo.getImage() != null && photo.getImage().length > 0);
        return padPhotoDTO;
    }

    /**
     * Copies the stream to its end in 1 KB chunks and returns the bytes, leaving the stream open
     * for the caller to close. An empty stream yields an empty array.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    /**
     * Wraps an input stream as a resource with a fixed file name for multipart uploads. The
     * constructor is package-private, so only code in this package can create one.
     */
    public static class MultipartInputStreamFileResource extends InputStreamResource {

        private final String filename;

        MultipartInputStreamFileResource(InputStream inputStream, String filename) {
            super(inputStream);
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            return this.filename;
        }

        /**
         * The inherited contentLength would read the stream to count its bytes, and an
         * InputStreamResource stream can be read only once; -1 means unknown length.
         */
        @Override
        public long contentLength() throws IOException {
            // we do not want to check for the size, as we don't know it
            // before parsing the file
            return -1;
        }
    }

    /**
     * Tenta interpretar o corpo de uma resposta de erro HTTP como o envelope HikvisionResponseStatus
     * do device. Se o corpo nao puder ser lido como esse envelope, devolve null.
     */
    private HikvisionResponseStatus parseDeviceError(HttpClientErrorException e) {
        // An empty body also fails to parse and gives null. The failure is logged at debug level
        // together with the raw body.
        try {
            return objectMapper.readValue(e.getResponseBodyAsString(), HikvisionResponseStatus.class);
        } catch (Exception ex) {
            log.debug("corpo de erro do device nao parseavel como JSON: body={}, message={}", e.getResponseBodyAsString(), ex.getMessage());
            return null;
        }
    }

    /**
     * Resposta de sucesso usada como no-op (ex.: registro ja inexistente no device ao apagar),
     * com status Constants.OK.
     */
    private HikvisionResponseStatus okNoop(String requestUrl) {
        // The first argument carries an operation label such as DeleteSubject; the error code is 0
        // and the list is empty.
        return new HikvisionResponseStatus(requestUrl, Constants.OK, "OK", "OK", 0L, "no-op", new ArrayList<>());
    }

    /**
     * Sleeps for the given number of milliseconds; zero or a negative value skips the sleep. An
     * interruption ends the sleep early and is only printed, so the caller goes on with its retry.
     */
    private void waitSome(Long time) {
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }
}
