/*
 * Builds the request body that selects face photos for deletion by id. The constructor wraps a
 * single id in a one-element FPID list. The class has no root name, unlike the other delete
 * requests.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Define dados de seleção de fotos de subjects para delete,
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionDeleteSubjectPhotoRequestDTO {

    /**
     * Serializes through its Lombok getter as an object with a single "value" key.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    private static class FPID {
        private String value;
        
        public FPID(String value) {
            this.value = value;
        }
    }

    /**
     * The field shares its name with the nested type, and the annotation fixes the JSON key as
     * "FPID".
     */
    @JsonProperty("FPID")
    private List<FPID> FPID;
    
    /**
     * The given keyaccessId is used directly as the photo id value.
     */
    public HikvisionDeleteSubjectPhotoRequestDTO(String keyaccessId) {
        this.FPID=Arrays.asList(new FPID(keyaccessId));
    }
    
    /**
     * Uses a plain mapper with no root wrapping and prints
     * {"FPID":[{"value":"334243AT435436465"}]}.
     */
    public static void main(String[] args) {
        ObjectMapper objectMapper=new ObjectMapper();
        HikvisionDeleteSubjectPhotoRequestDTO hikvisionDeleteSubjectRequestDTO=new HikvisionDeleteSubjectPhotoRequestDTO("334243AT435436465");
        try {
            String json=objectMapper.writeValueAsString(hikvisionDeleteSubjectRequestDTO);
            System.out.println(json);
        } catch (IOException e) {
            // Jackson's JsonProcessingException is a subclass of IOException, so serialization
            // failures land here.
            e.printStackTrace();
        }
    }
    
}
