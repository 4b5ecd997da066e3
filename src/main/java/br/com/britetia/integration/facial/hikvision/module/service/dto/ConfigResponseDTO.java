/*
 * Result data: a success flag and a list of ConfigPayloadResponseDTO entries, with the server
 * type, mapping version, group id and set of channel ids. It is filled by the builder, setters or
 * either constructor.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigResponseDTO {

    private boolean success;
    private List<ConfigPayloadResponseDTO> payload;
    private ServerType serverType;
    private Long mappingVersion;
    private String groupId;
    private Set<Integer> channelIds;
}
