/*
 * Pairs a check response status with a photo string. The two-argument constructor copies six
 * status fields from an existing status into a new subclass instance. Statistics are not copied.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Status de resposta de uma verificação, com a foto associada.
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionCheckResponseStatus extends HikvisionResponseStatus {

    /**
     * Jackson skips this field when reading and writing JSON, so it is set only through the
     * constructor or the setter.
     */
    @JsonIgnore
    private String photo;
    
    /**
     * The source status must not be null, because its first getter call would throw a
     * NullPointerException.
     */
    public HikvisionCheckResponseStatus(String photo, HikvisionResponseStatus hikvisionResponseStatus) {
        this.photo = photo;
        this.setErrorCode(hikvisionResponseStatus.getErrorCode());
        this.setErrorMsg(hikvisionResponseStatus.getErrorMsg());
        this.setRequestURL(hikvisionResponseStatus.getRequestURL());
        this.setStatusCode(hikvisionResponseStatus.getStatusCode());
        this.setStatusString(hikvisionResponseStatus.getStatusString());
        this.setSubStatusCode(hikvisionResponseStatus.getSubStatusCode());
    }
    
}
