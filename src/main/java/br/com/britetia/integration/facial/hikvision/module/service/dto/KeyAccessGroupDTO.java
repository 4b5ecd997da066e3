/*
 * Carries one access group: its id, description, active flag and time periods. Lombok supplies the
 * accessors, a builder and both constructors, and unknown JSON fields are dropped when it is read.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyAccessGroupDTO {

    private Integer id;
    private String description;
    private boolean active;
    private List<KeyAccessPeriodDTO> periods;
}
