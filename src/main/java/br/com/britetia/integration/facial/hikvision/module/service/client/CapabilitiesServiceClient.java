/*
 * Queries capability endpoints on a Hikvision device over HTTP with digest authentication and
 * reports whether the capability is supported together with its response body. findCapabilities
 * builds the URL from the configured scheme and the device's IP and port, performs a GET, and
 * retries connection failures and 4xx responses after a sleep until the attempt counter reaches
 * Constants.MAX_ATTEMPTS. It returns a disabled CapabiltiesDTO on exhausted retries or any other
 * error instead of throwing. The three public getters call it for fixed ISAPI paths: the
 * access-control capabilities arrive as a string parsed with the declaration-aware XML mapper,
 * while the two user-right capabilities are requested as JSON and returned as maps.
 */
package br.com.britetia.integration.facial.hikvision.module.service.client;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.config.RestTemplateDigestCreator;
import br.com.britetia.integration.facial.hikvision.module.service.SettingService;
import br.com.britetia.integration.facial.hikvision.module.service.dto.AccessControlCapabilties;
import br.com.britetia.integration.facial.hikvision.module.service.dto.CapabiltiesDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.helper.HikvisionHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class CapabilitiesServiceClient {

    private static final Logger log = LoggerFactory.getLogger(CapabilitiesServiceClient.class);

    protected final ApplicationProperties appProperties;

    protected final ObjectMapper objectMapper;

    protected final XmlMapper xmlMapperWithDeclaration;

    protected final XmlMapper xmlMapperWithoutDeclaration;

    protected final SettingService settingService;

    protected final RestTemplateDigestCreator restTemplateDigestCreator;

    /**
     * A single map holding format=json, built once in the constructor; the suppliers below return
     * this same instance, so any change to it affects every later JSON request.
     */
    protected final LinkedMultiValueMap<String, String> defaultJsonFormatQueryParams;

    public CapabilitiesServiceClient(
        ApplicationProperties appProperties, 
        ObjectMapper objectMapper,
        @Qualifier("xmlMapperWithDeclaration") XmlMapper xmlMapperWithDeclaration, 
        @Qualifier("xmlMapperWithoutDeclaration") XmlMapper xmlMapperWithoutDeclaration,
        SettingService settingService,
        RestTemplateDigestCreator restTemplateDigestCreator 
    ) {
        this.appProperties = appProperties;
        this.objectMapper = objectMapper;
        this.xmlMapperWithDeclaration = xmlMapperWithDeclaration;
        this.xmlMapperWithoutDeclaration = xmlMapperWithoutDeclaration;
        this.settingService  = settingService;
        this.restTemplateDigestCreator = restTemplateDigestCreator;
        this.defaultJsonFormatQueryParams = new LinkedMultiValueMap<>();
        defaultJsonFormatQueryParams.add("format", "json");
    }

    public <T> CapabiltiesDTO<T> findCapabilities(
        ConfigRequestDTO configDTO,
        int attempt,
        String path,
        Supplier<MultiValueMap<String, String>> queryParamsSupplier,
        Class<T> entityClazz,
        Object... uriVariables
    ){
        // Wraps the plain class in a type reference whose getType returns it, so this overload
        // reuses the type-reference overload below.
        ParameterizedTypeReference<T> typeReference = new ParameterizedTypeReference<>(){
            @Override
            public Type getType() {
                return entityClazz;
            }
        };
        return findCapabilities(configDTO, attempt, path, queryParamsSupplier, typeReference, uriVariables);
    }

    public <T> CapabiltiesDTO<T> findCapabilities(
        ConfigRequestDTO configDTO,
        int attempt,
        String path,
        Supplier<MultiValueMap<String, String>> queryParamsSupplier,
        ParameterizedTypeReference<T> entityClazz,
        Object... uriVariables
    ){
        try {
            // encode() asks Spring to encode the URI template at build time and to encode each URI
            // variable separately when it is expanded.
            UriComponentsBuilder urlBuilder = UriComponentsBuilder.newInstance()
                .scheme(settingService.getHttpScheme())
                .host(configDTO.getIp())
                .port(configDTO.getPort1()) 
                .encode()
                .path(path);
            // A null supplier, or a supplier that returns null, leaves the URL without query
            // parameters.
            if(queryParamsSupplier != null){
                MultiValueMap<String, String> queryParams = queryParamsSupplier.get();
                if(queryParams != null){
                    urlBuilder = urlBuilder.queryParams(queryParams);
                }
            }
            String url = null;
            // The varargs array is null only when a caller passes an explicit null; with no
            // variables it is empty and build expands nothing.
            if(uriVariables != null){
                 url = urlBuilder.build(uriVariables).toString();
            }else{
                url = urlBuilder.build().toString();
            }
            
            log.debug("Check capability : url={}, attempt={}", url, attempt);
            // A new RestTemplate is created per request with this device's login and password, so
            // no authentication state is shared between calls or devices.
            final RestTemplate restTemplate = this.restTemplateDigestCreator.digestWithEnableRootWrap(
                configDTO.getLogin(),
                configDTO.getPassword(),
                configDTO.getUrl(AlarmStreamCallback.isSecure())
            );
            // GET with no request entity; the body is converted to the type carried by the type
            // reference.
            final ResponseEntity<T> response = restTemplate.exchange(url, HttpMethod.GET, null, entityClazz);
            log.trace("Check capability response : url={}, response={}", url, response);
            // Enabled is true whenever the request succeeds, even when the body is null.
            return new CapabiltiesDTO<>(true, response.getBody());
        } catch (ResourceAccessException | HttpClientErrorException e) {
            // Only connection failures and 4xx responses reach here, and the counter grows by one
            // per retry; if MAX_ATTEMPTS were 3, a start of 0 makes four requests (0 to 3) and a
            // start of 1 makes three. Other errors, such as 5xx responses, go to the generic catch
            // without retrying.
            if(attempt < Constants.MAX_ATTEMPTS){
                HikvisionHelper.sleep(Constants.TIME_TO_SLEEP);
                return findCapabilities(configDTO, ++attempt, path, queryParamsSupplier, entityClazz, uriVariables);
            }else {
                // For a 4xx response the device's response body is logged to show why the
                // capability was refused.
                if(e instanceof HttpClientErrorException err ){
                    log.error("Capability not supported : path={}, commInfo={}:{}, response={}", path, configDTO.getIp(), configDTO.getPort1(), err.getResponseBodyAsString() );
                }else{
                    log.error("Capability not supported : path={}, commInfo={}:{}", path, configDTO.getIp(), configDTO.getPort1(), e );
                }
            } 
        } catch (Exception e) {
            log.error("Capability check error : commInfo={}:{}", configDTO.getIp(), configDTO.getPort1(), e );
        }
        // Reached after retries run out or after an error that is not retried; callers then see
        // disabled with a null response.
        return new CapabiltiesDTO<>(false, null);
    }

    public Optional<AccessControlCapabilties> getAccessControlCapabilities(ConfigRequestDTO config) {
        // Starts at attempt 0 with no query parameters and reads the body as a raw string for the
        // XML mapper.
        CapabiltiesDTO<String> capabilities = findCapabilities(config, 0, "/ISAPI/AccessControl/capabilities", null, String.class);
        
        if(capabilities.isEnabled()){
            try {
                // Gives empty when the mapper returns null; a parse failure is logged and also
                // ends in empty.
                return Optional.ofNullable(xmlMapperWithDeclaration.readValue(capabilities.getResponse(), AccessControlCapabilties.class));
            } catch (Exception e) {
                log.error("Get access control capabilities failed : commInfo={}:{}, capabilities={}", config.getIp(), config.getPort1(), capabilities, e);
            }
        }

        return Optional.empty();
    }

    public Map<String, Object> getUserRightPlanTemplateCapabilities(ConfigRequestDTO config) {
        // Starts at attempt 1, so it makes one fewer request than a call starting at 0, and asks
        // for JSON through the shared format=json parameter.
        CapabiltiesDTO<Map<String, Object>> capabilities = findCapabilities(
            config, 
            1, 
            "/ISAPI/AccessControl/UserRightPlanTemplate/capabilities", 
            ()-> defaultJsonFormatQueryParams, 
            new ParameterizedTypeReference<Map<String, Object>>(){}
        );
        
        if(capabilities.isEnabled()){
            try {
                // Returns the body as it is, so a supported capability with an empty body yields
                // null rather than an empty map.
                return capabilities.getResponse();
            } catch (Exception e) {
                log.error("Get user right plan template capabilities failed : commInfo={}:{}", config.getIp(), config.getPort1(), e);
            }
        }

        // An unsupported or failed capability gives a new empty map.
        return new HashMap<>();
    }

    public Map<String, Object> getUserRightWeekPlanCfgCapabilities(ConfigRequestDTO config) {
        // Same request pattern as the plan-template query, starting at attempt 1 with format=json,
        // but for the week-plan configuration path.
        CapabiltiesDTO<Map<String, Object>> capabilities = findCapabilities(
            config, 
            1, 
            "/ISAPI/AccessControl/UserRightWeekPlanCfg/capabilities", 
            ()-> defaultJsonFormatQueryParams, 
            new ParameterizedTypeReference<Map<String, Object>>(){}
        );
        
        if(capabilities.isEnabled()){
            try {
                return capabilities.getResponse();
            } catch (Exception e) {
                log.error("Get user right week plan cfg capabilities failed : commInfo={}:{}", config.getIp(), config.getPort1(), e);
            }
        }

        // An unsupported or failed capability gives a new empty map, as in the plan-template
        // query.
        return new HashMap<>();
    }
}
