/*
 * Jackson-bound model of a device callback message. It holds top-level connection and event
 * fields, optional nested access-control and temperature payloads under capitalized JSON keys, and
 * a ConfigRequestDTO. getInstantDateTime turns the string dateTime into an Instant and falls back
 * to the current UTC time when parsing fails. The static main only prints a sample format and
 * parse to standard output.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionCallbackEvent {

    private static final Logger log = LoggerFactory.getLogger(HikvisionCallbackEvent.class);

    private String ipAddress;
    private Integer portNo;
    private Integer channelID;
    private String dateTime;

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter state is shared between threads.
     * XXX expects an ISO offset: "2020-12-24T22:50:39+08:00" becomes 2020-12-24T14:50:39Z. On a
     * ParseException the stack trace is printed and Instant.now is returned, so a parse failure
     * never yields null. As a public getX method, Jackson also writes it as an instantDateTime
     * property when this object is serialized.
     */
    public Instant getInstantDateTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        try {
            Date date = simpleDateFormat.parse(dateTime);
            Instant instant = Instant.ofEpochMilli(date.getTime());
            log.debug("stringDate {}, date {}, instant {}", dateTime, date, instant);
            return instant;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Instant.now(Clock.systemUTC());
    }

    /**
     * Standalone check of the pattern. It prints the current time formatted in the JVM's default
     * zone, then the sample string parsed to a UTC Instant.
     */
    public static void main(String[] args) {
        String stringDate = "2020-12-24T22:50:39+08:00";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        String dateStr = simpleDateFormat.format(Instant.now(Clock.systemUTC()).toEpochMilli());
        System.out.println(dateStr);
        try {
            Date date = simpleDateFormat.parse(stringDate);
            Instant instant = Instant.ofEpochMilli(date.getTime());
            System.out.println(instant);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private Integer activePostCount;
    private String eventType;
    private String eventState;
    private String eventDescription;

    @JsonProperty("AccessControllerEvent")
    private AccessControllerEvent accessControllerEvent;
    @JsonProperty("FaceTemperatureMeasurementEvent")
    private FaceTemperatureMeasurementEvent faceTemperatureMeasurementEvent;

    private ConfigRequestDTO config;

}
