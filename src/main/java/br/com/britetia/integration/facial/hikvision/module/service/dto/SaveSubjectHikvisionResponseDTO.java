/*
 * Typed Hikvision reply whose data payload is a SaveSubjectHikvisionDataResponseDTO, with no
 * fields of its own.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.ToString;

@ToString(callSuper = true)
public class SaveSubjectHikvisionResponseDTO extends HikvisionResponseDTO<SaveSubjectHikvisionDataResponseDTO> {
}
