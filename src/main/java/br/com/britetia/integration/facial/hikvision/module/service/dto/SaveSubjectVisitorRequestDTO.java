/*
 * Extends the subject save request with a visitor validity window, an origin and a visitor type,
 * each under a snake_case key. Every new instance starts with defaults that setters can replace.
 * The all-args constructor takes only these four fields, so fields from the parent need its
 * setters or chained methods.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.time.Clock;
import java.time.Instant;

@Getter
@Setter(AccessLevel.PUBLIC)
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class SaveSubjectVisitorRequestDTO extends SaveSubjectRequestDTO {

    // Starts one day before now
    @JsonProperty("start_time")
    private Long startTime = Instant.now(Clock.systemUTC()).plusSeconds(-86400L).getEpochSecond();
    /**
     * A fixed instant parsed from the literal and held in epoch seconds, so every visitor gets the
     * same end unless it is set.
     */
    @JsonProperty("end_time")
    private Long endTime = Instant.parse("2036-12-31T23:59:59.00Z").getEpochSecond();
    /**
     * Default origin label sent as come_from.
     */
    @JsonProperty("come_from")
    private String comeFrom = "KeyAccess";
    /**
     * Default visitor type, taken from Constants.
     */
    @JsonProperty("visitor_type")
    private Integer visitorType = Constants.VISITOR_TYPE;
}
