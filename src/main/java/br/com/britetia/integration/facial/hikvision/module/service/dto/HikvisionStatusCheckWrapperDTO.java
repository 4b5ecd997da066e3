/*
 * Read-only bundle, built through its builder, of HikvisionStatusCheckDTO entries with the server
 * type, mapping version and group id they go with; it has no setters.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HikvisionStatusCheckWrapperDTO {

    private ServerType serverType;
    private List<HikvisionStatusCheckDTO> status;
    private Long mappingVersion;
    private String groupId;
}
