/*
 * Remembers the local server id from the latest device configuration set, and getCurrentId hands
 * it out to any caller.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class LocalServerService {    
    private AtomicReference<Optional<Integer>> id = new AtomicReference<>(Optional.empty());
    public Optional<Integer> getCurrentId() {
        return id.get();
    }

    @Async    
    @EventListener
    public void handler(SetConfigRequestEvent event) {
        Set<ConfigRequestDTO> config = event.getConfigs();
        // Takes the id from whichever config the set's stream yields first; an empty set resets it
        // to empty. The AtomicReference makes the value written on the async thread visible to
        // readers.
        id.set(config.stream().map(x -> x.getLocalServerId()).findFirst());
    }
}
