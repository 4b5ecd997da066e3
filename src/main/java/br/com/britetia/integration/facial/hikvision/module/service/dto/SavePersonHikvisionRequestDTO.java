/*
 * Request to save a person's photo: the photo as a string, the subject id, and the id of the photo
 * it replaces, with plain accessors.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class SavePersonHikvisionRequestDTO {

    private String photo;
    private String subject_id;
    private String old_photo_id;

    public String toString() {
        // Prints the photo's character count instead of its content. A 50000-character photo shows
        // photo=50000, and a null photo shows 0.
        return "SavePersonHikvisionRequestDTO{subject_id=" + this.subject_id + ", old_photo_id=" + this.old_photo_id + ", photo=" + (this.photo != null ? this.photo.length() : 0) + '}';
    }

    public String getPhoto() {
        return this.photo;
    }

    public String getSubject_id() {
        return this.subject_id;
    }

    public String getOld_photo_id() {
        return this.old_photo_id;
    }

    public void setPhoto(final String photo) {
        this.photo = photo;
    }

    public void setSubject_id(final String subject_id) {
        this.subject_id = subject_id;
    }

    public void setOld_photo_id(final String old_photo_id) {
        this.old_photo_id = old_photo_id;
    }
}
