/*
 * One screen record as a mutable bean: device and channel ids, camera name, screen token, name, an
 * integer status and a source string.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScreenPayloadDTO {
    private Integer deviceId;
    private String cameraName;
    private String screenToken;
    private Integer channelId;
    private String name;
    private Integer status;
    private String source;
}
