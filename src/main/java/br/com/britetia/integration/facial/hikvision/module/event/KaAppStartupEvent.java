package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event carrying a SettingDTO fixed at construction. Its toString includes the
 * parent's string, which names the source, along with the setting.
 */
@ToString(callSuper = true)
public class KaAppStartupEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final SettingDTO setting;

	public KaAppStartupEvent(Object source, SettingDTO setting) {
		super(source);
		this.setting = setting;
	}

}
