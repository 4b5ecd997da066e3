/*
 * Paged Hikvision screen listing with a code, page info and screen entries, alongside channelId,
 * name and ip fields.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ScreenHikvisionResponseDTO {
    private Integer code;
    private ScreenHikvisionPageResponseDTO page;
    private List<ScreenHikvisionDataResponseDTO> data;
    private Integer channelId;
    private String name;
    private String ip;
}
