/*
 * Keeps the single current SettingDTO in memory and derives the HTTP scheme from it. save replaces
 * the stored setting and posts a SettingsEvent only when an existing and a new controller master
 * code are both present and differ ignoring case. It then pushes the recomputed secure flag into
 * AlarmStreamCallback. isSecure, and with it getHttpScheme, is true when the application's
 * hikvision secured property is set or the stored setting is facial-secured.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.ApplicationProperties;
import br.com.britetia.integration.facial.hikvision.module.event.SettingsEvent;
import br.com.britetia.integration.facial.hikvision.module.service.client.AlarmStreamCallback;
import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@ConfigurationProperties(prefix = "application", ignoreUnknownFields = true)
public class SettingServiceImpl implements SettingService {

    private final static Logger log = LoggerFactory.getLogger(SettingServiceImpl.class);

    private SettingDTO currentSettings;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private EventPublisherService eventPublisherService;

    @Override
    public SettingDTO save(SettingDTO setting) {

        // Traced: a first save, with no current setting, never fires the event. Codes "ABC" then
        // "abc" do not fire it, and "ABC" then "XYZ" do. A null code on either side also skips it.
        if (this.currentSettings != null &&
                this.currentSettings.getControllerMasterCode() != null &&
                setting != null &&
                setting.getControllerMasterCode() != null &&
                !this.currentSettings.getControllerMasterCode().equalsIgnoreCase(setting.getControllerMasterCode())) {
            log.info("got setting with master code not null different from previous");
            eventPublisherService.post(new SettingsEvent(this, setting));
        } else {
            log.info("previousMasterCode {}, setting.getControllerMasterCode() {}",
                    this.currentSettings != null ? this.currentSettings.getControllerMasterCode() : null,
                    setting != null ? setting.getControllerMasterCode() : null);
        }

        // Assigned before isSecure runs, so the flag reflects the new setting. Saving null clears
        // the setting, and security then depends on the property alone.
        this.currentSettings = setting;

        AlarmStreamCallback.setSecure(isSecure());

        return this.currentSettings;
    }

    @Override
    public Optional<SettingDTO> findOne() {
        return this.currentSettings != null ? Optional.of(this.currentSettings) : Optional.empty();
    }

    @Override
    public boolean isSecure() {
        // Example: property false and a stored setting with facialSecured true gives true, so
        // getHttpScheme returns "https". With no setting stored, the setting side counts as false.
        return this.applicationProperties.getHikvision().isSecured() ||
                findOne().map(stt -> stt.isFacialSecured()).orElse(false);
    }

    @Override
    public String getHttpScheme() {
        return isSecure() ? "https" : "http";
    }

}
