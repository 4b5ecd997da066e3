/*
 * Spring application event wrapping one SettingDTO, which is fixed at construction. Listeners read
 * it through getSetting, and toString embeds the DTO's own text for logs.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;

import org.springframework.context.ApplicationEvent;

public class SettingsEvent extends ApplicationEvent{

    private static final long serialVersionUID = 1L;

	private final SettingDTO setting;

	public SettingsEvent(Object source, SettingDTO setting) {
        super(source);
        this.setting = setting;
    }

    @Override
    public String toString() {
        return "SettingsEvent(" + "setting=" + this.getSetting() + ")";
    }
    
    public SettingDTO getSetting() {
        return this.setting;
    }
}
