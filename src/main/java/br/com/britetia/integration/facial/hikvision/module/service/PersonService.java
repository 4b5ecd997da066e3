/*
 * Fans person save, update and delete requests, and single photo checks, out to the facial devices
 * in LoginService's shared channel map, and reports one result entry per device back as response
 * events. Each request handler runs asynchronously. It fans its batch out over a parallel stream
 * and then over the devices whose channel ids the request names. For each device it builds a
 * response DTO with the subject, photo and card calls in savePerson/updatePerson or the delete
 * call in deletePerson. Every result or error is turned into payload entries through
 * fillResponseData or fillResponseDataError, and the whole batch is posted in one transaction
 * event. Save requests with fast response also post one extra event per device, as soon as that
 * device finishes.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.enumerator.CategoryEnum;
import br.com.britetia.integration.facial.hikvision.module.enumerator.SourceEnum;
import br.com.britetia.integration.facial.hikvision.module.event.DeletePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.DeletePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.PhotoCheckRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.PhotoCheckResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.RestartLoginAuthCheckEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SavePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SavePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.event.UpdatePersonRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.UpdatePersonResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.exception.FacialIntegrationException;
import br.com.britetia.integration.facial.hikvision.module.service.client.CardInfoServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.client.SubjectServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.DeletePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.DeletePersonResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionCheckResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionModuleResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PersonPayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PhotoCheckResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SavePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SavePersonResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveSubjectRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.UpdatePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.UpdatePersonResponseDTO;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean, so the round-robin counter below is shared by every photo check event the
 * application handles.
 */
@Service
public class PersonService {

    private static final Logger log = LoggerFactory.getLogger(PersonService.class);

    /**
     * Sink for every outgoing event: the batch responses, the per-device fast responses and the
     * login re-check requests.
     */
    private final EventPublisherService eventPublisherService;
    /**
     * Client for the subject (person) and face-photo calls made against one device config at a
     * time.
     */
    private final SubjectServiceClient subjectServiceClient;
    /**
     * Client for the card calls made in addCardInfoResult.
     */
    private final CardInfoServiceClient cardInfoServiceClient;

    /**
     * Running counter for getOnlineMasterDevice; it is atomic because photo check handlers can run
     * concurrently and each call to getAndIncrement must hand out a distinct value.
     */
    private final AtomicInteger roundRobinSelectorCurrentIndex;

    /**
     * The round-robin counter starts at 0, so the first round-robin pick is the logged-in device
     * with the lowest channel id.
     */
    public PersonService(EventPublisherService eventPublisherService, SubjectServiceClient subjectServiceClient, CardInfoServiceClient cardInfoServiceClient) {
        this.eventPublisherService = eventPublisherService;
        this.subjectServiceClient = subjectServiceClient;
        this.cardInfoServiceClient = cardInfoServiceClient;
        this.roundRobinSelectorCurrentIndex = new AtomicInteger(0);
    }

    /**
     * With Spring's async support enabled, this runs on an executor thread, so the publisher is
     * not blocked by device I/O; the result goes out as a SavePersonResponseEvent instead of a
     * return value.
     */
    @Async
    @EventListener
    public void handler(SavePersonRequestEvent event) {
        // One start time serves every person and device in the batch, so each "-init" statistic
        // records the moment the whole event started, not the moment that device was reached.
        final var init = System.currentTimeMillis();
        final var savePeopleRequests = event.getTransaction().getPayload();
        // Read once so every device lambda below knows whether to post its own fast response as
        // well as filling the batch response.
        final var isUseFastResponse = event.getTransaction().isUseFastResponse();
        // Each person in the payload is processed on the common parallel stream pool; collect
        // keeps the output list in the same order as the input payload.
        final var savePeopleResponses = savePeopleRequests.parallelStream().map(savePersonRequestDTO -> {

            log.info("Request to save person : txId={}, useFastResponse={}, keyAccessId={}", event.getTransaction().getTxId(), event.getTransaction().isUseFastResponse(), savePersonRequestDTO.getKeyAccessId());

            // Accumulates the per-device entries for this person; it is keyed with the original
            // key access id, not the possibly transformed one used in device calls.
            final var savePersonResponseDTO = new SavePersonResponseDTO(savePersonRequestDTO.getOriginalKeyAccessId());
            final var channelMap = LoginService.getChannelMap();

            // LoginService is handed fillResponseDataError as a callback, so any entries it
            // reports for channels it treats as offline land in this same response; when it
            // returns true, no device is contacted for this person.
            boolean hasMissingChannels = LoginService.hasOfflines(savePersonRequestDTO, savePersonResponseDTO, this::fillResponseDataError);

            if (!hasMissingChannels) {

                // Per-device work shared by both dispatch modes below; every path ends by adding
                // entries to savePersonResponseDTO and, with fast response on, posting the same
                // result on its own.
                Consumer<ConfigRequestDTO> savePersonOnDevice = v -> {
                    try {
                        // A request with no photo and no card change (neither removeIdentifier nor
                        // a non-blank identifier) has nothing to push, so the device gets a
                        // HAS_NO_FACE_IMAGE_TO_SYNC_ERROR entry and no device call is made.
                        if (!this.hasPhotos(savePersonRequestDTO.getPhotos()) && !this.hasCardOperation(savePersonRequestDTO)) {
                            final var error = ResponseDTO.builder()
                                    .payload(Arrays.asList(
                                            PayloadResponseDTO.builder()
                                                    .pendencyId(savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.MODULE.name())
                                                    .status(Constants.HAS_NO_FACE_IMAGE_TO_SYNC_ERROR)
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-end", System.currentTimeMillis(), "error:hasNoFaceImageToSync")
                                            ))
                                    .keyAccessId(savePersonResponseDTO.getKeyAccessId())
                                    .build();
                            // The fast response is sent before the batch entry is filled, so
                            // consumers can see each device's outcome before the whole batch
                            // finishes.
                            if (isUseFastResponse) sendFastResponse(error, savePersonRequestDTO, v, event.getTransaction());
                            fillResponseDataError(error, savePersonResponseDTO, v);
                            return;
                        }
                        // Active but not logged in means the device is expected to work but has no
                        // session; it is reported as SERVER_CANNOT_CONNECTED without any call.
                        // Inactive devices fall through every branch and add no entry at all.
                        if (!v.isLoggedIn() && v.isActive()) {

                            final var error = ResponseDTO.builder()
                                    .payload(Arrays.asList(
                                            PayloadResponseDTO.builder()
                                                    .pendencyId(savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.MODULE.name())
                                                    .status(Constants.SERVER_CANNOT_CONNECTED)
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-end", System.currentTimeMillis(), "error:serverNotConnected")
                                            ))
                                    .keyAccessId(savePersonResponseDTO.getKeyAccessId())
                                    .build();
                            if (isUseFastResponse) sendFastResponse(error, savePersonRequestDTO, v, event.getTransaction());
                            fillResponseDataError(error, savePersonResponseDTO, v);
                            return;
                        }

                        if (v.isActive()) {

                            // With photos, the list holds one entry for the first photo with
                            // status Constants.OK, built here rather than returned by a device;
                            // with no photos it is empty.
                            final var checkPhotoQuality = this.hasPhotos(savePersonRequestDTO.getPhotos())
                                    ? Lists.newArrayList(new HikvisionCheckResponseStatus(savePersonRequestDTO.getPhotos().get(0), new HikvisionResponseStatus("check ok", Constants.OK, "check_ok", "check_ok", 0L, "check_ok", new ArrayList<>())))
                                    : new ArrayList<HikvisionCheckResponseStatus>();

                            // se tem fotos, o check tem que retornar algo, e todos os checks não podem estar com status diferente de ok
                            if (!this.hasPhotos(savePersonRequestDTO.getPhotos()) || (!checkPhotoQuality.isEmpty() && checkPhotoQuality.stream().anyMatch(checkPhoto -> checkPhoto.getStatusCode().equals(Constants.OK)))) {

                                // Only photos whose check status is OK are passed on; with the
                                // list above that is the first photo alone, and an empty list when
                                // the request carries no photos (a card-only change).
                                final var checkedPhotos = this.hasPhotos(savePersonRequestDTO.getPhotos())
                                        ? checkPhotoQuality.stream()
                                            .filter(checkPhoto -> checkPhoto.getStatusCode().equals(Constants.OK))
                                            .map(checkPhoto -> checkPhoto.getPhoto())
                                            .collect(Collectors.toList())
                                        : new ArrayList<String>();

                                // Category is resolved from the request's key access category;
                                // savePerson returns one status per subject, photo and card call
                                // that produced a result.
                                final var savedPhotos = savePerson(savePersonRequestDTO, CategoryEnum.getByKeyAccessCategory(savePersonRequestDTO.getCategory()), savePersonRequestDTO.getName(), checkedPhotos, v);

                                final var saveStatTag = String.format("%s-%s", v.getChannelId(), v.getName());
                                // A status counts as failed only when it is non-null and is
                                // neither OK nor SUCCESS; a null status code is treated as a
                                // success here.
                                final var failedPhotos = savedPhotos.stream().filter(sp -> sp.getStatusCode() != null && !sp.getStatusCode().equals(Constants.OK) && !sp.getStatusCode().equals(Constants.SUCCESS)).collect(Collectors.toList());
                                // passa o primeiro com erro; quando não existir erro, passa o último
                                var selectedPhoto = failedPhotos.isEmpty()
                                        ? (savedPhotos.isEmpty() ? null : savedPhotos.get(savedPhotos.size() - 1))
                                        : failedPhotos.get(0);
                                // Statistics are attached only to the single status that will be
                                // reported. For example, with statuses [SUCCESS, "E1" with sub
                                // status "x", "E2" with sub status "y"], the selected one is E1
                                // and its tag is "error:x;error:y".
                                if (selectedPhoto != null) {
                                    var tag = failedPhotos.isEmpty() ? null : failedPhotos.stream().map(sp -> ("error:" + sp.getSubStatusCode())).collect(Collectors.joining(";"));
                                    selectedPhoto.addStatistic(saveStatTag, "reqSavePerson-init", init).addStatistic(saveStatTag, "reqSavePerson-end", System.currentTimeMillis(), tag);
                                }
                                // At most one status per device reaches the response; when
                                // savePerson returned nothing, the list is empty and
                                // fillResponseData adds no entry for this device.
                                var savedPhotosResult = selectedPhoto == null ? new ArrayList<HikvisionResponseStatus>() : Lists.newArrayList(selectedPhoto);

                                // The pendency id is looked up per channel, so one person can
                                // carry a different pendency id on each device.
                                var pendencyId = savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId());
                                if (isUseFastResponse) sendFastResponse(savedPhotosResult, savePersonRequestDTO, v, pendencyId, event.getTransaction());
                                fillResponseData(savedPhotosResult, savePersonResponseDTO, v, pendencyId);

                            }
                            else {

                                // Reached only when photos exist but no check entry is OK; the
                                // check results themselves become the device's entries, with
                                // timing statistics but no error tag.
                                var pendencyId = savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId());
                                checkPhotoQuality.forEach(photoQuality -> photoQuality.addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-init", init).addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-end", System.currentTimeMillis()));
                                if (isUseFastResponse) sendFastResponse(checkPhotoQuality, savePersonRequestDTO, v, pendencyId, event.getTransaction());
                                fillResponseData(checkPhotoQuality, savePersonResponseDTO, v, pendencyId);
                            }
                        }
                    }
                    catch (FacialIntegrationException fexc) {
                        // Errors with a known code keep that code as the status and as the
                        // statistic tag, e.g. code "X" gives the tag "error:fexc-X".
                        final var error = ResponseDTO.builder()
                                .payload(Arrays.asList(
                                        PayloadResponseDTO.builder()
                                                .pendencyId(savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                .channelId(v.getChannelId())
                                                .name(v.getName())
                                                .source(SourceEnum.MODULE.name())
                                                .status(fexc.getErrorCode())
                                                .build()
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-init", init)
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-end", System.currentTimeMillis(), "error:fexc-"+fexc.getErrorCode())
                                        ))
                                .keyAccessId(savePersonRequestDTO.getKeyAccessId())
                                .build();
                        if (isUseFastResponse) sendFastResponse(error, savePersonRequestDTO, v, event.getTransaction());
                        fillResponseDataError(error, savePersonResponseDTO, v);
                    }
                    catch (Exception e) {
                        // Any other failure is logged with its stack trace and reported as
                        // UNKNOWN_ERROR, so one device's failure never stops the other devices or
                        // people in the batch.
                        log.error("SavePersonRequestEvent failed : txId={} keyAccessId={}", event.getTransaction().getTxId(), savePersonRequestDTO.getKeyAccessId(), e);
                        final var error = ResponseDTO.builder()
                                .payload(Arrays.asList(
                                        PayloadResponseDTO.builder()
                                                .pendencyId(savePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                .channelId(v.getChannelId())
                                                .name(v.getName())
                                                .source(SourceEnum.MODULE.name())
                                                .status(Constants.UNKNOWN_ERROR)
                                                .build()
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-init", init)
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqSavePerson-end", System.currentTimeMillis(), "error:unknown")
                                        ))
                                .keyAccessId(savePersonRequestDTO.getKeyAccessId())
                                .build();
                        if (isUseFastResponse) sendFastResponse(error, savePersonRequestDTO, v, event.getTransaction());
                        fillResponseDataError(error, savePersonResponseDTO, v);
                    }
                };
                // Without fast response, all of the person's selected devices are processed at
                // once on a parallel stream. Devices are selected by channel id; a null channel id
                // list selects none.
                Consumer<Collection<ConfigRequestDTO>> savePersonOnDevices = (values) -> values.parallelStream()
                        .filter(v -> savePersonRequestDTO.getChannelIds() != null && savePersonRequestDTO.getChannelIds().contains(v.getChannelId()))
                        .forEach(v -> savePersonOnDevice.accept(v));

                // With fast response, devices are split by the direction the request assigns to
                // each channel, and all entrance devices finish before any exit device starts.
                if (event.getTransaction().isUseFastResponse()) {

                    // separa em 2 grupos: in e out
                    var devicesByDirection = channelMap.values().stream()
                            .filter(v -> savePersonRequestDTO.getChannelIds() != null && savePersonRequestDTO.getChannelIds().contains(v.getChannelId()))
                            .collect(Collectors.groupingBy(v -> savePersonRequestDTO.getDirection(v.getChannelId())));

                    // Direction 1 is treated as entrance and 0 as exit, matching the labels logged
                    // below; devices mapped to any other direction value are grouped but never
                    // processed.
                    List<ConfigRequestDTO> devicesIN = new ArrayList<>();
                    List<ConfigRequestDTO> devicesOUT = new ArrayList<>();
                    if (devicesByDirection.get(1) != null) {
                        devicesIN.addAll(devicesByDirection.get(1));
                    }
                    else {
                        log.debug("There are no entrances devices to save facial person : txId={}", event.getTransaction().getTxId());
                    }
                    if (devicesByDirection.get(0) != null) {
                        devicesOUT.addAll(devicesByDirection.get(0));
                    }
                    else {
                        log.debug("There are no exit devices to save facial person : txId={}", event.getTransaction().getTxId());
                    }
                    // Only logged; the person still gets a response, which then holds no device
                    // entries.
                    if (devicesIN.isEmpty() && devicesOUT.isEmpty()) {
                        log.error("There are no devices to save facial person : txId={}", event.getTransaction().getTxId());
                    }

                    // Tasks go to the shared common pool, the same pool the outer parallel stream
                    // uses.
                    ForkJoinPool pool = ForkJoinPool.commonPool();
                    List<ForkJoinTask<?>> tasks = new ArrayList<>();
                    // Each task takes the next index when it runs rather than capturing the loop
                    // variable. Exactly one task is submitted per device, so every device is taken
                    // exactly once, though not necessarily in list order.
                    AtomicInteger idx = new AtomicInteger(0);
                    for (int i = 0; i < devicesIN.size(); i++) {
                        tasks.add(pool.submit(() -> {
                            ConfigRequestDTO dev = devicesIN.get(idx.getAndIncrement());
                            log.debug("Submitted to sync {} device : txId={}, keyAccessId={}, device={}", savePersonRequestDTO.getDirection(dev.getChannelId()) == 0 ? "exit" : "entrance", event.getTransaction().getTxId(), savePersonRequestDTO.getKeyAccessId(), dev);
                            savePersonOnDevice.accept(dev);
                        }));
                    }
                    // Joining every entrance task before the exit loop starts is what enforces the
                    // entrance-then-exit order; join rethrows if a task failed, but
                    // savePersonOnDevice catches Exception itself.
                    tasks.forEach(t -> t.join());// block until all tasks finish
                    tasks.clear();
                    // The shared index is reset so the exit tasks read devicesOUT from position 0.
                    idx.set(0);
                    for (int i = 0; i < devicesOUT.size(); i++) {
                        tasks.add(pool.submit(() -> {
                            ConfigRequestDTO dev = devicesOUT.get(idx.getAndIncrement());
                            log.debug("Submitted to sync {} device : txId={}, keyAccessId={}, device={}", savePersonRequestDTO.getDirection(dev.getChannelId()) == 0 ? "exit" : "entrance", event.getTransaction().getTxId(), savePersonRequestDTO.getKeyAccessId(), dev);
                            savePersonOnDevice.accept(dev);
                        }));
                    }
                    tasks.forEach(t -> t.join());// block until all tasks finish
                    tasks.clear();
                }
                else {
                    savePersonOnDevices.accept(channelMap.values());
                }
            }

            // The login re-check is posted when the person's entries hold none of the two listed
            // error statuses, including when the device list was empty; it is skipped only when
            // the payload is null or one of those statuses is present.
            if (savePersonResponseDTO.getPayload() != null && savePersonResponseDTO.getPayload().stream().noneMatch(checkPhoto -> Constants.UPDATE_SUBJECT_ERROR.equals(checkPhoto.getStatus()) || Constants.SERVER_CANNOT_CONNECTED.equals(checkPhoto.getStatus()))) {
                eventPublisherService.post(new RestartLoginAuthCheckEvent(this));
            }

            return savePersonResponseDTO;
        }).collect(Collectors.toList());

        log.info("Finish request to save person : txId={}, useFastResponse={}, size={}, time={}ms", event.getTransaction().getTxId(), event.getTransaction().isUseFastResponse(), event.getTransaction().getPayload().size(), (System.currentTimeMillis()-init));

        // Batch response keeps the original transaction id, fast-response flag and queue name; its
        // fourth flag is true, while the per-device fast responses pass false.
        var tx = new TransactionDTO<>(event.getTransaction().getTxId(), savePeopleResponses, event.getTransaction().isUseFastResponse(), true, event.getTransaction().getQueueName());
        eventPublisherService.post(new SavePersonResponseEvent(this, tx));
    }

    /**
     * Runs asynchronously like the save handler; each person in the batch is deleted on every
     * selected device by deletePerson.
     */
    @Async
    @EventListener
    public void handler(DeletePersonRequestEvent event) {
        final var init = System.currentTimeMillis();
        // Every person shares this start time for its "-init" statistic; results keep the payload
        // order.
        final var deletePeopleResponses = event.getTransaction().getPayload().parallelStream().map(deletePersonRequestDTO -> {
            log.info("Request to delete person : txId={}, keyAccessId={}", event.getTransaction().getTxId(), deletePersonRequestDTO.getKeyAccessId());
            return deletePerson(deletePersonRequestDTO, init);
        }).collect(Collectors.toList());

        var time = System.currentTimeMillis()-init;
        log.info("Finish request to delete person : txId={}, size={}, time={}ms", event.getTransaction().getTxId(), event.getTransaction().getPayload().size(), time);

        // Delete responses always go out with the fast-response flag off, since no per-device
        // delete events are posted.
        var tx = new TransactionDTO<>(event.getTransaction().getTxId(), deletePeopleResponses, false, true, event.getTransaction().getQueueName());
        eventPublisherService.post(new DeletePersonResponseEvent(this, tx));
    }

    /**
     * Same flow as the save handler, minus fast responses: per-device entries are only added to
     * the batch response posted at the end.
     */
    @Async
    @EventListener
    public void handler(UpdatePersonRequestEvent event) {
        final var init = System.currentTimeMillis();
        final var updatePeopleRequests = event.getTransaction().getPayload();
        final var updatePeopleResponses = updatePeopleRequests.parallelStream().map(updatePersonRequestDTO -> {
            log.info("Request to update person : txId={}, keyAccessId={}", event.getTransaction().getTxId(), updatePersonRequestDTO.getKeyAccessId());
            final var updatePersonResponseDTO = new UpdatePersonResponseDTO(updatePersonRequestDTO.getOriginalKeyAccessId());
            final var channelMap = LoginService.getChannelMap();

            // Offline channels reported through the callback land in this person's update
            // response; if any are reported, no device is contacted for this person.
            boolean hasMissingChannels = LoginService.hasOfflines(updatePersonRequestDTO, updatePersonResponseDTO, this::fillResponseDataError);

            if (!hasMissingChannels) {

                // Devices for one person are updated concurrently on a parallel stream. Only
                // channels listed in the request are touched, and a null list selects none.
                channelMap.values().parallelStream()
                    .filter(v -> updatePersonRequestDTO.getChannelIds() != null && updatePersonRequestDTO.getChannelIds().contains(v.getChannelId()))
                    .forEach(v -> {
                        try {

                            // Nothing to push (no photos, no card change) yields
                            // HAS_NO_FACE_IMAGE_TO_SYNC_ERROR for the device, with no device call.
                            if (!this.hasPhotos(updatePersonRequestDTO.getPhotos()) && !this.hasCardOperation(updatePersonRequestDTO)) {
                                final var error = ResponseDTO.builder()
                                        .payload(Arrays.asList(
                                                PayloadResponseDTO.builder()
                                                        .pendencyId(updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                        .channelId(v.getChannelId())
                                                        .name(v.getName())
                                                        .source(SourceEnum.MODULE.name())
                                                        .status(Constants.HAS_NO_FACE_IMAGE_TO_SYNC_ERROR)
                                                        .build()
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-init", init)
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-end", System.currentTimeMillis(), "error:hasNoFaceImageToSync")
                                                ))
                                        .keyAccessId(updatePersonRequestDTO.getKeyAccessId())
                                        .build();
                                fillResponseDataError(error, updatePersonResponseDTO, v);
                                return;
                            }

                            // An active device without a login session is reported as
                            // SERVER_CANNOT_CONNECTED; inactive devices add no entry.
                            if (!v.isLoggedIn() && v.isActive()) {

                                final var error = ResponseDTO.builder()
                                        .payload(Arrays.asList(
                                                PayloadResponseDTO.builder()
                                                        .pendencyId(updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                        .channelId(v.getChannelId())
                                                        .name(v.getName())
                                                        .source(SourceEnum.MODULE.name())
                                                        .status(Constants.SERVER_CANNOT_CONNECTED)
                                                        .build()
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-init", init)
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-end", System.currentTimeMillis(), "error:serverNotConnected")
                                                ))
                                        .keyAccessId(updatePersonResponseDTO.getKeyAccessId())
                                        .build();
                                fillResponseDataError(error, updatePersonResponseDTO, v);
                                return;
                            }

                            if (v.isActive()) {

                                // When photos exist this holds one OK entry for the first photo,
                                // so the first branch below is taken; with no photos it is empty
                                // and the first branch is also taken for a card-only change.
                                var checkPhotoQuality = this.hasPhotos(updatePersonRequestDTO.getPhotos())
                                    ? Lists.newArrayList(new HikvisionCheckResponseStatus(updatePersonRequestDTO.getPhotos().get(0), new HikvisionResponseStatus("check ok", Constants.OK, "check_ok", "check_ok", 0L, "check_ok", new ArrayList<>())))
                                    : new ArrayList<HikvisionCheckResponseStatus>();

                                if (!this.hasPhotos(updatePersonRequestDTO.getPhotos()) || (!checkPhotoQuality.isEmpty() && checkPhotoQuality.stream().anyMatch(checkPhoto -> checkPhoto.getStatusCode().equals(Constants.OK)))) {

                                    var checkedPhotos = this.hasPhotos(updatePersonRequestDTO.getPhotos())
                                            ? checkPhotoQuality.stream()
                                                .filter(checkPhoto -> checkPhoto.getStatusCode().equals(Constants.OK))
                                                .map(checkPhoto -> checkPhoto.getPhoto())
                                                .collect(Collectors.toList())
                                            : new ArrayList<String>();

                                    // updatePerson creates the subject if the device lacks it, so
                                    // an update for an unknown person behaves like a save.
                                    var updatePhotos = updatePerson(updatePersonRequestDTO, CategoryEnum.getByKeyAccessCategory(updatePersonRequestDTO.getCategory()), updatePersonRequestDTO.getName(), checkedPhotos, v);

                                    final var updateStatTag = String.format("%s-%s", v.getChannelId(), v.getName());
                                    // Same selection as in the save handler: report the first
                                    // non-OK, non-SUCCESS status with every failure's sub status
                                    // as the tag, otherwise the last status, otherwise nothing.
                                    final var failedPhotos = updatePhotos.stream().filter(sp -> sp.getStatusCode() != null && !sp.getStatusCode().equals(Constants.OK) && !sp.getStatusCode().equals(Constants.SUCCESS)).collect(Collectors.toList());
                                    var selectedPhoto = failedPhotos.isEmpty()
                                            ? (updatePhotos.isEmpty() ? null : updatePhotos.get(updatePhotos.size() - 1))
                                            : failedPhotos.get(0);
                                    if (selectedPhoto != null) {
                                        var tag = failedPhotos.isEmpty() ? null : failedPhotos.stream().map(sp -> ("error:" + sp.getSubStatusCode())).collect(Collectors.joining(";"));
                                        selectedPhoto.addStatistic(updateStatTag, "reqUpdatePerson-init", init).addStatistic(updateStatTag, "reqUpdatePerson-end", System.currentTimeMillis(), tag);
                                    }
                                    var updatePhotosResult = selectedPhoto == null ? new ArrayList<HikvisionResponseStatus>() : Lists.newArrayList(selectedPhoto);

                                    Integer pendencyId = updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId());
                                    // An empty result adds no entry for this device, so the
                                    // person's response may list fewer devices than were selected.
                                    fillResponseData(updatePhotosResult, updatePersonResponseDTO, v, pendencyId);

                                }
                                else {

                                    Integer pendencyId = updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId());
                                    checkPhotoQuality.forEach(photoQuality -> photoQuality.addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-init", init).addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-end", System.currentTimeMillis()));
                                    fillResponseData(checkPhotoQuality, updatePersonResponseDTO, v, pendencyId);
                                }

                            }
                        }
                        catch (FacialIntegrationException fexc) {
                            // The device error code becomes both the status and the "error:fexc-"
                            // statistic tag.
                            final var error = ResponseDTO.builder()
                                    .payload(Arrays.asList(
                                            PayloadResponseDTO.builder()
                                                    .pendencyId(updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.MODULE.name())
                                                    .status(fexc.getErrorCode())
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-end", System.currentTimeMillis(), "error:fexc-"+fexc.getErrorCode())
                                            ))
                                    .keyAccessId(updatePersonRequestDTO.getKeyAccessId())
                                    .build();
                            fillResponseDataError(error, updatePersonResponseDTO, v);
                        }
                        catch (Exception e) {
                            // Logged with the stack trace and reported as UNKNOWN_ERROR so the
                            // remaining devices keep going.
                            log.error("UpdatePersonRequestEvent failed : txId={} keyAccessId={}", event.getTransaction().getTxId(), updatePersonRequestDTO.getKeyAccessId(), e);
                            final var error = ResponseDTO.builder()
                                    .payload(Arrays.asList(
                                            PayloadResponseDTO.builder()
                                                    .pendencyId(updatePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.MODULE.name())
                                                    .status(Constants.UNKNOWN_ERROR)
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqUpdatePerson-end", System.currentTimeMillis(), "error:unknown")
                                            ))
                                    .keyAccessId(updatePersonRequestDTO.getKeyAccessId())
                                    .build();
                            fillResponseDataError(error, updatePersonResponseDTO, v);
                        }
                    });

            }

            // Posts the login re-check unless the payload is null or some entry carries one of the
            // two listed error statuses.
            if (updatePersonResponseDTO.getPayload() != null && updatePersonResponseDTO.getPayload().stream().noneMatch(checkPhoto -> Constants.SAVE_SUBJECT_ERROR.equals(checkPhoto.getStatus()) || Constants.SERVER_CANNOT_CONNECTED.equals(checkPhoto.getStatus()))) {
                eventPublisherService.post(new RestartLoginAuthCheckEvent(this));
            }

            return updatePersonResponseDTO;
        }).collect(Collectors.toList());

        log.info("Finish request to update person : txId={}, size={}, time={}ms", event.getTransaction().getTxId(), event.getTransaction().getPayload().size(), (System.currentTimeMillis()-init));

        // Update responses go out with fast response off and the fourth flag true, under the
        // original transaction id and queue.
        var tx = new TransactionDTO<>(event.getTransaction().getTxId(), updatePeopleResponses, false, true, event.getTransaction().getQueueName());
        eventPublisherService.post(new UpdatePersonResponseEvent(this, tx));
    }

    /**
     * Checks one request's photos on a single chosen device instead of all devices, and always
     * ends by posting a PhotoCheckResponseEvent.
     */
    @Async
    @EventListener
    public void handler(PhotoCheckRequestEvent event) {
        final var init = System.currentTimeMillis();
        final var photoCheckRequestDTO = event.getDto();
        final var photoCheckResponseDTO = new PhotoCheckResponseDTO(photoCheckRequestDTO.getOriginalKeyAccessId());
        final var channelMap = LoginService.getChannelMap();

        // Empty only when no device in the channel map is logged in, since getOnlineMasterDevice
        // falls back to any logged-in device.
        Optional<ConfigRequestDTO> master = getOnlineMasterDevice(channelMap, event.getDto().isUseRRS());

        if (master.isPresent()) {

            // Only the first photo is sent to the device; with no photos the list is empty and no
            // device call is made.
            var checkPhotoQuality = checkPhotoQuality(photoCheckRequestDTO.getKeyAccessId(), photoCheckRequestDTO.getPhotos(), master.get());
            // Every check result gets start and end statistics tagged "channelId-name" of the
            // device that performed the check.
            checkPhotoQuality.forEach(photoQuality -> photoQuality.addStatistic(String.format("%s-%s", master.get().getChannelId(), master.get().getName()), "reqPhotoCheck-init", init).addStatistic(String.format("%s-%s", master.get().getChannelId(), master.get().getName()), "reqPhotoCheck-end", System.currentTimeMillis()));

            // Both branches fill the response the same way; each check result becomes one entry,
            // with OK mapped to SUCCESS.
            if (!photoCheckRequestDTO.getPhotos().isEmpty() && checkPhotoQuality.isEmpty() || checkPhotoQuality.stream().anyMatch(checkPhoto -> !checkPhoto.getStatusCode().equals(Constants.OK))) {
                fillResponseData(checkPhotoQuality, photoCheckResponseDTO, master.get(), null);
            } else {
                fillResponseData(checkPhotoQuality, photoCheckResponseDTO, master.get(), null);
            }
        }
        else {
            // No device is logged in, so every active device is reported as
            // SERVER_CANNOT_CONNECTED with no pendency id, and inactive devices are left out.
            channelMap.forEach((k, v) -> {
                if (!v.isLoggedIn() && v.isActive()) {
                    final var error = ResponseDTO.builder()
                            .payload(Arrays.asList(
                                    PayloadResponseDTO.builder()
                                            .channelId(v.getChannelId())
                                            .name(v.getName())
                                            .source(SourceEnum.MODULE.name())
                                            .status(Constants.SERVER_CANNOT_CONNECTED)
                                            .build()
                                        .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqPhotoCheck-init", init)
                                        .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqPhotoCheck-end", System.currentTimeMillis())
                                    ))
                            .keyAccessId(photoCheckResponseDTO.getKeyAccessId())
                            .build();
                    fillResponseDataError(error, photoCheckResponseDTO, v);
                }
            });
        }

        // Re-check is posted unless the payload is null or an entry holds
        // CHECK_PHOTO_QUALITY_ERROR or SERVER_CANNOT_CONNECTED.
        if (photoCheckResponseDTO.getPayload() != null && photoCheckResponseDTO.getPayload().stream().noneMatch(checkPhoto -> Constants.CHECK_PHOTO_QUALITY_ERROR.equals(checkPhoto.getStatus()) || Constants.SERVER_CANNOT_CONNECTED.equals(checkPhoto.getStatus()))) {
            eventPublisherService.post(new RestartLoginAuthCheckEvent(this));
        }

        eventPublisherService.post(new PhotoCheckResponseEvent(this, photoCheckResponseDTO));
    }

    /**
     * Picks the device that performs a photo check. Round robin, when requested and some device is
     * logged in, takes precedence. Otherwise it picks a logged-in master device, then any
     * logged-in device, and returns empty only when none is logged in.
     */
    private Optional<ConfigRequestDTO> getOnlineMasterDevice(Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap, boolean useRRS) {
        if (useRRS) {
            // Sorting by channel id gives the rotation a stable order between calls, as long as
            // the set of logged-in devices stays the same.
            final var loggedIn = channelMap.values().stream().filter(ch -> ch.isLoggedIn()).sorted(Comparator.comparingLong(ConfigRequestDTO::getChannelId)).collect(Collectors.toList());
            if (!loggedIn.isEmpty()) {
                // For example, with three logged-in devices and the counter at 7, index is 7 % 3 =
                // 1 and the second-lowest channel id is picked; the counter moves to 8.
                final var index = roundRobinSelectorCurrentIndex.getAndIncrement() % loggedIn.size();
                final var selected = loggedIn.get(index);
                log.debug("Round robin channel selected : index={}, useRRS={}, selected={}", index, useRRS, selected);
                return Optional.of(selected);
            }
            else {
                log.warn("Round robin selector not executed because there is no online devices : useRRS={}, loggedIn={}", useRRS, loggedIn);
            }
        }
        // findAny on a parallel stream may return any of several logged-in masters, so the choice
        // is not stable between calls.
        Optional<ConfigRequestDTO> master = channelMap.values().parallelStream().filter(ch -> ch.isMasterDevice() && ch.isLoggedIn()).findAny();
        log.debug("got master {}", master);
        if (!master.isPresent()) {
            // Fallback when no master is online: any logged-in device will do.
            master = channelMap.values().parallelStream().filter(ch -> ch.isLoggedIn()).findAny();
            log.debug("was empty so got any {}", master);
        }
        return master;
    }

    /**
     * Null and empty photo lists are both treated as "no photos".
     */
    private boolean hasPhotos(List<String> photos) {
        return photos != null && !photos.isEmpty();
    }

    /**
     * A card change is either a request to remove the card or a non-blank identifier to set; a
     * blank identifier alone is no change.
     */
    private boolean hasCardOperation(SavePersonRequestDTO dto) {
        return dto.isRemoveIdentifier() || (dto.getIdentifier() != null && !dto.getIdentifier().isBlank());
    }
    private boolean hasCardOperation(UpdatePersonRequestDTO dto) {
        return dto.isRemoveIdentifier() || (dto.getIdentifier() != null && !dto.getIdentifier().isBlank());
    }

    /**
     * Builds the status list for one person on one device. When the device already has the
     * subject, it refreshes groups and replaces the photo; otherwise it creates the subject and
     * adds the photo. Card changes are applied in both cases. Only calls that return a status add
     * to the list.
     */
    private List<HikvisionResponseStatus> updatePerson(UpdatePersonRequestDTO dto, CategoryEnum category, String name, List<String> photos, ConfigRequestDTO config) {

        List<HikvisionResponseStatus> list = new ArrayList<HikvisionResponseStatus>();

        /** Check if exist keyAccessId */
        final var subjectById =  subjectServiceClient.getSubjectById(dto.getKeyAccessId(), config);
        // The subject counts as existing only when the lookup returns a result whose user list is
        // non-empty; a present result with no users takes the create branch.
        if (subjectById.isPresent() && subjectById.get().getUsers() != null && subjectById.get().getUsers().size() > 0) {

            // Group membership is sent only when the controllerKA flag is not TRUE (null counts as
            // not TRUE), the device supports group config and the request carries groups.
            if (!Boolean.TRUE.equals(config.getControllerKA())) {
                if (config.isSupportGroupsCfg() && dto.getGroups() != null) {
                    SaveSubjectRequestDTO requestDTO = new SaveSubjectRequestDTO();
                    requestDTO.setDepartment(dto.getKeyAccessId());
                    requestDTO.setName(dto.getName());
                    // A channel missing from the request's group map gets an empty group set, not
                    // a skipped update.
                    requestDTO.setGroupIds(dto.getGroups().getOrDefault(config.getChannelId(), new HashSet<>()));
                    subjectServiceClient.updateSubject(requestDTO, config).ifPresent(list::add);
                }
            }

            // The stored photo library is deleted first, and the new photo is written only if that
            // delete returns OK; a failed delete leaves its own status in the list and no photo
            // status.
            if (this.hasPhotos(photos)) {
                subjectServiceClient.deleteSubjectLibrary(dto.getKeyAccessId(), config).ifPresent(dsl -> {
                    list.add(dsl);
                    if (dsl.getStatusCode().equals(Constants.OK)) {
                        list.addAll(updatePhoto(dto.getKeyAccessId(), category, name, photos, config));
                    }
                });
            }
        }
        else {
            // The department field carries the key access id, the same id used to look the subject
            // up.
            SaveSubjectRequestDTO requestDTO = new SaveSubjectRequestDTO();
            requestDTO.setDepartment(dto.getKeyAccessId());
            requestDTO.setName(dto.getName());

            if (!Boolean.TRUE.equals(config.getControllerKA())) {
                if (config.isSupportGroupsCfg() && dto.getGroups() != null) {
                    requestDTO.setGroupIds(dto.getGroups().getOrDefault(config.getChannelId(), new HashSet<>()));
                }
            }

            // The create call's own result is not added to the list; only photo and card statuses
            // follow in this branch.
            subjectServiceClient.saveSubject(requestDTO, config);

            if (this.hasPhotos(photos)) {
                list.addAll(savePhoto(dto.getKeyAccessId(), category, name, photos, config));
            }
        }
        // Card changes run last, whichever branch ran, so their statuses follow any subject and
        // photo statuses in the list.
        addCardInfoResult(list, dto.getKeyAccessId(), dto.getIdentifier(), dto.isRemoveIdentifier(), config);
        return list;
    }

    /**
     * Same steps as updatePerson over a SavePersonRequestDTO: refresh or create the subject,
     * replace or add the first photo, then apply card changes.
     */
    private List<HikvisionResponseStatus> savePerson(SavePersonRequestDTO dto, CategoryEnum category, String name, List<String> photos, ConfigRequestDTO config) {

        List<HikvisionResponseStatus> list = new ArrayList<HikvisionResponseStatus>();

        /** Check if exist keyAccessId */
        final var subjectById =  subjectServiceClient.getSubjectById(dto.getKeyAccessId(), config);
        // A lookup result with an empty or null user list is handled as a new subject.
        if (subjectById.isPresent() && subjectById.get().getUsers() != null && subjectById.get().getUsers().size() > 0) {

            if (!Boolean.TRUE.equals(config.getControllerKA())) {
                if (config.isSupportGroupsCfg() && dto.getGroups() != null) {
                    SaveSubjectRequestDTO requestDTO = new SaveSubjectRequestDTO();
                    requestDTO.setDepartment(dto.getKeyAccessId());
                    requestDTO.setName(dto.getName());
                    requestDTO.setGroupIds(dto.getGroups().getOrDefault(config.getChannelId(), new HashSet<>()));
                    // The update status is added only when the client returns one; with no groups
                    // or no group support nothing is sent.
                    subjectServiceClient.updateSubject(requestDTO, config).ifPresent(list::add);
                }
            }

            // The delete-then-write order means a device whose library delete fails keeps no new
            // photo and reports the delete status.
            if (this.hasPhotos(photos)) {
                subjectServiceClient.deleteSubjectLibrary(dto.getKeyAccessId(), config).ifPresent(dsl -> {
                    list.add(dsl);
                    if (dsl.getStatusCode().equals(Constants.OK)) {
                        list.addAll(updatePhoto(dto.getKeyAccessId(), category, name, photos, config));
                    }
                });
            }
        }
        else {
            // The department carries the key access id so later lookups by that id find this
            // subject.
            SaveSubjectRequestDTO requestDTO = new SaveSubjectRequestDTO();
            requestDTO.setDepartment(dto.getKeyAccessId());
            requestDTO.setName(dto.getName());

            if (!Boolean.TRUE.equals(config.getControllerKA())) {
                if (config.isSupportGroupsCfg() && dto.getGroups() != null) {
                    requestDTO.setGroupIds(dto.getGroups().getOrDefault(config.getChannelId(), new HashSet<>()));
                }
            }

            // The result of the create call is not checked; a photo save is still attempted
            // afterwards.
            subjectServiceClient.saveSubject(requestDTO, config);

            if (this.hasPhotos(photos)) {
                list.addAll(savePhoto(dto.getKeyAccessId(), category, name, photos, config));
            }
        }
        // Card delete and save statuses are appended after the photo statuses.
        addCardInfoResult(list, dto.getKeyAccessId(), dto.getIdentifier(), dto.isRemoveIdentifier(), config);
        return list;
    }

    /**
     * Removal runs before the save, so a request with both a remove flag and a new identifier
     * first drops the old card, then stores the new one; each call adds a status only if the
     * client returns one.
     */
    private void addCardInfoResult(List<HikvisionResponseStatus> list, String keyAccessId, String identifier, boolean removeIdentifier, ConfigRequestDTO config) {
        if (removeIdentifier) {
            cardInfoServiceClient.deleteCard(keyAccessId, config).ifPresent(list::add);
        }

        if (identifier != null && !identifier.isBlank()) {
            cardInfoServiceClient.saveCard(keyAccessId, identifier, config).ifPresent(list::add);
        }
    }

    /**
     * Deletes one person from every selected device and returns that person's response with one
     * entry per device that produced a result or an error.
     */
    private DeletePersonResponseDTO deletePerson(DeletePersonRequestDTO deletePersonRequestDTO, long init) {
        final var deletePersonResponseDTO = new DeletePersonResponseDTO(deletePersonRequestDTO.getOriginalKeyAccessId());
        // Synchronized because devices append from parallel stream threads; it is merged into the
        // response only after all of them finish.
        List<PersonPayloadResponseDTO> payload = Collections.synchronizedList(new ArrayList<>());
        final Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();

        // Offline channels reported by LoginService are filled straight into the response through
        // the callback; when any are reported, no device is contacted.
        boolean hasMissingChannels = LoginService.hasOfflines(deletePersonRequestDTO, deletePersonResponseDTO, this::fillResponseDataError);

        if (!hasMissingChannels) {

            // Selected devices are handled concurrently; a null channel id list selects none.
            channelMap.values().parallelStream()
                .filter(v -> deletePersonRequestDTO.getChannelIds() != null && deletePersonRequestDTO.getChannelIds().contains(v.getChannelId()))
                .forEach(v -> {
                    try {
                        // An active device without a session gets SERVER_CANNOT_CONNECTED and is
                        // not called; inactive devices add nothing.
                        if (!v.isLoggedIn() && v.isActive()) {

                            final var error = ResponseDTO.builder()
                                    .payload(Arrays.asList(
                                            PayloadResponseDTO.builder()
                                                    .pendencyId(deletePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.MODULE.name())
                                                    .status(Constants.SERVER_CANNOT_CONNECTED)
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-end", System.currentTimeMillis(), "error:serverNotConnected")
                                            ))
                                    .keyAccessId(deletePersonResponseDTO.getKeyAccessId())
                                    .build();
                            fillResponseDataError(error, deletePersonResponseDTO, v);
                            return;
                        }
                        if (v.isActive()) {
                            try {
                                // A device delete that returns no status adds no entry. One that
                                // returns OK is reported as SUCCESS with no error tag. Any other
                                // status is reported as is, tagged "error:" plus its sub status,
                                // unless it is null or SUCCESS.
                                subjectServiceClient.deleteSubject(deletePersonRequestDTO.getKeyAccessId(), v).ifPresent(ds -> {
                                        payload.add(
                                                PersonPayloadResponseDTO.builder()
                                                    .pendencyId(deletePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                    .channelId(v.getChannelId())
                                                    .name(v.getName())
                                                    .source(SourceEnum.HIKVISION.toString())
                                                    .status(ds.getStatusCode().equals(Constants.OK) ? Constants.SUCCESS : ds.getStatusCode())
                                                    .build()
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-init", init)
                                                .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-end", System.currentTimeMillis(), ds.getStatusCode() == null || ds.getStatusCode().equals(Constants.OK) || ds.getStatusCode().equals(Constants.SUCCESS) ? null : "error:"+ds.getSubStatusCode())
                                            );
                                    }
                                );
                            }
                            catch (FacialIntegrationException fexc) {
                                // Errors from the delete call keep the device error code as the
                                // status.
                                final var error = ResponseDTO.builder()
                                        .payload(Arrays.asList(
                                                PayloadResponseDTO.builder()
                                                        .pendencyId(deletePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                        .channelId(v.getChannelId())
                                                        .name(v.getName())
                                                        .source(SourceEnum.MODULE.name())
                                                        .status(fexc.getErrorCode())
                                                        .build()
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-init", init)
                                                    .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-end", System.currentTimeMillis(), "error:fexc-"+fexc.getErrorCode())
                                                ))
                                        .keyAccessId(deletePersonRequestDTO.getKeyAccessId())
                                        .build();
                                fillResponseDataError(error, deletePersonResponseDTO, v);
                            }
                        }
                    }
                    catch (FacialIntegrationException fexc) {
                        // Catches a device error raised outside the inner try, so it is reported
                        // the same way as a failed delete.
                        final var error = ResponseDTO.builder()
                                .payload(Arrays.asList(
                                        PayloadResponseDTO.builder()
                                                .pendencyId(deletePersonRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                                                .channelId(v.getChannelId())
                                                .name(v.getName())
                                                .source(SourceEnum.MODULE.name())
                                                .status(fexc.getErrorCode())
                                                .build()
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-init", init)
                                            .addStatistic(String.format("%s-%s", v.getChannelId(), v.getName()), "reqDeletePerson-end", System.currentTimeMillis(), "error:fexc-"+fexc.getErrorCode())
                                        ))
                                .keyAccessId(deletePersonRequestDTO.getKeyAccessId())
                                .build();
                        fillResponseDataError(error, deletePersonResponseDTO, v);
                    }
                });

        }
        // Device entries collected above are appended after any error entries that were already
        // filled in directly.
        deletePersonResponseDTO.addPayload(payload);

        // The login re-check is posted unless the payload is null or an entry shows
        // DELETE_SUBJECT_ERROR or SERVER_CANNOT_CONNECTED.
        if (deletePersonResponseDTO.getPayload() != null && deletePersonResponseDTO.getPayload().stream().noneMatch(checkPhoto -> Constants.DELETE_SUBJECT_ERROR.equals(checkPhoto.getStatus()) || Constants.SERVER_CANNOT_CONNECTED.equals(checkPhoto.getStatus()))) {
            eventPublisherService.post(new RestartLoginAuthCheckEvent(this));
        }

        return deletePersonResponseDTO;
    }

    /**
     * Turns device statuses into payload entries for one device and pendency id, adding all of
     * them to the response in one addPayload call. An empty list adds an empty batch.
     */
    private void fillResponseData(final List<? extends HikvisionResponseStatus> response, HikvisionModuleResponseDTO hikvisionModuleResponseDTO, ConfigRequestDTO config, Integer pendencyId) {
        List<PersonPayloadResponseDTO> listPayload = new ArrayList<>();
        response.forEach(subject -> {
            // Status OK is reported as SUCCESS and any other code passes through unchanged; the
            // statistics attached earlier are carried over.
            var payload = PersonPayloadResponseDTO.builder()
                    .pendencyId(pendencyId)
                    .channelId(config.getChannelId())
                    .name(config.getName())
                    .source(SourceEnum.HIKVISION.toString())
                    .status(subject.getStatusCode().equals(Constants.OK) ? Constants.SUCCESS : subject.getStatusCode())
                    .statistics(subject.getStatistics())
                    .build();
            listPayload.add(payload);
        });
        hikvisionModuleResponseDTO.addPayload(listPayload);
    }

    /**
     * Copies error entries into the response, taking channel id and name from the device config
     * while keeping each entry's own pendency id, source, status and statistics.
     */
    private void fillResponseDataError(ResponseDTO errorResponse, HikvisionModuleResponseDTO hikvisionModuleResponseDTO, ConfigRequestDTO config) {
        List<PersonPayloadResponseDTO> listPayload = new ArrayList<>();
        errorResponse.getPayload().forEach(payload -> {
            var dto = PersonPayloadResponseDTO.builder()
                .pendencyId(payload.getPendencyId())
                .channelId(config.getChannelId())
                .name(config.getName())
                .source(payload.getSource())
                .status(payload.getStatus())
                .statistics(payload.getStatistics())
                .build();
            listPayload.add(dto);
        });
        hikvisionModuleResponseDTO.addPayload(listPayload);
    }

    /**
     * Sends only the first photo and returns at most one status; an OK status is rewritten to
     * SUCCESS in place, so callers see SUCCESS for a stored photo.
     */
    private List<HikvisionResponseStatus> savePhoto(String keyAccessId, CategoryEnum category, String name, List<String> photos, ConfigRequestDTO config) {
        List<HikvisionResponseStatus> saveSubject = new ArrayList<>();
        List<Integer> photoIds = new ArrayList<>();
        AtomicInteger counter = new AtomicInteger(0);

        // Callers check hasPhotos first, so photos.get(0) is not reached with an empty list from
        // savePerson.
        subjectServiceClient.savePhoto(keyAccessId, photos.get(0), config).ifPresent(sp -> {
            saveSubject.add(sp);
            if (sp.getStatusCode().equals(Constants.OK))  {
                sp.setStatusCode(Constants.SUCCESS);
                photoIds.add(counter.getAndIncrement());
            }
        });

        return saveSubject;
    }

    /**
     * Writes the first photo after its library was cleared; at most one status comes back, with OK
     * rewritten to SUCCESS.
     */
    private List<HikvisionResponseStatus> updatePhoto(String keyAccessId, CategoryEnum category, String name, List<String> photos, ConfigRequestDTO config) {
        List<HikvisionResponseStatus> saveSubject = new ArrayList<>();

        // Reached only after deleteSubjectLibrary returned OK and photos is non-empty.
        subjectServiceClient.savePhoto(keyAccessId, photos.get(0), config).ifPresent(savedPhoto -> {
            saveSubject.add(savedPhoto);
            if (savedPhoto.getStatusCode().equals(Constants.OK)) {
                savedPhoto.setStatusCode(Constants.SUCCESS);
            }
        });

        return saveSubject;
    }

    /**
     * Asks the given device to check only the first photo; returns an empty list when there are no
     * photos or the client returns nothing.
     */
    private List<HikvisionCheckResponseStatus> checkPhotoQuality(String keyAccessId, List<String> photos, ConfigRequestDTO config) {
        List<HikvisionCheckResponseStatus> list = new ArrayList<>();
        if (this.hasPhotos(photos)) {
            subjectServiceClient.checkPhotoQuality(keyAccessId, photos.get(0), config).ifPresent(check -> list.add(check));
        }
        return list;
    }

    /**
     * Fast response for an error: wraps the error entries in a fresh single-person response so
     * only this device's outcome is posted.
     */
    private void sendFastResponse(ResponseDTO response, SavePersonRequestDTO savePersonRequestDTO, ConfigRequestDTO channelConfig, TransactionDTO<?> transaction)
    {
        var savePersonFastResponseDTO = new SavePersonResponseDTO(savePersonRequestDTO.getOriginalKeyAccessId());
        fillResponseDataError(response, savePersonFastResponseDTO, channelConfig);
        sendFastResponse(savePersonFastResponseDTO, savePersonRequestDTO, channelConfig.getChannelId(), transaction);
    }

    /**
     * Fast response for device statuses: builds a single-person response for this device and
     * pendency id, then posts it.
     */
    private void sendFastResponse(List<? extends HikvisionResponseStatus> response, SavePersonRequestDTO savePersonRequestDTO, ConfigRequestDTO channelConfig, Integer pendencyId, TransactionDTO<?> transaction)
    {
        var savePersonFastResponseDTO = new SavePersonResponseDTO(savePersonRequestDTO.getOriginalKeyAccessId());
        fillResponseData(response, savePersonFastResponseDTO, channelConfig, pendencyId);
        sendFastResponse(savePersonFastResponseDTO, savePersonRequestDTO, channelConfig.getChannelId(), transaction);
    }

    /**
     * Posts one per-device SavePersonResponseEvent holding a one-item list, separate from the
     * batch response sent when the whole event finishes.
     */
    private void sendFastResponse(SavePersonResponseDTO savePersonFastResponseDTO, SavePersonRequestDTO savePersonRequestDTO, Integer channelId, TransactionDTO<?> transaction) {

        List<SavePersonResponseDTO> savePeopleFastResponses = new ArrayList<>();
        savePeopleFastResponses.add(savePersonFastResponseDTO);

        // The transaction id is prefixed with the device's pendency id, e.g. pendency 42 and txId
        // "abc" give "pid-42_abc", so each fast response can be told apart from the batch and from
        // other devices.
        String modifiedTxId = String.format("pid-%s_%s", savePersonRequestDTO.getPendencyIdByChannelId(channelId), transaction.getTxId());
        // Fast responses set the fast-response flag to true and the fourth flag to false, and
        // reuse the request's queue name.
        var tx = new TransactionDTO<>(modifiedTxId, savePeopleFastResponses, true, false, transaction.getQueueName());

        eventPublisherService.post(new SavePersonResponseEvent(this, tx));
    }

}
