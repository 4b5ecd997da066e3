/*
 * Binds a card number to an employee number under a CardInfo root object. Null fields are left out
 * of the JSON, and unknown ones are ignored when reading.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName(value = "CardInfo")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionCardInfoRequestDTO {

	public HikvisionCardInfoRequestDTO(String employeeNo, String cardNo) {
		this.employeeNo = employeeNo;
		this.cardNo = cardNo;
	    this.cardType = "normalCard";
	}
	
	private String employeeNo;
	private String cardNo;
	/**
	 * The initializer gives normalCard to the no-args constructor and to Jackson. The all-args
	 * constructor replaces it with its argument, even null.
	 */
	private String cardType = "normalCard";

}
