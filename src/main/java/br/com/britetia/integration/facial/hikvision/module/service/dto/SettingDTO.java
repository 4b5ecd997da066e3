/*
 * Module settings named "setting" for Jackson root wrapping, holding hosts, ports and security
 * flags for the module and the KeyAccess server. Two helpers turn nullable values into usable
 * ones.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonRootName("setting")
public class SettingDTO {
    private String moduleMode;
    private String moduleHost;
    private Integer modulePort;
    private Boolean moduleSecured;
    private Boolean kaSecured;
    private Integer timeDisplayEventsInHours;
    private String keyaccessHost;
    private Integer keyaccessPort;
    private String controllerMasterCode;
    private boolean facialSecured;

    /**
     * A null moduleSecured counts as false.
     */
    public boolean isModuleSecured() {
        return moduleSecured != null ? moduleSecured : false;
    }

    public String getKeyAccessUrl() {
        if (keyaccessHost != null && keyaccessPort != null) {
            return "http" + (Boolean.TRUE.equals(kaSecured) ? "s" : "") + "://" + keyaccessHost + ":" + keyaccessPort;
        }
        return null;
    }
}
