/*
 * Answer holding a success flag and a list of PhotoDTO entries.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PADPhotoDTO {

    private boolean success;
    private List<PhotoDTO> payload;
}
