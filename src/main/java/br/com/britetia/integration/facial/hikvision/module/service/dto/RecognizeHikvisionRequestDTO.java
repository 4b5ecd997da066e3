/*
 * Carries an image file and a screen token for a recognition request.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.io.File;

public class RecognizeHikvisionRequestDTO {

    private File image;
    private String screenToken;

    /**
     * Prints the file size in bytes instead of the path; a null image prints 0, and so does a file
     * that does not exist, since File.length() returns 0.
     */
    public String toString() {
        return "RecognizeHikvisionRequestDTO{screenToken='" + this.screenToken + '\'' + ", image=" + (this.image != null ? this.image.length() : 0L) + '}';
    }

    public File getImage() {
        return this.image;
    }

    public String getScreenToken() {
        return this.screenToken;
    }

    public void setImage(final File image) {
        this.image = image;
    }

    public void setScreenToken(final String screenToken) {
        this.screenToken = screenToken;
    }
}
