/*
 * Builds the request body that selects cards for deletion by one employee number. When the mapper
 * has root wrapping enabled, the body is nested under "CardInfoDelCond".
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Define dados de seleção de cartões para delete,
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName("CardInfoDelCond")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class HikvisionDeleteCardInfoRequestDTO {

    /**
     * The JSON key is pinned to "EmployeeNoList", and each element serializes as an object holding
     * one employeeNo.
     */
    @JsonProperty("EmployeeNoList")
    private List<EmployeeNoList> employeeNoList;
    
    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it later throws
     * UnsupportedOperationException.
     */
    public HikvisionDeleteCardInfoRequestDTO(String employeeNo) {
        this.employeeNoList=Arrays.asList(new EmployeeNoList(employeeNo));
    }
    
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown=true)
    private static class EmployeeNoList {

        /**
         * Because of NON_NULL, a null employeeNo is dropped and the element serializes as an empty
         * object {}.
         */
        private String employeeNo;
        
        public EmployeeNoList(String employeeNo) {
            this.employeeNo = employeeNo;
        }
        
    }
    
}
