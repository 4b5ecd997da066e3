/*
 * Holds one subject record: its ids, title, department, description, avatar and name, plus untyped
 * groups and a list of photo records. Field names keep snake_case.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetSubjectListHikvisionDataResponseDTO {
	private String title;
	private Integer subject_type;
	private Integer id;
	private Integer company_id;
	private String department;
	private String description;
	private String avatar;
	private String name;
	private List<Object> groups;
	private List<GetSubjectListHikvisionPhotoResponseDTO> photos;
}
