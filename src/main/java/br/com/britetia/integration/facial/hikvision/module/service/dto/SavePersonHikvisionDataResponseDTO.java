/*
 * Mutable holder for a saved photo record: url, origin url, subject, company, id, version and
 * quality, exposed through snake_case-named accessors and printed in full by toString. Nothing is
 * validated, so each field may be null. SavePersonHikvisionResponseDTO uses it as its data type.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class SavePersonHikvisionDataResponseDTO {

    private String url;

    /**
     * A String here, while PhotosHikvisionResponse types subject_id as Integer. Code copying
     * between the two must parse or format it.
     */
    private String subject_id;

    private Integer company_id;

    private Integer id;

    private Integer version;

    private Integer quality;

    /**
     * The accessors getOrigin_url and setOrigin_url make bean mappers use the key origin_url.
     */
    private String origin_url;

    public String getUrl() {
        return this.url;
    }

    public String getSubject_id() {
        return this.subject_id;
    }

    public Integer getCompany_id() {
        return this.company_id;
    }

    public Integer getId() {
        return this.id;
    }

    public Integer getVersion() {
        return this.version;
    }

    public Integer getQuality() {
        return this.quality;
    }

    public String getOrigin_url() {
        return this.origin_url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setSubject_id(final String subject_id) {
        this.subject_id = subject_id;
    }

    public void setCompany_id(final Integer company_id) {
        this.company_id = company_id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setVersion(final Integer version) {
        this.version = version;
    }

    public void setQuality(final Integer quality) {
        this.quality = quality;
    }

    public void setOrigin_url(final String origin_url) {
        this.origin_url = origin_url;
    }

    public String toString() {
        return "SavePersonHikvisionDataResponseDTO(url=" + this.getUrl() + ", subject_id=" + this.getSubject_id() + ", company_id=" + this.getCompany_id() + ", id=" + this.getId() + ", version=" + this.getVersion() + ", quality=" + this.getQuality() + ", origin_url=" + this.getOrigin_url() + ")";
    }
}
