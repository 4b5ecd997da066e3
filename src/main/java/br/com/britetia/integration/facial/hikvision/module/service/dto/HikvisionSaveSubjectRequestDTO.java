/*
 * Builds the UserInfo body that saves a person from a SaveSubjectRequestDTO. It copies the
 * department and name, sets fixed user and door flags, and computes a validity window. It also
 * turns the group ids into right plans, which are written with Valid under the "Valid" key and
 * RightPlan under the "RightPlan" key. The UserInfo root name only shows up in the output when the
 * ObjectMapper has root wrapping turned on.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
@AllArgsConstructor
@NoArgsConstructor
@JsonRootName("UserInfo")
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionSaveSubjectRequestDTO {
	private static final Logger log = LoggerFactory.getLogger(HikvisionSaveSubjectRequestDTO.class);
	
	private String employeeNo;
	private String name;
	private String userType;
    private Boolean closeDelayEnabled;
    @JsonProperty("Valid")
    private Valid valid;
    private String belongGroup;
    private String password;
    private String doorRight;
    @JsonProperty("RightPlan")
    private List <RightPlan> rightPlan;
    private Integer maxOpenDoorTime;
    private Integer openDoorTime;
    private Integer roomNumber;
    private Integer floorNumber;
    private Boolean localUIRight;
    private String userVerifyMode;
     
    public HikvisionSaveSubjectRequestDTO(final SaveSubjectRequestDTO dto) {
    	// The pattern has no zone suffix, and the formatter uses the JVM default zone, so the
    	// times are written as local wall-clock values even though the instants come from a UTC
    	// clock.
    	final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
    	// subject data
    	this.employeeNo = dto.getDepartment();
    	this.name = dto.getName();
    	this.userType = "normal";
    	this.closeDelayEnabled = false;
    	
    	// validity period = (now - 10 days) until (now - 10 days + 10 years)
    	final Instant begin = Instant.now(Clock.systemUTC()).minus(10, ChronoUnit.DAYS);
    	// Ten years are counted as 3650 days with no leap days, so with now at day 0 the window
    	// runs from day -10 to day 3640.
    	final Instant end = begin.plus(10 * 365, ChronoUnit.DAYS);
    	// DateFormat.format accepts a Number as epoch milliseconds, which is why the epoch millis
    	// value is passed and not a Date.
    	this.valid = new Valid(true, formatter.format(begin.toEpochMilli()), formatter.format(end.toEpochMilli()), "local");
    	
    	// others
    	this.belongGroup = "";
    	this.password = "";
    	this.doorRight = "1";
    	// one right plan per group, or the default plan when there are no groups
    	if (dto.getGroupIds() == null || dto.getGroupIds().isEmpty()) {
    		// With no groups there is one plan, door 1 with template "1". Arrays.asList gives a
    		// fixed-size list.
    		this.rightPlan = Arrays.asList(new RightPlan(1, "1"));
    	} else {
    		// For example, group ids [3, 7] give plans (1, "3") and (1, "7"). A null element would
    		// make toString throw. toList returns an unmodifiable list.
    		this.rightPlan = dto.getGroupIds().stream().map(g -> new RightPlan(1, g.toString())).toList();
    	}
    	log.debug("save user rightPlan : personId={}, name={}, rightPlan={}, groupIds={}",
    			this.employeeNo, this.name, this.rightPlan, dto.getGroupIds());
    	this.maxOpenDoorTime = 0;
    	this.openDoorTime = 0;
    	this.roomNumber = 0;
    	this.floorNumber = 0;
    	this.localUIRight = false;
    	this.userVerifyMode = "cardOrFace";
    }
    
    /**
     * The validity window: the enable flag, begin and end as formatted strings, and the time type.
     */
    @Getter
    @Setter
    @ToString
    @Builder 
    @AllArgsConstructor
    @NoArgsConstructor 
    public static class Valid {
    	private Boolean enable;
    	private String beginTime;
    	private String endTime;
    	private String timeType;
    }
    
    /**
     * Pairs a door number with a plan template number, which is kept as a string.
     */
    @Getter
    @Setter
    @ToString
    @Builder 
    @AllArgsConstructor
    @NoArgsConstructor 
    public static class RightPlan {
    	private Integer doorNo;
    	private String planTemplateNo;
    }
}
