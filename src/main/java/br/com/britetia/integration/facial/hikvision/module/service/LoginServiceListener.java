/*
 * Hands ForceLoginEvent and SetConfigRequestEvent to LoginService's matching handler, each on an
 * async thread instead of the publisher's.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.event.ForceLoginEvent;
import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("loginServiceListener")
public class LoginServiceListener {    
    private final LoginService loginService;

    public LoginServiceListener(LoginService loginService) {
        this.loginService = loginService;
    }

    @Async
    @EventListener
    public void handler(ForceLoginEvent event) {
        // Forced logins and config changes take the same route, straight into LoginService.handler
        // with the received event.
        loginService.handler(event);
    }

    @Async
    @EventListener
    public void handler(SetConfigRequestEvent event) {        
        loginService.handler(event);
    }
}
