/*
 * Narrows the user search to one employee number. It inherits the three search fields and adds an
 * employee number list. Every constructor here calls the parent's no-arg constructor implicitly,
 * so searchID "0", position 0 and maxResults 9999 are always preset. Both classes use the root
 * name "UserInfoSearchCond".
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Define os dados para obter informações de um subject
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName("UserInfoSearchCond")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionGetSubjectRequestDTO extends HikvisionGetSubjectListRequestDTO {

    /**
     * Each element carries one employee number. It serializes through the public Lombok getter.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    private static class EmployeeNoList {

        private String employeeNo;
        
        public EmployeeNoList(String keyaccessId) {
            this.employeeNo=keyaccessId;
        }
        
    }

    /**
     * The JSON key is pinned to "EmployeeNoList", next to the inherited searchID,
     * searchResultPosition and maxResults.
     */
    @JsonProperty("EmployeeNoList")
    private List<EmployeeNoList> employeeNoList;
    
    /**
     * The parent defaults are already set by the implicit super() call before this list is
     * assigned.
     */
    public HikvisionGetSubjectRequestDTO(String keyaccessId) {
        this.employeeNoList=Arrays.asList(new EmployeeNoList(keyaccessId));
    }
    
    public static void main(String[] args) {
        ObjectMapper objectMapper=new ObjectMapper();
        HikvisionGetSubjectRequestDTO hikvisionGetSubjectListRequestDTO=new HikvisionGetSubjectRequestDTO("334243AT435436465");
        try {
          // The output nests the three inherited fields and EmployeeNoList with one employeeNo
          // under "UserInfoSearchCond".
          objectMapper.enable(SerializationFeature.WRAP_ROOT_VALUE);
          String json=objectMapper.writeValueAsString(hikvisionGetSubjectListRequestDTO);
            System.out.println(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
