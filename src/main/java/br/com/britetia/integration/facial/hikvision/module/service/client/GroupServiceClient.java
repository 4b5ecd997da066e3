/*
 * Reads and writes a device's access-control schedules over HTTP: a weekly plan
 * (UserRightWeekPlanCfg) and the plan template (UserRightPlanTemplate) that points at it, both
 * stored under the same number. saveGroup turns a KeyAccessGroupDTO and its periods into a week
 * plan and PUTs it, and only when that answer carries Constants.OK does it PUT the template.
 * disableGroupById reads a template back and rewrites it disabled. Both first check, under a lock,
 * that the device's access-control capabilities are loaded onto the ConfigRequestDTO.
 * findAndSetGroupsCapabilities caches the per-endpoint limits that the period check and the
 * template-name cut read. Each HTTP call retries itself recursively up to Constants.MAX_ATTEMPTS.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.service.SettingService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionResponseStatus;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightPlanTemplate;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightPlanTemplateCapabilities;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightWeekPlanCfg;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserRightWeekPlanCfgCapabilities;
import br.com.britetia.integration.facial.hikvision.module.service.dto.KeyAccessGroupDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.KeyAccessPeriodDTO;
import br.com.britetia.integration.facial.hikvision.module.service.helper.HikvisionHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds no per-device state of its own: device address, credentials and cached capabilities all
 * travel in the ConfigRequestDTO passed to each method, so one instance serves every device.
 */
@Service
public class GroupServiceClient {
    
    private static final Logger log = LoggerFactory.getLogger(GroupServiceClient.class);
    
    /**
     * The order of this array fixes the order in which week plan entries are built for each
     * period, Sunday first. Each name is also the key of its per-day period counter and is passed
     * to isWeekEnable and createWeekPlanCfg.
     */
    private static final String[] WEEK_DAYS = new String[]{
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };
    
    /**
     * Source of the raw capability data; isSupportGroupsCfg and findAndSetGroupsCapabilities are
     * its only users here.
     */
    protected final CapabilitiesServiceClient capabilitiesServiceClient;
    protected final ApplicationProperties appProperties;
    protected final ObjectMapper objectMapper;
    protected final XmlMapper xmlMapperWithDeclaration;
    protected final XmlMapper xmlMapperWithoutDeclaration;
    protected final SettingService settingService;
    protected final RestTemplateDigestCreator restTemplateDigestCreator;
    protected final LinkedMultiValueMap<String, String> defaultJsonFormatQueryParams;
    
    /**
     * The two XmlMapper beans share a type, so the qualifiers pick them by bean name; the
     * constructor also builds a one-entry format=json query map.
     */
    public GroupServiceClient(CapabilitiesServiceClient capabilitiesServiceClient,
                             ApplicationProperties appProperties,
                             ObjectMapper objectMapper,
                             @Qualifier("xmlMapperWithDeclaration") XmlMapper xmlMapperWithDeclaration,
                             @Qualifier("xmlMapperWithoutDeclaration") XmlMapper xmlMapperWithoutDeclaration,
                             SettingService settingService,
                             RestTemplateDigestCreator restTemplateDigestCreator) {
        this.capabilitiesServiceClient = capabilitiesServiceClient;
        this.appProperties = appProperties;
        this.objectMapper = objectMapper;
        this.xmlMapperWithDeclaration = xmlMapperWithDeclaration;
        this.xmlMapperWithoutDeclaration = xmlMapperWithoutDeclaration;
        this.settingService = settingService;
        this.restTemplateDigestCreator = restTemplateDigestCreator;
        this.defaultJsonFormatQueryParams = new LinkedMultiValueMap<>();
        this.defaultJsonFormatQueryParams.add("format", "json");
    }
    
    /**
     * Reads one week plan by its number. attempt counts tries made so far, and the method recurses
     * with attempt+1 while attempt is below Constants.MAX_ATTEMPTS, so a first call with 1 allows
     * MAX_ATTEMPTS tries in total. Any failure, after retries, ends in an empty Optional rather
     * than an exception, so callers cannot tell a missing plan from an unreachable device.
     */
    public Optional<HikvisionUserRightWeekPlanCfg> findUserRightWeekPlanCfgById(ConfigRequestDTO configDTO, Integer id, int attempt) {
        String url = null;
        try {
            // The {weekPlanNo} placeholder is filled from id and then encoded. The scheme comes
            // from settings, while host and port come from the config, and the port used is
            // getPort1.
            url = UriComponentsBuilder.newInstance()
                .scheme(settingService.getHttpScheme())
                .host(configDTO.getIp())
                .port(configDTO.getPort1())
                .path("/ISAPI/AccessControl/UserRightWeekPlanCfg/{weekPlanNo}")
                .queryParam("format", "json")
                .buildAndExpand(id)
                .encode()
                .toUriString();
            
            log.debug(
                "Request to find an UserRightWeekPlanCfg by id : url={}, commInfo={}:{}, attempt={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                attempt
            );
            
            // A new RestTemplate is built on each call from the config's login and password, plus
            // a URL that depends on the static AlarmStreamCallback.isSecure() flag, so credential
            // changes on the config apply from the next try.
            var restTemplate = this.restTemplateDigestCreator.digestWithEnableRootWrap(
                configDTO.getLogin(),
                configDTO.getPassword(),
                configDTO.getUrl(AlarmStreamCallback.isSecure())
            );
            
            // A GET with no body; the JSON answer is mapped straight into
            // HikvisionUserRightWeekPlanCfg.
            var response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                null,
                HikvisionUserRightWeekPlanCfg.class
            );
            
            log.debug(
                "Find an UserRightWeekPlanCfg by id response : url={}, commInfo={}:{}, response={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                response
            );
            
            // An empty response body becomes Optional.empty, the same result as a failure.
            return Optional.ofNullable(response.getBody());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            // Only connection failures and 4xx responses reach this branch. 5xx responses raise
            // HttpServerErrorException, which is not listed here, so they fall to the generic
            // catch below with no retry.
            if (attempt < Constants.MAX_ATTEMPTS) {
                // A 401 is retried at once, with no sleep and a newly built RestTemplate on the
                // recursive call.
                if ((e instanceof HttpClientErrorException) && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn(
                        "retrying 401 : commInfo={}:{}", configDTO.getIp(), configDTO.getPort1()
                    );
                    attempt++;
                    return this.findUserRightWeekPlanCfgById(configDTO, id, attempt);
                } else {
                    // Connection failures and the other 4xx codes wait Constants.TIME_TO_SLEEP
                    // before the request is rebuilt from scratch by the recursive call.
                    HikvisionHelper.sleep(Constants.TIME_TO_SLEEP);
                    attempt++;
                    return this.findUserRightWeekPlanCfgById(configDTO, id, attempt);
                }
            } else {
                // Retries are used up. The 4xx body is logged along with the exception, which
                // SLF4J prints as a stack trace because it is the last argument beyond the
                // placeholders.
                if (e instanceof HttpClientErrorException err) {
                    log.error(
                        "Find an UserRightWeekPlanCfg by id error : url={}, commInfo={}:{}, response={}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        err.getResponseBodyAsString(),
                        e
                    );
                } else {
                    log.error(
                        "Find an UserRightWeekPlanCfg by id error : url={}, commInfo={}:{}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        e
                    );
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a 5xx response, is logged once and not retried.
            log.error(
                "Find an UserRightWeekPlanCfg by id error : url={}, commInfo={}:{}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                e
            );
        }
        
        // Reached only after an error has been logged.
        return Optional.empty();
    }
    
    /**
     * Builds the week plan body from the group's periods and hands it to the overload that sends
     * it. Each weekday keeps its own period id counter across all periods, so ids are numbered per
     * day in the order the periods appear in kaPeriods. The plan's enable flag follows
     * kaGroup.isActive(), and attempt is passed through unchanged.
     */
    public Optional<HikvisionResponseStatus> saveUserRightWeekPlanCfg(
        ConfigRequestDTO configDTO,
        Integer weekPlanNo,
        KeyAccessGroupDTO kaGroup,
        int attempt,
        List<KeyAccessPeriodDTO> kaPeriods
    ) {
        var weekPlanCfg = new ArrayList<HikvisionUserRightWeekPlanCfg.WeekPlanCfg>();
        // Per-day counters keyed by the names in WEEK_DAYS. AtomicInteger serves as a mutable
        // holder the forEach lambda can change, since locals it captures must be effectively
        // final.
        var hikWeekIdMap = new HashMap<String, AtomicInteger>();
        kaPeriods.forEach(kaPeriod -> {
            for (String w : WEEK_DAYS) {
                // compute creates the counter at 0 the first time a day is seen and returns the
                // existing one afterwards, so every period shares the same counter for that day.
                var hikPeriodId = hikWeekIdMap.compute(w, (k, v) -> {
                    if (v == null) v = new AtomicInteger(0);
                    return v;
                });
                // Candidate id for this period on this day. Example: with periods P1 enabled
                // Monday to Friday and P2 enabled Monday and Saturday, Monday gets ids 1 (P1) and
                // 2 (P2), while Saturday gets id 1 for P2 because P1 handed its Saturday id back.
                var periodId = hikPeriodId.incrementAndGet();
                // isValid is checked before isWeekEnable, against the device limits cached on the
                // config. When it fails, the counter keeps its increment, so the next period on
                // that day gets the following id.
                if (kaPeriod.isValid(periodId, configDTO.getUserRightWeekPlanCfgCapabilities())) {
                    if (kaPeriod.isWeekEnable(w)) {
                        var wpCfg = kaPeriod.createWeekPlanCfg(periodId, w);
                        weekPlanCfg.add(wpCfg);
                    } else {
                        //need refresh weekId when has one or more week disable, to apply best usage the idx period
                        hikPeriodId.decrementAndGet();
                    }
                } else {
                    // An invalid period is skipped for that day only; the other days and periods
                    // are still built.
                    log.warn("KeyAccess period is not valid : kaPeriod={}, kaGroupId={}, week={}, commInfo={}:{}",
                        kaPeriod,
                        kaGroup.getId(),
                        w,
                        configDTO.getIp(),
                        configDTO.getPort1()
                    );
                }
            }
        });
        
        // An empty kaPeriods list still yields a plan, with an empty WeekPlanCfg list.
        var userRightWeekPlanCfg = HikvisionUserRightWeekPlanCfg.builder()
            .userRightWeekPlanCfg(HikvisionUserRightWeekPlanCfg.UserRightWeekPlanCfg.builder()
                .enable(kaGroup.isActive())
                .weekPlanCfg(weekPlanCfg)
                .build()
            )
            .build();
        
        return this.saveUserRightWeekPlanCfg(configDTO, weekPlanNo, userRightWeekPlanCfg, attempt);
    }
    
    /**
     * Sends a prebuilt week plan with PUT to the plan numbered weekPlanNo. Retries follow the same
     * rules as findUserRightWeekPlanCfgById. On final failure it returns nokStatus() instead of an
     * empty Optional, so any call that ends in a caught error still gives callers a present
     * Optional.
     */
    public Optional<HikvisionResponseStatus> saveUserRightWeekPlanCfg(
        ConfigRequestDTO configDTO,
        Integer weekPlanNo,
        HikvisionUserRightWeekPlanCfg userRightWeekPlanCfg,
        int attempt
    ) {
        String url = null;
        try {
            url = UriComponentsBuilder.newInstance()
                .scheme(settingService.getHttpScheme())
                .host(configDTO.getIp())
                .port(configDTO.getPort1())
                .path("/ISAPI/AccessControl/UserRightWeekPlanCfg/{weekPlanNo}")
                .queryParam("format", "json")
                .buildAndExpand(weekPlanNo)
                .encode()
                .toUriString();
            
            log.debug(
                "Request to save an UserRightWeekPlanCfg : url={}, commInfo={}:{}, userRightWeekPlanCfg={}, attempt={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                userRightWeekPlanCfg,
                attempt
            );
            
            var httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            
            // Only the inner UserRightWeekPlanCfg object becomes the request body, while the
            // answer is read as a HikvisionResponseStatus.
            var httpEntity = new HttpEntity<>(userRightWeekPlanCfg.getUserRightWeekPlanCfg(), httpHeaders);
            
            var restTemplate = this.restTemplateDigestCreator.digestWithEnableRootWrap(
                configDTO.getLogin(),
                configDTO.getPassword(),
                configDTO.getUrl(AlarmStreamCallback.isSecure())
            );
            
            var response = restTemplate.exchange(
                url,
                HttpMethod.PUT,
                httpEntity,
                HikvisionResponseStatus.class
            );
            
            log.debug(
                "Save an UserRightWeekPlanCfg response : url={}, commInfo={}:{}, response={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                response
            );
            
            // A device answer with an empty body gives Optional.empty, which saveGroup's map
            // passes on as an empty result.
            return Optional.ofNullable(response.getBody());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (attempt < Constants.MAX_ATTEMPTS) {
                if ((e instanceof HttpClientErrorException) && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn(
                        "retrying 401 : commInfo={}:{}", configDTO.getIp(), configDTO.getPort1()
                    );
                    attempt++;
                    return this.saveUserRightWeekPlanCfg(configDTO, weekPlanNo, userRightWeekPlanCfg, attempt);
                } else {
                    // The same unchanged plan is resent on each retry until attempt reaches
                    // Constants.MAX_ATTEMPTS, so a body the device rejects with a 4xx is sent
                    // again each time.
                    HikvisionHelper.sleep(Constants.TIME_TO_SLEEP);
                    attempt++;
                    return this.saveUserRightWeekPlanCfg(configDTO, weekPlanNo, userRightWeekPlanCfg, attempt);
                }
            } else {
                if (e instanceof HttpClientErrorException err) {
                    log.error(
                        "Save an UserRightWeekPlanCfg error : commInfo={}:{}, response={}",
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        err.getResponseBodyAsString(),
                        e
                    );
                } else {
                    log.error(
                        "Save an UserRightWeekPlanCfg error : commInfo={}:{}",
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        e
                    );
                }
            }
        } catch (Exception e) {
            log.error(
                "Save an UserRightWeekPlanCfg error : commInfo={}:{}",
                configDTO.getIp(),
                configDTO.getPort1(),
                e
            );
        }
        
        // nokStatus() is never null, so this Optional is always present.
        return Optional.ofNullable(nokStatus());
    }
    
    /**
     * Reads one plan template by number, with the same URL building, retry and empty-on-failure
     * rules as findUserRightWeekPlanCfgById. disableGroupById calls it with attempt 0, which
     * allows one more try than the saves that start at 1.
     */
    public Optional<HikvisionUserRightPlanTemplate> findUserRightPlanTemplateById(ConfigRequestDTO configDTO, Integer id, int attempt) {
        String url = null;
        try {
            url = UriComponentsBuilder.newInstance()
                .scheme(settingService.getHttpScheme())
                .host(configDTO.getIp())
                .port(configDTO.getPort1())
                .path("/ISAPI/AccessControl/UserRightPlanTemplate/{templateNo}")
                .queryParam("format", "json")
                .buildAndExpand(id)
                .encode()
                .toUriString();
            
            log.debug(
                "Request to find an UserRightPlanTemplate by id : url={}, commInfo={}:{}, attempt={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                attempt
            );
            
            var restTemplate = this.restTemplateDigestCreator.digestWithEnableRootWrap(
                configDTO.getLogin(),
                configDTO.getPassword(),
                configDTO.getUrl(AlarmStreamCallback.isSecure())
            );
            
            // Same pattern as the week plan read, mapped into HikvisionUserRightPlanTemplate;
            // disableGroupById edits and resends this object.
            var response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                null,
                HikvisionUserRightPlanTemplate.class
            );
            
            log.debug(
                "Find an UserRightPlanTemplate by id response : url={}, commInfo={}:{}, response={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                response
            );
            
            return Optional.ofNullable(response.getBody());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (attempt < Constants.MAX_ATTEMPTS) {
                if ((e instanceof HttpClientErrorException) && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn(
                        "retrying 401 : commInfo={}:{}", configDTO.getIp(), configDTO.getPort1()
                    );
                    attempt++;
                    return this.findUserRightPlanTemplateById(configDTO, id, attempt);
                } else {
                    HikvisionHelper.sleep(Constants.TIME_TO_SLEEP);
                    attempt++;
                    return this.findUserRightPlanTemplateById(configDTO, id, attempt);
                }
            } else {
                if (e instanceof HttpClientErrorException err) {
                    log.error(
                        "Find an UserRightPlanTemplate by id error : url={}, commInfo={}:{}, response={}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        err.getResponseBodyAsString(),
                        e
                    );
                } else {
                    log.error(
                        "Find an UserRightPlanTemplate by id error : url={}, commInfo={}:{}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        e
                    );
                }
            }
        } catch (Exception e) {
            log.error(
                "Find an UserRightPlanTemplate by id error : url={}, commInfo={}:{}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                e
            );
        }
        
        return Optional.empty();
    }
    
    /**
     * Builds the template that links the group to week plan weekPlanNo. The name is
     * "<id>-<description>", cut to the device's maxTemplateName, or to 32 characters when no
     * template capabilities are cached. Example: id 7 with description "Main entrance staff" gives
     * "7-Main entrance staff", 21 characters. It is kept whole under 32, but cut to "7-Main
     * entrance " if the device reports 16.
     */
    public Optional<HikvisionResponseStatus> saveUserRightPlanTemplate(
        ConfigRequestDTO configDTO,
        Integer weekPlanNo,
        KeyAccessGroupDTO kaGroup,
        int attempt
    ) {
        var userRightPlanTemplate = HikvisionUserRightPlanTemplate.builder()
            .userRightPlanTemplate(HikvisionUserRightPlanTemplate.UserRightPlanTemplate.builder()
                .weekPlanNo(weekPlanNo)
                .enable(kaGroup.isActive())
                .holidayGroupNo("")
                .templateName(
                    StringUtils.substring(
                        String.format("%d-%s", kaGroup.getId(), kaGroup.getDescription()),
                        0,
                        configDTO.getUserRightPlanTemplateCapabilities().map(HikvisionUserRightPlanTemplateCapabilities::getMaxTemplateName).orElse(32)
                    )
                )
                .build()
            )
            .build();
        
        // The number is read back from the built template, where it equals weekPlanNo, so the
        // template is stored under the same number as its week plan.
        return this.saveUserRightPlanTemplate(
            configDTO,
            userRightPlanTemplate.getUserRightPlanTemplate().getWeekPlanNo(),
            userRightPlanTemplate,
            attempt
        );
    }
    
    /**
     * PUTs a template under number weekPlanNo, following the shared retry rules. In addition, a
     * non-401 4xx whose JSON body reports subStatusCode beyondARGSRangeLimit with errorMsg
     * templateName halves the name before the next try. This changes the caller's object in place,
     * and the shortened name stays on it after the call returns.
     */
    public Optional<HikvisionResponseStatus> saveUserRightPlanTemplate(
        ConfigRequestDTO configDTO,
        Integer weekPlanNo,
        HikvisionUserRightPlanTemplate userRightPlanTemplate,
        int attempt
    ) {
        String url = null;
        try {
            url = UriComponentsBuilder.newInstance()
                .scheme(settingService.getHttpScheme())
                .host(configDTO.getIp())
                .port(configDTO.getPort1())
                .path("/ISAPI/AccessControl/UserRightPlanTemplate/{weekPlanNo}")
                .queryParam("format", "json")
                .buildAndExpand(weekPlanNo)
                .encode()
                .toUriString();
            
            log.debug(
                "Request to save an UserRightPlanTemplate : url={}, commInfo={}:{}, userRightPlanTemplate={}, attempt={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                userRightPlanTemplate,
                attempt
            );
            
            var httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            // Only the inner template object is sent as the body, the same pattern as the week
            // plan save.
            var httpEntity = new HttpEntity<>(userRightPlanTemplate.getUserRightPlanTemplate(), httpHeaders);
            
            var restTemplate = this.restTemplateDigestCreator.digestWithEnableRootWrap(
                configDTO.getLogin(),
                configDTO.getPassword(),
                configDTO.getUrl(AlarmStreamCallback.isSecure())
            );
            
            var response = restTemplate.exchange(
                url,
                HttpMethod.PUT,
                httpEntity,
                HikvisionResponseStatus.class
            );
            
            log.debug(
                "Save an UserRightPlanTemplate response : url={}, commInfo={}:{}, response={}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                response
            );
            
            return Optional.ofNullable(response.getBody());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            if (attempt < Constants.MAX_ATTEMPTS) {
                if ((e instanceof HttpClientErrorException) && HttpStatus.UNAUTHORIZED.equals(((HttpClientErrorException) e).getStatusCode())) {
                    log.warn(
                        "retrying 401 : commInfo={}:{}", configDTO.getIp(), configDTO.getPort1()
                    );
                    attempt++;
                    return this.saveUserRightPlanTemplate(configDTO, weekPlanNo, userRightPlanTemplate, attempt);
                } else {
                    HikvisionHelper.sleep(Constants.TIME_TO_SLEEP);
                    // The sleep happens first. Then a 4xx body, if present, is parsed as a status
                    // to decide whether the name is too long; a ResourceAccessException skips this
                    // check.
                    if ((e instanceof HttpClientErrorException) && (((HttpClientErrorException) e).getResponseBodyAsByteArray() != null)) {
                        try {
                            // A body that does not parse as HikvisionResponseStatus raises
                            // IOException, which is logged below; the retry still goes ahead with
                            // the name unchanged.
                            HikvisionResponseStatus status = this.objectMapper.readValue(((HttpClientErrorException) e).getResponseBodyAsByteArray(), HikvisionResponseStatus.class);
                            if ("beyondARGSRangeLimit".equals(status.getSubStatusCode()) && "templateName".equals(status.getErrorMsg())) {
                                // Halving uses integer division and repeats on each rejected try:
                                // a 20-character name becomes 10, then 5, then 2 characters, with
                                // the number of cuts bounded by the attempts left.
                                userRightPlanTemplate.getUserRightPlanTemplate().setTemplateName(
                                    userRightPlanTemplate.getUserRightPlanTemplate().getTemplateName().substring(0, userRightPlanTemplate.getUserRightPlanTemplate().getTemplateName().length() / 2)
                                );
                                log.debug(
                                    "Changed UserRightPlanTemplate template name : templateName={}, attempt={}, url={}, commInfo={}:{}",
                                    userRightPlanTemplate.getUserRightPlanTemplate().getTemplateName(),
                                    attempt,
                                    url,
                                    configDTO.getIp(),
                                    configDTO.getPort1()
                                );
                            }
                        } catch (IOException ioException) {
                            log.error(
                                "Changed UserRightPlanTemplate template name error : templateName={}, attempt={}, url={}, commInfo={}:{}",
                                userRightPlanTemplate.getUserRightPlanTemplate().getTemplateName(),
                                attempt,
                                url,
                                configDTO.getIp(),
                                configDTO.getPort1(),
                                ioException
                            );
                        }
                    }
                    attempt++;
                    return this.saveUserRightPlanTemplate(configDTO, weekPlanNo, userRightPlanTemplate, attempt);
                }
            } else {
                if (e instanceof HttpClientErrorException err) {
                    log.error(
                        "Save an UserRightPlanTemplate error : url={}, commInfo={}:{}, response={}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        err.getResponseBodyAsString(),
                        e
                    );
                } else {
                    log.error(
                        "Save an UserRightPlanTemplate error : url={}, commInfo={}:{}",
                        url,
                        configDTO.getIp(),
                        configDTO.getPort1(),
                        e
                    );
                }
            }
        } catch (Exception e) {
            log.error(
                "Save an UserRightPlanTemplate error : url={}, commInfo={}:{}",
                url,
                configDTO.getIp(),
                configDTO.getPort1(),
                e
            );
        }
        
        // As with the week plan save, a caught failure yields a present Optional holding
        // nokStatus().
        return Optional.ofNullable(nokStatus());
    }
    
    /**
     * Writes a group as two dependent PUTs that share weekPlanNo: first the week plan built from
     * group.getPeriods(), then the template. A week plan answer whose status code is not
     * Constants.OK is returned as is, and the template is not written. Both saves start at attempt
     * 1. If the capabilities say groups are unsupported, nothing is sent and a synthetic OK status
     * is returned, so callers treat the device as done.
     */
    public Optional<HikvisionResponseStatus> saveGroup(Integer weekPlanNo, KeyAccessGroupDTO group, ConfigRequestDTO config) {
        if (this.isSupportGroupsCfg(config, false)) {
            return this.saveUserRightWeekPlanCfg(config, weekPlanNo, group, 1, group.getPeriods())
                .map(status -> {
                    if (!Constants.OK.equals(status.getStatusCode())) {
                        return status;
                    }
                    
                    // An empty template result becomes null inside map, which turns the whole
                    // returned Optional empty.
                    return this.saveUserRightPlanTemplate(config, weekPlanNo, group, 1).orElse(null);
                });
        } else {
            log.debug(
                "Save group not run because has no support to UserRightPlanTemplate and/or CardRightWeekPlanCfg : commInfo={}:{}, group={}",
                config.getIp(),
                config.getPort1(),
                group
            );
            // No request was made, so requestURL is empty.
            return Optional.of(HikvisionResponseStatus.builder()
                .requestURL("")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode("OK")
                .build()
            );
        }
    }
    
    /**
     * Disables the template numbered id by reading it and writing it back with enable false; the
     * week plan itself is not touched. A failed read yields nokStatus(), and a write returns the
     * device answer or nokStatus(). A device without group support gets the same synthetic OK as
     * saveGroup.
     */
    public Optional<HikvisionResponseStatus> disableGroupById(int id, ConfigRequestDTO config) {
        log.debug(
            "Request to disable group by id : id={}, commInfo={}:{}",
            id,
            config.getIp(),
            config.getPort1()
        );
        
        HikvisionResponseStatus ret = null;
        if (this.isSupportGroupsCfg(config, false)) {
            ret = this.findUserRightPlanTemplateById(config, id, 0)
                .map(userRightPlanTemplate -> {
                    userRightPlanTemplate.getUserRightPlanTemplate().setEnable(false);
                    // The template's weekPlanNo is forced to id, tying it to the week plan of the
                    // same number whatever the device returned.
                    userRightPlanTemplate.getUserRightPlanTemplate().setWeekPlanNo(id);
                    
                    // A null here empties the map result. So orElseGet below also runs for a write
                    // answered with an empty body, logging it as an unread group and returning
                    // nokStatus().
                    return this.saveUserRightPlanTemplate(config, id, userRightPlanTemplate, 1).orElse(null);
                })
                .orElseGet(() -> {
                    // the lookup gives nothing when the device did not answer it: the group was not disabled
                    log.warn(
                        "Group not read, not disabled : id={}, commInfo={}:{}",
                        id,
                        config.getIp(),
                        config.getPort1()
                    );
                    return nokStatus();
                });
        } else {
            log.debug(
                "Disable group by id not run because has no support to UserRightPlanTemplate and/or CardRightWeekPlanCfg : id={}, commInfo={}:{}",
                id,
                config.getIp(),
                config.getPort1()
            );
            ret = HikvisionResponseStatus.builder()
                .requestURL("")
                .statusCode(Constants.OK)
                .statusString("OK")
                .subStatusCode("OK")
                .build();
        }
        
        // ret is never null on these paths, so the Optional is always present.
        return Optional.ofNullable(ret);
    }
    
    // The status the client answers when the device did not take or did not answer a request
    private static HikvisionResponseStatus nokStatus() {
        return HikvisionResponseStatus.builder()
            .statusCode(-999)
            .statusString("NOK")
            .errorCode(-999l)
            .errorMsg("NOK")
            .build();
    }
    
    /**
     * Answers whether the device supports group configuration. It first loads access-control
     * capabilities onto the config when reload is true or none are cached. A null config gives
     * false without any call.
     */
    public boolean isSupportGroupsCfg(ConfigRequestDTO config, boolean reload) {
        if (config != null) {
            // The lock is this shared client, so capability loads for different devices also wait
            // on one another. Because the check and the set happen together under it, two threads
            // working on the same config do not both fetch when none are cached.
            synchronized (this) {
                if (reload || config.getAcsCapabilities() == null || config.getAcsCapabilities().isEmpty()) {
                    config.setAcsCapabilities(this.capabilitiesServiceClient.getAccessControlCapabilities(config));
                }
            }
            // Read outside the lock, so the answer reflects whatever getAcsCapabilities holds at
            // this point.
            return config.isSupportGroupsCfg();
        }
        return false;
    }
    
    /**
     * Fills the two per-endpoint limit records on the config from raw capability maps. Each is
     * filled only when the device's access-control capabilities advertise the endpoint and no
     * record is cached yet. Nothing happens when access-control capabilities are absent, so
     * isSupportGroupsCfg must have loaded them first. The maps are read by key with unchecked
     * casts, so each expected node must have the shape used below.
     */
    public void findAndSetGroupsCapabilities(ConfigRequestDTO configDTO) {
        configDTO.getAcsCapabilities().ifPresent(capabilities -> {
            // The isEmpty check makes this a one-time fetch per config; a cached record is never
            // refreshed here.
            if (capabilities.isSupportUserRightPlanTemplate() && configDTO.getUserRightPlanTemplateCapabilities().isEmpty()) {
                var ret = this.capabilitiesServiceClient.getUserRightPlanTemplateCapabilities(configDTO);
                log.debug(
                    "getUserRightPlanTemplateCapabilities : ret={}, commInfo={}:{}",
                    ret,
                    configDTO.getIp(),
                    configDTO.getPort1()
                );
                
                // A missing UserRightPlanTemplate node leaves the template record unset, so the
                // next call fetches again.
                var userRightPlanTemplateValue = (Map<String, Object>) ret.get("UserRightPlanTemplate");
                if (userRightPlanTemplateValue != null) {
                    var builder = HikvisionUserRightPlanTemplateCapabilities.builder();
                    
                    var templateNoValue = (Map<String, Object>) userRightPlanTemplateValue.get("templateNo");
                    if (templateNoValue != null) {
                        // Both @min and @max must be present Integer values. A null fails on
                        // unboxing and any other type fails on the cast, and either exception
                        // leaves this method.
                        int min = (Integer) templateNoValue.get("@min");
                        int max = (Integer) templateNoValue.get("@max");
                        builder
                            .minTemplateNo(min)
                            .maxTemplateNo(max);
                    }
                    
                    var templateNameValue = (Map<String, Object>) userRightPlanTemplateValue.get("templateName");
                    if (templateNameValue != null) {
                        int min = (Integer) templateNameValue.get("@min");
                        int max = (Integer) templateNameValue.get("@max");
                        builder
                            .minTemplateName(min)
                            .maxTemplateName(max);
                    }
                    
                    var weekPlanNoValue = (Map<String, Object>) userRightPlanTemplateValue.get("weekPlanNo");
                    if (weekPlanNoValue != null) {
                        int min = (Integer) weekPlanNoValue.get("@min");
                        int max = (Integer) weekPlanNoValue.get("@max");
                        builder
                            .minWeekPlanNo(min)
                            .maxWeekPlanNo(max);
                    }
                    
                    // Only limits whose nodes were present are set on the builder.
                    // saveUserRightPlanTemplate reads maxTemplateName from this record.
                    configDTO.setUserRightPlanTemplateCapabilities(Optional.of(builder.build()));
                }
            }
            
            // Gated on isSupportCardRightWeekPlanCfg and on no week plan record being cached yet.
            if (capabilities.isSupportCardRightWeekPlanCfg() && configDTO.getUserRightWeekPlanCfgCapabilities().isEmpty()) {
                var ret = this.capabilitiesServiceClient.getUserRightWeekPlanCfgCapabilities(configDTO);
                log.debug(
                    "getUserRightWeekPlanCfgCapabilities : ret={}, commInfo={}:{}",
                    ret,
                    configDTO.getIp(),
                    configDTO.getPort1()
                );
                
                var userRightWeekPlanCfgValue = (Map<String, Object>) ret.get("UserRightWeekPlanCfg");
                if (userRightWeekPlanCfgValue != null) {
                    var builder = HikvisionUserRightWeekPlanCfgCapabilities.builder();
                    
                    var planNoValue = (Map<String, Object>) userRightWeekPlanCfgValue.get("planNo");
                    if (planNoValue != null) {
                        int min = (Integer) planNoValue.get("@min");
                        int max = (Integer) planNoValue.get("@max");
                        builder
                            .minPlanNo(min)
                            .maxPlanNo(max);
                    }
                    
                    // WeekPlanCfg carries maxSize, the allowed week values and the id range, each
                    // read only when its node is present. maxSize must be a present Integer once
                    // the node exists.
                    var weekPlanCfgValue = (Map<String, Object>) userRightWeekPlanCfgValue.get("WeekPlanCfg");
                    if (weekPlanCfgValue != null) {
                        int maxSize = (Integer) weekPlanCfgValue.get("maxSize");
                        builder.maxSizeWeekPlanCfg(maxSize);
                        
                        var weekValue = (Map<String, Object>) weekPlanCfgValue.get("week");
                        if (weekValue != null) {
                            // @opt is a single string. split on commas keeps any spaces around the
                            // entries and gives one entry per part, so "a,b" gives two.
                            var opt = (String) weekValue.get("@opt");
                            if (opt != null) {
                                builder.optWeekWeekPlanCfg(opt.split(","));
                            }
                        }
                        
                        var idValue = (Map<String, Object>) weekPlanCfgValue.get("id");
                        if (idValue != null) {
                            int min = (Integer) idValue.get("@min");
                            int max = (Integer) idValue.get("@max");
                            builder
                                .minIdWeekPlanCfg(min)
                                .maxIdWeekPlanCfg(max);
                        }
                    }
                    
                    // This record is what saveUserRightWeekPlanCfg passes to each period's isValid
                    // check.
                    configDTO.setUserRightWeekPlanCfgCapabilities(Optional.of(builder.build()));
                }
            }
        });
    }
}
