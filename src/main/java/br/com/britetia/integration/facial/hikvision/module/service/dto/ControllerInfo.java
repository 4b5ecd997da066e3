/*
 * Links a pendency id to a channel and a direction.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class ControllerInfo {
    private Integer pendencyId;
    private Integer channelId;
    /**
     * Left out of equals and hashCode, so a set merges entries that differ only here.
     */
    @EqualsAndHashCode.Exclude
    private Integer direction;
}
