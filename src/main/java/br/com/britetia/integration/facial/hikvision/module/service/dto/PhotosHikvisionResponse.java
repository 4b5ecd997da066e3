/*
 * Plain mutable holder for one photo record: url, subject, company, version, quality and id, with
 * paired getters and setters. No field is validated or defaulted, so every value may be null.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class PhotosHikvisionResponse {

    private String url;

    /**
     * Snake_case names carry through to the accessors, so bean-based mappers such as Jackson use
     * the property name subject_id. Renaming the field and its accessors changes that key.
     */
    private Integer subject_id;

    private Integer company_id;

    private Integer version;

    private Integer quality;

    private Integer id;

    public String getUrl() {
        return this.url;
    }

    public Integer getSubject_id() {
        return this.subject_id;
    }

    public Integer getCompany_id() {
        return this.company_id;
    }

    public Integer getVersion() {
        return this.version;
    }

    public Integer getQuality() {
        return this.quality;
    }

    public Integer getId() {
        return this.id;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setSubject_id(final Integer subject_id) {
        this.subject_id = subject_id;
    }

    public void setCompany_id(final Integer company_id) {
        this.company_id = company_id;
    }

    public void setVersion(final Integer version) {
        this.version = version;
    }

    public void setQuality(final Integer quality) {
        this.quality = quality;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    /**
     * Prints every field, including the url; unset values appear as the text null.
     */
    public String toString() {
        return "PhotosHikvisionResponse(url=" + this.getUrl() + ", subject_id=" + this.getSubject_id() + ", company_id=" + this.getCompany_id() + ", version=" + this.getVersion() + ", quality=" + this.getQuality() + ", id=" + this.getId() + ")";
    }
}
