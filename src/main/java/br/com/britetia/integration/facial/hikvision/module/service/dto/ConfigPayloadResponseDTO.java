/*
 * Holds one channel configuration record; Lombok supplies accessors, toString, both constructors
 * and a builder, and the wrapper types let any field stay null.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConfigPayloadResponseDTO {
    private Integer channelId;
    private String name;
    private Integer status;
    private String source;
    private Long mappingVersion;
    private String groupId;
}
