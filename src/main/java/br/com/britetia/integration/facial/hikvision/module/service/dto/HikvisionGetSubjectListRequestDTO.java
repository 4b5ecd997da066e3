/*
 * Holds the search condition for listing users. The no-arg constructor fills every field, and the
 * all-args constructor takes them explicitly. Root wrapping nests the body under
 * "UserInfoSearchCond".
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Define os dados para obter uma lista de subjects
 *
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@JsonRootName("UserInfoSearchCond")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionGetSubjectListRequestDTO {

    /**
     * Any of these three fields left null is omitted from the JSON because of NON_NULL.
     */
    private String searchID;
    private Integer searchResultPosition;
    private Integer maxResults;
    
    /**
     * The defaults are searchID "0", searchResultPosition 0 and maxResults 9999. Subclasses built
     * with an implicit super() call inherit these values.
     */
    public HikvisionGetSubjectListRequestDTO() {
        searchID="0";
        searchResultPosition=0;
        maxResults=9999;
    }
    
    public static void main(String[] args) {
        ObjectMapper objectMapper=new ObjectMapper();
        try {
            HikvisionGetSubjectListRequestDTO hikvisionGetSubjectListRequestDTO=new HikvisionGetSubjectListRequestDTO();
            // With wrapping on, the output is
            // {"UserInfoSearchCond":{"searchID":"0","searchResultPosition":0,"maxResults":9999}}.
            objectMapper.enable(SerializationFeature.WRAP_ROOT_VALUE);
            String json=objectMapper.writeValueAsString(hikvisionGetSubjectListRequestDTO);
            System.out.println(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
