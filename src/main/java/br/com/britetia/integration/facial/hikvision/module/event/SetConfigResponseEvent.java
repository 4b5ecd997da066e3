/*
 * Spring application event that carries a single ConfigResponseDTO in a final field. The source
 * goes to ApplicationEvent unchanged, and toString prints the DTO for logging.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigResponseDTO;

import org.springframework.context.ApplicationEvent;

public class SetConfigResponseEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final ConfigResponseDTO configs;

	public SetConfigResponseEvent(Object source, ConfigResponseDTO configs) {
        super(source);
        this.configs = configs;
    }

    @Override
    public String toString() {
      return "SetConfigResponseEvent(configs=" + this.getConfigs() + ")";
    }
  
    public ConfigResponseDTO getConfigs() {
      return this.configs;
    }
}
