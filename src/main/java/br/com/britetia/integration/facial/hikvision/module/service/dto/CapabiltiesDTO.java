/*
 * Pairs an enabled flag with a typed response; only getters exist, so values are fixed at
 * construction.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class CapabiltiesDTO<T> {
    private boolean enabled;
    private T response;

    public CapabiltiesDTO(boolean enabled, T response) {
        this.enabled = enabled;
        this.response = response;
    }
}
