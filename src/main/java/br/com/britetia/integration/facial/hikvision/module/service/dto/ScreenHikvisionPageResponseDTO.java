/*
 * Empty type; its toString prints only the class name and empty parentheses.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.ToString;

@ToString
public class ScreenHikvisionPageResponseDTO {
}
