/*
 * Holds one terminal's connection and KeyAccess settings as read from JSON. It also holds
 * per-terminal runtime state (login flag, capability Optionals, a worker executor) that
 * @JsonIgnore keeps out of JSON. getUrl and isSupportGroupsCfg derive the device base URL and the
 * group-support flag from these fields.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A channel (Hikvision terminal) as KeyAccess sends it, plus the state the module keeps for it.
 */
@Getter
@Setter
@ToString(exclude = {"password", "disableGroupsExecutor"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigRequestDTO {

    private Integer channelId;
    private String name;
    private String ip;
    private Integer port1;
    private String login;
    private String password;
    private boolean active;
    private boolean masterDevice;
    private String serverType;
    private String groupId;
    private Long mappingVersion;
    private Integer localServerId;
    private String screenToken;
    private Boolean maskDetection;
    private Boolean controllerKA;
    // Stays 0 when the JSON omits it.
    private Long debounceInMillis = 0L;

    @JsonIgnore
    private boolean loggedIn;
    @JsonIgnore
    private Optional<AccessControlCapabilties> acsCapabilities = Optional.empty();
    @JsonIgnore
    private Optional<HikvisionUserRightPlanTemplateCapabilities> userRightPlanTemplateCapabilities = Optional.empty();
    @JsonIgnore
    private Optional<HikvisionUserRightWeekPlanCfgCapabilities> userRightWeekPlanCfgCapabilities = Optional.empty();
    // Each instance owns its own single-thread executor, whose daemon thread never holds the JVM
    // open. Because the field is final, Lombok generates no setter for it.
    @JsonIgnore
    private final ExecutorService disableGroupsExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hik-disable-groups");
        t.setDaemon(true);
        return t;
    });

    public String getUrl(boolean secure) {
        return (secure ? "https" : "http") + "://" + ip + ":" + port1;
    }

    // Groups need both week plans and plan templates on the terminal
    @JsonIgnore
    public boolean isSupportGroupsCfg() {
        // The null check covers setAcsCapabilities(null), and an empty Optional also gives false.
        return acsCapabilities != null && acsCapabilities
            .map(c -> c.isSupportUserRightPlanTemplate() && c.isSupportCardRightWeekPlanCfg())
            .orElse(false);
    }
}
