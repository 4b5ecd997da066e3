/*
 * Applies access groups (weekly access plans) to the Hikvision devices held in LoginService's
 * channel map, driven by three asynchronous Spring event listeners. The save listener works
 * through the requests in parallel, and for each request through its selected devices in parallel.
 * It writes each group through GroupServiceClient and collects the per-device results into one
 * response per keyAccessId. It then posts all of these responses as a single
 * SaveGroupsResponseEvent. After a device save succeeds, plan numbers just above the ones written
 * are disabled on that device's own executor. The read and reset listeners pick devices by mode
 * "all" or by channelId and only log what the devices return.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.enumerator.SourceEnum;
import br.com.britetia.integration.facial.hikvision.module.event.ReadGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.ResetGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SaveGroupsRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SaveGroupsResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.exception.FacialIntegrationException;
import br.com.britetia.integration.facial.hikvision.module.service.client.GroupServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionModuleResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightPlanTemplate;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightWeekPlanCfg;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightWeekPlanCfgCapabilities;
import br.com.britetia.integration.facial.hikvision.module.service.dto.KeyAccessGroupDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.KeyAccessPeriodDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.PersonPayloadResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ReadGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ResetGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveGroupsResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

// INFO: Hikvision Controle de Acessos
@Service
public class GroupService {
    
    private static final Logger log = LoggerFactory.getLogger(GroupService.class);

    /**
     * Used only at the end of the save listener, to publish the collected responses in one event.
     */
    private final EventPublisherService eventPublisherService;
    
    /**
     * Makes every device call here: saving, disabling and reading plans, and checking group
     * support.
     */
    private final GroupServiceClient groupServiceClient;
    
    public GroupService(EventPublisherService eventPublisherService, GroupServiceClient groupServiceClient) {
        this.eventPublisherService = eventPublisherService;
        this.groupServiceClient = groupServiceClient;
    }
    
    /*
     * INFO: Salva os grupos/regras de acesso na lista de guaritas
     * */
    @Async
    @EventListener
    public void handler(SaveGroupsRequestEvent event) {
        long init = System.currentTimeMillis();
        List<SaveGroupRequestDTO> requests = event.getTransaction().getPayload();
        // INFO: Processa os grupos de cada requisição
        List<SaveGroupsResponseDTO> saveGroupsResponseDTOList = requests.parallelStream().map((saveGroupsRequestDTO) -> {
            log.info("Request to save groups : txId={}, useFastResponse={}, keyAccessId={}", 
                event.getTransaction().getTxId(), event.getTransaction().isUseFastResponse(), saveGroupsRequestDTO.getKeyAccessId());
            // One response per request, keyed by its keyAccessId; every device worker for this
            // request appends its payload entries to this same object.
            SaveGroupsResponseDTO saveGroupResponseDTO = new SaveGroupsResponseDTO(saveGroupsRequestDTO.getKeyAccessId());
            // Devices come from LoginService's static channel map; below, only those whose
            // channelId is listed in the request are used.
            Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();

            /*
             * INFO: Adiciona response de erro caso existam guaritas offline
             * O metodo fillResponseDataError recebe o dto de response que compartilha as respostas entre varias guaritas
             * */
            if (LoginService.hasOfflines(saveGroupsRequestDTO, saveGroupResponseDTO, this::fillResponseDataError)) {
                // When hasOfflines reports true, the request is answered with whatever it filled
                // in through fillResponseDataError, and no device is written for this request, not
                // even the online ones.
                return saveGroupResponseDTO;
            }
            // Handles one device. A device that is not logged in or not active gets a
            // SERVER_CANNOT_CONNECTED entry and no device call is made. Otherwise the groups are
            // saved, the resulting status is recorded with the device's pendencyId, and cleanup of
            // unused plans is queued. Each failure path adds an error entry for that device
            // instead.
            Consumer<ConfigRequestDTO> saveGroupsOnDevice = v -> {
                try {
                    if (!v.isLoggedIn() || !v.isActive()) {
                        ResponseDTO errorResponse = ResponseDTO.builder().payload(Arrays.asList(PayloadResponseDTO.builder()
                        .pendencyId(saveGroupsRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                        .channelId(v.getChannelId()).name(v.getName()).source(SourceEnum.MODULE.name()).status(Constants.SERVER_CANNOT_CONNECTED).build()))
                        .keyAccessId(saveGroupResponseDTO.getKeyAccessId()).build();
                        fillResponseDataError(errorResponse, saveGroupResponseDTO, v);
                        return;
                    }
                    // Processa o salvamento dos grupos de acesso casos as guaritas estejam disponiveis e apende o resultado na lista de response
                    List<HikvisionResponseStatus> status = this.saveGroups(saveGroupsRequestDTO, v);
                    // Looked up per device, since each channel carries its own pendency id within
                    // the request.
                    Integer pendencyId = saveGroupsRequestDTO.getPendencyIdByChannelId(v.getChannelId());
                    this.fillResponseData(status, saveGroupResponseDTO, v, pendencyId);

                    // deve desativar o grupos nao atualizados
                    v.getDisableGroupsExecutor().execute(() -> {
                        // Runs on the device's own disable executor, so the response does not wait
                        // for it. It is queued only after saving and recording the status returned
                        // without throwing.
                        this.disableNotUsedGroupsId(saveGroupsRequestDTO, v);
                    });
                }
                // Adiciona response de erro, caso o processamento da guarita falhe
                catch (FacialIntegrationException fexc) {
                    // Device-level failures put their own error code into the status of this
                    // device's entry.
                    ResponseDTO errorResponse = ResponseDTO.builder().payload(Arrays.asList(PayloadResponseDTO.builder()
                    .pendencyId(saveGroupsRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                    .channelId(v.getChannelId()).name(v.getName()).source(SourceEnum.MODULE.name()).status(fexc.getErrorCode()).build()))
                    .keyAccessId(saveGroupsRequestDTO.getKeyAccessId()).build();
                    fillResponseDataError(errorResponse, saveGroupResponseDTO, v);
                } 
                // Erro inesperado
                catch (Exception e) {
                    // Any other exception is logged with the txId and reported as UNKNOWN_ERROR
                    // for this device only; other devices keep going, since the exception is
                    // caught inside the per-device consumer.
                    log.error("SaveGroupRequestEvent failed : txId={} keyAccessId={}", event.getTransaction().getTxId(), saveGroupsRequestDTO.getKeyAccessId(), e);
                    ResponseDTO errorResponse = ResponseDTO.builder().payload(Arrays.asList(PayloadResponseDTO.builder()
                    .pendencyId(saveGroupsRequestDTO.getPendencyIdByChannelId(v.getChannelId()))
                    .channelId(v.getChannelId()).name(v.getName()).source(SourceEnum.MODULE.name()).status(Constants.UNKNOWN_ERROR).build()))
                    .keyAccessId(saveGroupsRequestDTO.getKeyAccessId()).build();
                    fillResponseDataError(errorResponse, saveGroupResponseDTO, v);
                }
            };

            Consumer<Collection<ConfigRequestDTO>> saveGroupsOnDevices = (values) -> {
                // A request whose channelIds is null selects no device, so its response gets no
                // device entries from this step.
                values.parallelStream().filter((v) -> {
                    // INFO: Roda apenas nas guaritas presentes no payload
                    if (saveGroupsRequestDTO.getChannelIds() != null && saveGroupsRequestDTO.getChannelIds().contains(v.getChannelId())) {
                        return true;
                    }
                    return false;
                }).forEach((v) -> {
                    saveGroupsOnDevice.accept(v);
                });
            };
            // forEach on the parallel stream returns only after every selected device is handled,
            // so the response is complete when returned, although queued disable tasks may still
            // be running.
            saveGroupsOnDevices.accept(channelMap.values());
            return saveGroupResponseDTO;
        }).collect(Collectors.toList());
        // size counts requests, not devices.
        log.info("Finish request to save groups : txId={}, useFastResponse={}, size={}, time={}ms", 
            event.getTransaction().getTxId(), event.getTransaction().isUseFastResponse(), event.getTransaction().getPayload().size(), System.currentTimeMillis()-init);
            // The responses for all requests travel together in one transaction that keeps the
            // incoming txId and queueName.
            TransactionDTO<List<SaveGroupsResponseDTO>> tx = new TransactionDTO<>(event.getTransaction().getTxId(), saveGroupsResponseDTOList, false, true, event.getTransaction().getQueueName());
            eventPublisherService.post(new SaveGroupsResponseEvent(this, tx));
    }

    /*
     * INFO: Processa o salvamento dos grupos de acesso casos as guaritas estejam disponiveis
     */
    private List<HikvisionResponseStatus> saveGroups(SaveGroupRequestDTO dto, ConfigRequestDTO config) {
        // Device statuses are split by whether statusCode equals Constants.OK; in the end only one
        // status is returned.
        List<HikvisionResponseStatus> errorList = new ArrayList<>();
        List<HikvisionResponseStatus> successList = new ArrayList<>();
        if (dto.getGroups() != null && !dto.getGroups().isEmpty()) {
            // INFO: Valida o suporte a quantidade de grupos
            int maxPlanNo = config.getUserRightWeekPlanCfgCapabilities().map(HikvisionUserRightWeekPlanCfgCapabilities::getMaxPlanNo).orElse(0);
            // Plan numbers are handed out from 2 upward; disableNotUsedGroupsId assumes this same
            // start when it works out which plans are left over.
            AtomicInteger hikWeekPlanNo = new AtomicInteger(2);
            // The sequential, sorted stream makes each group's plan number depend only on the set
            // of ids: for ids 7, 3 and 5, groups 3, 5 and 7 get plans 2, 3 and 4.
            dto.getGroups()
            .stream()
            .sorted(Comparator.comparingInt(g -> g.getId()))
            .forEachOrdered((group) -> {
                Integer weekPlanNo = hikWeekPlanNo.getAndIncrement();
                // A group that does not fit is counted as OK, not as an error. With maxPlanNo 3,
                // group 7 above gets plan 4 and is skipped, while the request can still report
                // success.
                if (maxPlanNo <= 0 || weekPlanNo > maxPlanNo) {
                    log.warn("Group not added because greater than maxPlanNo : weekPlanNo={}, groupId={}, maxPlanNo={}, commInfo={}:{}", 
                        hikWeekPlanNo, group.getId(), maxPlanNo, config.getIp(), config.getPort1());
                    successList.add(HikvisionResponseStatus.builder().requestURL("").statusCode(Constants.OK).statusString("OK").subStatusCode("OK").build());
                    return;
                }
                // An empty Optional adds nothing to either list.
                Optional<HikvisionResponseStatus> status = groupServiceClient.saveGroup(weekPlanNo, group, config);
                status.ifPresent(st -> {
                    if (Constants.OK.equals(st.getStatusCode())) {
                        successList.add(st);
                    }
                    else {
                        errorList.add(st);
                    }
                });
            });

            // Any error wins: the first error in sorted-group order is the only status returned,
            // even if other groups saved fine. Otherwise the first success is returned.
            if (!errorList.isEmpty()) {
                HikvisionResponseStatus el = errorList.get(0);
                errorList.clear();
                errorList.add(el);
                return errorList;
            }
            else {
                HikvisionResponseStatus el = successList.get(0);
                successList.clear();
                successList.add(el);
                return successList;
            }
        }
        else {
            // A null or empty group list is reported as OK without contacting the device. The
            // caller still queues the cleanup, which then disables plans from 2 upward, for
            // example plans 2 through 12 when maxPlanNo is 64.
            successList.add(HikvisionResponseStatus.builder().requestURL("").statusCode(Constants.OK).statusString("OK").subStatusCode("OK").build());
            log.warn("Group list is null or empty : dto={}, commInfo={}:{}", dto, config.getIp(), config.getPort1());
            return successList;
        }
    }

    /**
     * Disables the plan numbers just above those the last save assigned. It only touches a bounded
     * window: the plan right after the last one written, plus at most ten more, capped at
     * maxPlanNo.
     */
    private void disableNotUsedGroupsId(SaveGroupRequestDTO dto, ConfigRequestDTO config) {
        // Valida o suporte a quantidade de grupos, antes é validado se o equipamento suporta grupos
        if (!groupServiceClient.isSupportGroupsCfg(config, false)) {
            return;
        }

        int maxPlanNo = config.getUserRightWeekPlanCfgCapabilities().map(HikvisionUserRightWeekPlanCfgCapabilities::getMaxPlanNo).orElse(0);
        // Without known capabilities there is no upper bound to work against, so nothing is
        // disabled.
        if (maxPlanNo <= 0) {
            return;
        }

        // Deve desativar o grupos nao atualizados; os planos gerados comecam em 2
        int generatedMaxGroupId = (dto.getGroups() == null ? 0 : dto.getGroups().size()) + 1;
        // Plans start at 2, so n groups occupy plans 2 to n+1 and the first leftover is n+2. With
        // 3 groups, plans 2 to 4 are used and disabling starts at 5. The count includes groups
        // that saveGroups skipped.
        int generatedFirstGroupIdToStartDisable = generatedMaxGroupId + 1;
        // If the first leftover is already above maxPlanNo, there is nothing above the written
        // plans to disable.
        if (generatedFirstGroupIdToStartDisable <= maxPlanNo) {
            // rangeClosed includes both ends, so up to eleven plans are disabled. With a first
            // leftover of 5 and maxPlanNo 64, that is plans 5 through 15; with maxPlanNo 8, it is
            // plans 5 through 8. Plans above this window are not touched.
            IntStream.rangeClosed(generatedFirstGroupIdToStartDisable, Math.min(generatedFirstGroupIdToStartDisable+10, maxPlanNo)).parallel().forEach((disabledGroupId) -> {
                groupServiceClient.disableGroupById(disabledGroupId, config);
            });
        } else {
            log.warn("Generated first groupId to disable is greater than maxPlanNo : generatedFirstGroupIdToStartDisable={}, maxPlanNo={}, commInfo={}:{}", 
                generatedFirstGroupIdToStartDisable, maxPlanNo, config.getIp(), config.getPort1());
        }
    }

    /*
     * INFO: Adiciona o response de resposta de modulo de acordo com as respostas do equipamento
     * */
    private void fillResponseData(List<? extends HikvisionResponseStatus> response,
            HikvisionModuleResponseDTO hikvisionModuleResponseDTO, ConfigRequestDTO config, Integer pendencyId) {
        // Builds one payload per device status with source HIKVISION. An OK status code becomes
        // Constants.SUCCESS, and any other code is passed through unchanged; statistics are copied
        // as they are.
        List<PersonPayloadResponseDTO> listPayload = new ArrayList<PersonPayloadResponseDTO>();

        response.forEach(subject -> {
            PersonPayloadResponseDTO payload = PersonPayloadResponseDTO.builder().pendencyId(pendencyId)
            .channelId(config.getChannelId()).name(config.getName()).source(SourceEnum.HIKVISION.toString()).status(subject.getStatusCode().equals(Constants.OK) ? Constants.SUCCESS : subject.getStatusCode())
            .statistics(subject.getStatistics()).build();
            listPayload.add(payload);
        });

        // Appends to the response that all device workers of the same request write into.
        hikvisionModuleResponseDTO.addPayload(listPayload);
    }

    /*
     * INFO: Adiciona o response de resposta de modulo de acordo com um response de erro que é enviado previamente pelo module
     * */
    private void fillResponseDataError(ResponseDTO errorResponse, HikvisionModuleResponseDTO hikvisionModuleResponseDTO, ConfigRequestDTO config) {
        // Copies pendencyId, source, status and statistics from each prepared error payload, but
        // takes channelId and name from the given device config.
        List<PersonPayloadResponseDTO> listPayload = new ArrayList<PersonPayloadResponseDTO>();

        errorResponse.getPayload().forEach(payload -> {
            PersonPayloadResponseDTO dto = PersonPayloadResponseDTO.builder().pendencyId(payload.getPendencyId())
            .channelId(config.getChannelId()).name(config.getName()).source(payload.getSource()).status(payload.getStatus()).statistics(payload.getStatistics())
            .build();
            listPayload.add(dto);
        });

        hikvisionModuleResponseDTO.addPayload(listPayload);
    }
    
    /*
     * INFO: Lê o grupos de uma guarita
     * */
    @Async
    @EventListener
    public void handler(ReadGroupsRequestEvent event) {
        long init = System.currentTimeMillis();
        ReadGroupRequestDTO request = event.getRequest();
        log.info("Request to read groups : mode={}, channelId={}, groupId={}, init={}", request.getMode(), request.getChannelId(), request.getGroupId(), init);
        Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();
        // Selects devices only if they support group configuration and groupId is set; then mode
        // "all" takes all of them, and otherwise only the device with the matching channelId. A
        // null groupId selects nothing, so only the start and finish lines are logged.
        channelMap.values().parallelStream().filter((v) -> {
            // Se não for controle de acessos, não le
            if (!v.isSupportGroupsCfg()) return false;

            // Se o groupId for nulo, não le (erro)
            if (request.getGroupId() == null) return false;

            // Todos
            if ("all".equals(request.getMode())) return true;

            // ChannelId
            if (request.getChannelId()!= null && request.getChannelId().equals(v.getChannelId())) return true;

            return false;
        }).forEach((v) -> {
            // groupId is used directly as the device plan number, unlike the save path, which
            // numbers plans from 2. Both results are only written to the debug log; nothing is
            // published back.
            Optional<HikvisionUserRightWeekPlanCfg> weekPlanCfg = groupServiceClient.findUserRightWeekPlanCfgById(v, request.getGroupId(), 1);
            log.debug("Readed UserRightWeekPlanCfg : groupId={}, ret={}, commInfo={}:{}", request.getGroupId(), weekPlanCfg, v.getIp(), v.getPort1());

            Optional<HikvisionUserRightPlanTemplate> planTemplate = groupServiceClient.findUserRightPlanTemplateById(v, request.getGroupId(), 1);
            log.debug("Readed UserRightPlanTemplate : groupId={}, ret={}, commInfo={}:{}", request.getGroupId(), planTemplate, v.getIp(), v.getPort1());
        });
        log.info("Finish request to read groups : mode={}, channelId={}, time={}ms", request.getMode(), request.getChannelId(), System.currentTimeMillis()-init);
    }

    /*
     * INFO: Reseta um grupo em uma guarita especifica ou em todas as guaritas
     * */
    @Async
    @EventListener
    public void handler(ResetGroupsRequestEvent event) {
        long init = System.currentTimeMillis();
        ResetGroupRequestDTO request = event.getRequest();
        log.info("Request to reset groups : mode={}, channelId={}, groupId={}, active={}, init={}", request.getMode(), request.getChannelId(), request.getGroupId(), request.isActive(), init);
        Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();
        // Same device selection as the read handler.
        channelMap.values().parallelStream().filter((v) -> {
            // Se não for controle de acessos, não reseta
            if (!v.isSupportGroupsCfg()) return false;

            // Se o groupId for nulo, não reseta (erro)
            if (request.getGroupId() == null) return false;

            // Todos
            if ("all".equals(request.getMode())) return true;

            // ChannelId
            if (request.getChannelId()!= null && request.getChannelId().equals(v.getChannelId())) return true;

            return false;
        }).forEach((v) -> {
            // Builds a group with one period covering the whole day, 00:00:00 to 24:00:00. Every
            // weekday and holidays are set to the requested active flag, so one flag sets or
            // clears all days at once.
            KeyAccessGroupDTO group = KeyAccessGroupDTO.builder()
                .id(request.getGroupId())
                .description(String.format("%s-WeekPlanCfg (24h/7d)", request.getGroupId()))
                .active(request.isActive())
                .periods(List.of(
                    KeyAccessPeriodDTO.builder()
                    .id(1)
                    .description(String.format("%s-TimeSegment (24h/7d)", request.getGroupId()))
                    .start("00:00:00")
                    .end("24:00:00")
                    .monday(request.isActive())
                    .tuesday(request.isActive())
                    .wednesday(request.isActive())
                    .thursday(request.isActive())
                    .friday(request.isActive())
                    .saturday(request.isActive())
                    .sunday(request.isActive())
                    .holiday(request.isActive())
                    .build()))
                .build();

            // Written under plan number groupId itself, with no offset of 2, so resetting plan 2
            // hits the plan the save path gives its lowest-id group. The status is only logged.
            Optional<HikvisionResponseStatus> status = groupServiceClient.saveGroup(request.getGroupId(), group, v);
            log.debug("Reset result : groupId={}, status={}, commInfo={}:{}", request.getGroupId(), status, v.getIp(), v.getPort1());
        });
        log.info("Finish request to reset groups : mode={}, channelId={}, groupId={}, time={}ms", request.getMode(), request.getChannelId(), request.getGroupId(), System.currentTimeMillis()-init);
    }
}
