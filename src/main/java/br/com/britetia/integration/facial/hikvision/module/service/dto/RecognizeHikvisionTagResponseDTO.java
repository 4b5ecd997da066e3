/*
 * Typed form of the tag attached to a recognized person, filled by
 * RecognizeHikvisionPersonResponseDTO.setTag from JSON text. It holds a subject type, name, id and
 * department.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra keys in the tag JSON are skipped instead of failing the parse. This adds to the mapper
 * setting used in setTag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecognizeHikvisionTagResponseDTO {

    /**
     * JSON key subject_type binds to this field, and the setter repeats the mapping.
     */
    @JsonProperty("subject_type")
    private Integer subjectType;
    private String name;
    private Integer id;
    private String department;

    public Integer getSubjectType() {
        return this.subjectType;
    }

    public String getName() {
        return this.name;
    }

    public Integer getId() {
        return this.id;
    }

    public String getDepartment() {
        return this.department;
    }

    @JsonProperty("subject_type")
    public void setSubjectType(final Integer subjectType) {
        this.subjectType = subjectType;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setDepartment(final String department) {
        this.department = department;
    }

    /**
     * The person DTO's toString embeds this text.
     */
    public String toString() {
        return "RecognizeHikvisionTagResponseDTO(subjectType=" + this.getSubjectType() + ", name=" + this.getName() + ", id=" + this.getId() + ", department=" + this.getDepartment() + ")";
    }
}
