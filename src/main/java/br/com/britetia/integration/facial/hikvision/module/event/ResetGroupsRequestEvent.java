/*
 * Spring application event carrying a ResetGroupRequestDTO. The request is final, set only in the
 * constructor and read through getRequest. Lombok's toString shows it through the DTO's own
 * string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ResetGroupRequestDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class ResetGroupsRequestEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private final ResetGroupRequestDTO request;

    public ResetGroupsRequestEvent(Object source, ResetGroupRequestDTO request) {
        super(source);
        this.request = request;
    }

}
