/*
 * Carries a channel's id, name, active and online flags, and server type, and orders instances by
 * name.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionStatusCheckDTO implements Comparable<HikvisionStatusCheckDTO> {
    private Integer channelId;
	private String name;
    /**
     * Primitive flags default to false when the key is absent, and NON_NULL never leaves them out.
     */
    private boolean active;
    private boolean online;
    private ServerType serverType;
    
	@Override
	public int compareTo(final HikvisionStatusCheckDTO dto) {
		return this.name.compareTo(dto.getName());
	}
}
