/*
 * Read-only module description built only through the all-args constructor, so callers pass the
 * fields in declared order, from name through serverType.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class ModuleMetadataDTO {

    private String name;
    private String description;
    private long startupDate;
    private String version;
    private String[] profiles;
    private String buildTime;
    private String groupId;
    private ServerType serverType;
}
