package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SettingDTO;

import java.util.Optional;

/**
 * Interface for managing the current settings.
 */
public interface SettingService {

    /**
     * Save a setting.
     *
     * @param setting the setting to save.
     * @return the saved setting.
     */

    SettingDTO save(SettingDTO setting);

    /**
     * Get the one setting.
     *
     * @return the setting, if any.
     */
    Optional<SettingDTO> findOne();

    /**
     * True when either the application properties or the current setting ask for secured access.
     */
    boolean isSecure();

    /**
     * The URL scheme derived from isSecure.
     */
    String getHttpScheme();

}
