/*
 * Spring application event carrying a ReadGroupRequestDTO. The request is final, set only in the
 * constructor and read through getRequest. Lombok's toString shows it through the DTO's own
 * string.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ReadGroupRequestDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class ReadGroupsRequestEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private final ReadGroupRequestDTO request; 

    public ReadGroupsRequestEvent(Object source, ReadGroupRequestDTO request) {
        super(source);
        this.request = request;
    }

}
