/*
 * Request naming a mode, channel, group id and active flag; unknown JSON fields are ignored.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetGroupRequestDTO {

    private String mode;
    private Integer channelId;
    private Integer groupId;
    private boolean active;
}
