package br.com.britetia.integration.facial.hikvision.module.event;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event with no payload. Listeners react to its type, and the source is its
 * only data.
 */
public class RestartLoginAuthCheckEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;

    public RestartLoginAuthCheckEvent(Object source) {
        super(source);
    }

}
