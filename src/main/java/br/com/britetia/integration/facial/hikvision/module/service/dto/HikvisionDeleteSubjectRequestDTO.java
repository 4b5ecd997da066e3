/*
 * Builds the request body that selects users for deletion by employee number. The constructor
 * wraps one key access id in a one-element list. With root wrapping on, the body is nested under
 * "UserInfoDelCond".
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
 * Define dados de seleção de subjects para delete,
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName("UserInfoDelCond")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionDeleteSubjectRequestDTO {

    /**
     * Each element holds one employee number. A null number is omitted, which leaves an empty
     * object.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown=true)
    private static class EmployeeNoList {

        private String employeeNo;
        
        public EmployeeNoList(String keyaccessId) {
            this.employeeNo=keyaccessId;
        }
        
    }

    /**
     * The JSON key is pinned to "EmployeeNoList". The list comes from Arrays.asList, so its size
     * is fixed.
     */
    @JsonProperty("EmployeeNoList")
    private List<EmployeeNoList> employeeNoList;
    
    /**
     * The key access id becomes the employeeNo of the only list element.
     */
    public HikvisionDeleteSubjectRequestDTO(String keyaccessId) {
        this.employeeNoList=Arrays.asList(new EmployeeNoList(keyaccessId));
    }
    
    /**
     * Prints a sample body so the JSON shape can be checked by hand.
     */
    public static void main(String[] args) {
        ObjectMapper objectMapper=new ObjectMapper();
        HikvisionDeleteSubjectRequestDTO hikvisionDeleteSubjectRequestDTO=new HikvisionDeleteSubjectRequestDTO("334243AT435436465");
        try {
          // Without this feature, @JsonRootName is ignored. With it, the output is
          // {"UserInfoDelCond":{"EmployeeNoList":[{"employeeNo":"334243AT435436465"}]}}.
          objectMapper.enable(SerializationFeature.WRAP_ROOT_VALUE);
          String json=objectMapper.writeValueAsString(hikvisionDeleteSubjectRequestDTO);
            System.out.println(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
