/*
 * Jackson-bound request carrying a key access identifier, a list of photo strings and a useRRS
 * flag. Null fields are left out when it is serialized, and unknown input properties are ignored.
 * The identifier can be read either rewritten or raw.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoCheckRequestDTO {

    private String keyAccessId;
    private List<String> photos;
    private boolean useRRS;

    @Override
    public String toString() {
        // Prints each photo's length instead of its content. For example, photos of 1200 and 900
        // characters print as [1200,900], null entries are skipped, and a null list prints [].
        return "PhotoCheckRequestDTO{" +
                    "keyAccessId='" + keyAccessId + '\'' +
                    ", useRRS=" + useRRS +
                    ", photos=" + (photos != null ? photos.stream().filter(p -> p != null).map(p -> String.valueOf(p.length())).collect(Collectors.joining(",", "[", "]")) : "[]") +
                '}';
    }

    /**
     * Replaces every @ with AT, so a@b becomes aATb; throws NullPointerException if keyAccessId
     * was never set.
     */
    public String getKeyAccessId() {
        return keyAccessId.replace("@", "AT");
    }

    /**
     * Returns exactly what setKeyAccessId stored, without the @ rewrite.
     */
    public String getOriginalKeyAccessId() {
        return keyAccessId;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public boolean isUseRRS() {
        return useRRS;
    }

    public void setKeyAccessId(final String keyAccessId) {
        this.keyAccessId = keyAccessId;
    }

    public void setPhotos(final List<String> photos) {
        this.photos = photos;
    }

    public void setUseRRS(final boolean useRRS) {
        this.useRRS = useRRS;
    }
}
