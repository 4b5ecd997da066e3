/*
 * Holds one recognized person: subject and photo ids, a confidence score, an id and a nested tag.
 * setTag takes the tag as JSON text and parses it into RecognizeHikvisionTagResponseDTO, so getTag
 * returns a typed object. A tag that fails to parse is logged and does not stop the rest of the
 * object from being filled.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecognizeHikvisionPersonResponseDTO {

    private static final Logger log = LoggerFactory.getLogger(RecognizeHikvisionPersonResponseDTO.class);
    @JsonProperty("subject_id")
    private Integer subjectId;
    @JsonProperty("photo_id")
    private Integer photoId;
    private Double confidence;
    private Integer id;
    private RecognizeHikvisionTagResponseDTO tag;

    /**
     * Takes the tag as JSON text, unlike getTag, which returns the parsed object.
     */
    public void setTag(String tag) {
        try {
            // Builds a fresh ObjectMapper on each call, with unknown properties tolerated. For
            // example, {"name":"A","extra":1} yields a tag named A and drops extra.
            this.tag = (new ObjectMapper()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(tag, RecognizeHikvisionTagResponseDTO.class);
        } catch (IOException e) {
            // Malformed JSON is only logged; the tag keeps its previous value, which is null on a
            // new object.
            log.error("Cannot deserialize tag property : {}", e.getMessage(), e);
        }

    }

    @JsonProperty("subject_id")
    public void setSubjectId(final Integer subjectId) {
        this.subjectId = subjectId;
    }

    @JsonProperty("photo_id")
    public void setPhotoId(final Integer photoId) {
        this.photoId = photoId;
    }

    public void setConfidence(final Double confidence) {
        this.confidence = confidence;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public Integer getSubjectId() {
        return this.subjectId;
    }

    public Integer getPhotoId() {
        return this.photoId;
    }

    public Double getConfidence() {
        return this.confidence;
    }

    public Integer getId() {
        return this.id;
    }

    public RecognizeHikvisionTagResponseDTO getTag() {
        return this.tag;
    }

    public String toString() {
        return "RecognizeHikvisionPersonResponseDTO(subjectId=" + this.getSubjectId() + ", photoId=" + this.getPhotoId() + ", confidence=" + this.getConfidence() + ", id=" + this.getId() + ", tag=" + this.getTag() + ")";
    }
}
