/*
 * Publishes application events by handing them straight to the multicaster bean named
 * applicationEventMulticaster. Whether listeners run on the calling thread depends on how that
 * multicaster is configured.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.stereotype.Service;

@Service
public class EventPublisherService {
	
	private static final Logger log = LoggerFactory.getLogger(EventPublisherService.class);
	
	private final ApplicationEventMulticaster eventMulticaster;
	
	public EventPublisherService(@Qualifier("applicationEventMulticaster") ApplicationEventMulticaster eventMulticaster) {
		super();
		this.eventMulticaster = eventMulticaster;
	}
	
	public void post(ApplicationEvent event) {
		log.debug("init method post({} event) -> {} ", event);
		// The single-argument call resolves the event type from the event's class to choose the
		// listeners.
		eventMulticaster.multicastEvent(event);
	}

}
