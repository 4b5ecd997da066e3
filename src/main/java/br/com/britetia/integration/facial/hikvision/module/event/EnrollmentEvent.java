/*
 * Plain Lombok data holder, not a Spring ApplicationEvent, pairing a server type with a group id.
 * Build it with the builder or with setters.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class EnrollmentEvent {
	private ServerType serverType;
	private String groupId;
}
