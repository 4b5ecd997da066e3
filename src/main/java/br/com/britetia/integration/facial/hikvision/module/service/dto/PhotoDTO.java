/*
 * Photo entry with its XML, file name and content type; toString leaves out the image bytes.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "image")
public class PhotoDTO {

    private String xml;
    private byte[] image;
    private String fileName;
    private String contentType;
}
