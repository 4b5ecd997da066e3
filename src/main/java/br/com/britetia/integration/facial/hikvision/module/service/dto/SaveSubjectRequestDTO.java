/*
 * Request body for saving a subject, which Jackson writes with snake_case keys set through
 * JsonProperty. Fields can be filled by Lombok setters, by the all-args constructor, or by the
 * chained methods below. Each chained method assigns one field and returns the same instance, so
 * calls can be strung together before the object is sent.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@ToString
@Setter(AccessLevel.PUBLIC)
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveSubjectRequestDTO {
    @JsonProperty("subject_type")
    private Integer subjectType;
    private String name;
    private String department;

    @JsonProperty("photo_ids")
    private Set<Integer> photoIds;

    @JsonProperty("group_ids")
    private Set<Integer> groupIds;

    /**
     * Chained setter: new SaveSubjectRequestDTO().subjectType(1).name("x") returns the same object
     * with both fields set.
     */
    public SaveSubjectRequestDTO subjectType(Integer subjectType) {
        this.subjectType = subjectType;
        return this;
    }

    public SaveSubjectRequestDTO name(String name) {
        this.name = name;
        return this;
    }

    public SaveSubjectRequestDTO department(String department) {
        this.department = department;
        return this;
    }

    /**
     * The set is stored by reference, so any later change to it shows up in the request.
     */
    public SaveSubjectRequestDTO photoIds(Set<Integer> photoIds) {
        this.photoIds = photoIds;
        return this;
    }

    public SaveSubjectRequestDTO groupIds(Set<Integer> groupIds) {
        this.groupIds = groupIds;
        return this;
    }
}
