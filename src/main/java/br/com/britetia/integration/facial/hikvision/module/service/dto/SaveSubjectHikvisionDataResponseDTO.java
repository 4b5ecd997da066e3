/*
 * Data part of a Hikvision subject-save reply. The snake_case field names let Jackson match the
 * reply's keys through the generated accessors without annotations.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class SaveSubjectHikvisionDataResponseDTO {
    private String title;
    private Integer subject_type;
    private Integer id;
    private Integer company_id;
    private String department;
    private String description;
    private List<PhotosHikvisionResponse> photos;
}
