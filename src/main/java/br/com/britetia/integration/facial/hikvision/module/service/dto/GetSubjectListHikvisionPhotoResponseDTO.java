/*
 * Describes one stored photo of a subject: its ids, urls, quality and version, with snake_case
 * field names.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetSubjectListHikvisionPhotoResponseDTO {
	private Integer company_id;
	private Integer id;
	private String url;
	private Integer quality;
	private String subject_id;
	private Integer version;
	private String origin_url;
}
