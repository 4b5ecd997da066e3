/*
 * Carries a parsed HikvisionCallbackEvent through Spring's event publishing, because the callback
 * model is not itself an ApplicationEvent. The payload is set once in the constructor and is
 * final.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import org.springframework.context.ApplicationEvent;

public class HikvisionCallbackEventWrapper extends ApplicationEvent {

	private static final long serialVersionUID = 1L;
	
	private final HikvisionCallbackEvent hikvisionCallbackEvent; 

    public HikvisionCallbackEventWrapper(Object source, HikvisionCallbackEvent hikvisionCallbackEvent) {
        super(source);
        this.hikvisionCallbackEvent = hikvisionCallbackEvent;
    }

	public HikvisionCallbackEvent getHikvisionCallbackEvent() {
		return hikvisionCallbackEvent;
	}

}
