/*
 * Models a device user-search result: a search id, a status string, match counts and the matched
 * user records. The JSON nests all of this under a root object whose name comes from JsonRootName,
 * so the mapper must unwrap that root before binding fields. The main method shows this with a
 * sample body holding one user. Lombok supplies the builder, constructors, accessors and toString.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@JsonRootName(value = "UserInfoSearch")
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetSubjectListHikvisionResponseDTO {
	
	private String searchID;
	private String responseStatusStrg;	
	private Integer numOfMatches;
	private Integer totalMatches;	
	/**
	 * Binds the capitalised "UserInfo" array to users.
	 */
	@JsonProperty("UserInfo") 
	private List<HikvisionSaveSubjectRequestDTO> users;
	
	// Parses a sample search response and prints it
	public static void main(String[] args) {
		 String json = 
			"{\n"
			+ "	\"UserInfoSearch\": {\n"
			+ "		\"searchID\": \"0\",\n"
			+ "		\"responseStatusStrg\": \"OK\",\n"
			+ "		\"numOfMatches\": 1,\n"
			+ "		\"totalMatches\": 1,\n"
			+ "		\"UserInfo\": [\n"
			+ "			{\n"
			+ "				\"employeeNo\": \"12AT12879234\",\n"
			+ "				\"name\": \"sou o 2X\",\n"
			+ "				\"userType\": \"normal\",\n"
			+ "				\"closeDelayEnabled\": false,\n"
			+ "				\"Valid\": {\n"
			+ "					\"enable\": true,\n"
			+ "					\"beginTime\": \"2020-06-26T10:38:13\",\n"
			+ "					\"endTime\": \"2022-06-26T10:38:13\",\n"
			+ "					\"timeType\": \"local\"\n"
			+ "				},\n"
			+ "				\"belongGroup\": \"\",\n"
			+ "				\"password\": \"\",\n"
			+ "				\"doorRight\": \"1\",\n"
			+ "				\"RightPlan\": [\n"
			+ "					{\n"
			+ "						\"doorNo\": 1,\n"
			+ "						\"planTemplateNo\": \"1\"\n"
			+ "					}\n"
			+ "				],\n"
			+ "				\"maxOpenDoorTime\": 0,\n"
			+ "				\"openDoorTime\": 0,\n"
			+ "				\"roomNumber\": 0,\n"
			+ "				\"floorNumber\": 0,\n"
			+ "				\"localUIRight\": false,\n"
			+ "				\"userVerifyMode\": \"face\",\n"
			+ "				\"numOfCard\": 0,\n"
			+ "				\"numOfFP\": 0,\n"
			+ "				\"numOfFace\": 1\n"
			+ "			}\n"
			+ "		]\n"
			+ "	}\n"
			+ "}";
		 
	        ObjectMapper objectMapper = new ObjectMapper();
	        try {
	        	// WRAP_ROOT_VALUE only affects writing. The readValue call below depends on the
	        	// unwrap feature set next.
	        	objectMapper.enable(SerializationFeature.WRAP_ROOT_VALUE);
		        // Without unwrapping, the whole body would bind to this class. Its only key,
		        // "UserInfoSearch", is unknown and ignored, so every field would stay null. With
		        // it, searchID "0", status "OK", both counts 1 and one user entry are read.
		        objectMapper.enable(DeserializationFeature.UNWRAP_ROOT_VALUE);
	        	GetSubjectListHikvisionResponseDTO obj = objectMapper.readValue(json, GetSubjectListHikvisionResponseDTO.class);
	            System.out.println(obj);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		
	}
}
