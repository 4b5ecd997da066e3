/*
 * Extends the generic response with a description and a photo, adding fluent setters that return
 * this so calls can be chained.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class CheckHikvisionResponseDTO extends HikvisionResponseDTO<Object> {
    private String desc;

    /**
     * Kept out of JSON binding, so a photo never goes into or comes out of the serialized
     * response.
     */
    @JsonIgnore
    private String photo;

    public CheckHikvisionResponseDTO desc(String desc) {
        this.desc = desc;
        return this;
    }

    public CheckHikvisionResponseDTO photo(String photo) {
        this.photo = photo;
        return this;
    }

    /**
     * Logs only the photo length, or 0 when it is null, so a large photo string never reaches the
     * output.
     */
    @Override
    public String toString() {
        return "CheckHikvisionResponseDTO{" +
                "code=" + super.getCode() +
                ", desc='" + desc + '\'' +
                ", photo.length=" + (photo != null ? photo.length() : 0) +
                ", data=" + super.getData() +
                '}';
    }
}
