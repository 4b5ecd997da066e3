/*
 * Holds one access controller event as parsed by Jackson, ignoring unknown properties and omitting
 * nulls when written back. It adds two derived views of employeeNoString.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Evento do controlador de acesso recebido de um dispositivo Hikvision.
 */
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class AccessControllerEvent {
	private String deviceName;
	private Integer majorEventType;
	private Integer subEventType;
	private Integer reportChannel;
	private String cardNo;
	private Integer verifyNo;
	private Integer serialNo;
	private Boolean currentEvent;
	private Integer frontSerialNo;
	private String attendanceStatus;
	private Integer statusValue;
	private Integer picturesNumber;
	private String name;
	private String employeeNoString;
	private String thermometryUnit;
	private Double currTemperature;
	private Boolean isAbnomalTemperature;
	/**
	 * This JSON key is capitalized, unlike the other fields, so it needs an explicit name.
	 */
	@JsonProperty("RegionCoordinates")
	private RegionCoordinates regionCoordinates;
	private String mask;

	
	/**
	 * Replaces every "AT" with "@": "12AT3" becomes "12@3", and null stays null. Jackson also
	 * treats this method and getEmployeeNoOnly as getters, so both appear as properties when the
	 * object is serialized.
	 */
	public String getKAEmployeeNo() {
		if(this.employeeNoString == null) {
			return null;
		}
		return this.employeeNoString.replace("AT", "@");
	}
	
	/**
	 * Returns the part before the first "AT": "12AT3" gives "12", a value without "AT" is returned
	 * whole, and "AT5" gives an empty string. Null gives "0".
	 */
	public String getEmployeeNoOnly() {
		if(this.employeeNoString == null) {
			return "0";
		}
		return this.employeeNoString.split("AT")[0];
	}
	

	@JsonInclude(Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@NoArgsConstructor
	@AllArgsConstructor
	@Getter
	@Setter
	public static class RegionCoordinates {
		private Integer positionX;
		private Integer positionY;
	}
}
