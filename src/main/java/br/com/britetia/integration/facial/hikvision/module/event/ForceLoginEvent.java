/*
 * Spring application event with no payload. Listeners react to its type alone, and the source is
 * the only data it carries.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import org.springframework.context.ApplicationEvent;

public class ForceLoginEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public ForceLoginEvent(Object source) {
		super(source);
	}

}
