/*
 * Holds the JSON body of a request that saves a face photo entry, with the keys faceURL,
 * faceLibType, FDID and FPID. Jackson leaves out null fields when writing and skips unknown keys
 * when reading. The one-argument constructor fills fixed library values and puts the given id in
 * FPID, and main prints one such body.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionSaveSubjectPhotoRequestDTO {
	private String faceURL;
    private String faceLibType;
    /**
     * The explicit name keeps the key upper-case; from the getter name alone Jackson would derive
     * a lower-case key.
     */
    @JsonProperty("FDID")
    private String FDID;
    @JsonProperty("FPID")
    private String FPID;

    // test for serialize
    public static void main(final String [] args) {
        final ObjectMapper objectMapper = new ObjectMapper();
        // Goes through the one-argument constructor, so the printed JSON has all four keys.
        final HikvisionSaveSubjectPhotoRequestDTO dto = new HikvisionSaveSubjectPhotoRequestDTO("334243AT435436465");
        try {
            final String writeValueAsString = objectMapper.writeValueAsString(dto);
            System.out.println(writeValueAsString);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * faceURL is set to an empty string rather than left null, so NON_NULL still writes it. FDID
     * is always "1", and the argument becomes FPID unchanged.
     */
    public HikvisionSaveSubjectPhotoRequestDTO (final String keyaccessId) {
        this.faceLibType = "blackFD";
        this.faceURL = "";
        this.FDID = "1";
        this.FPID = keyaccessId;
    }
}
