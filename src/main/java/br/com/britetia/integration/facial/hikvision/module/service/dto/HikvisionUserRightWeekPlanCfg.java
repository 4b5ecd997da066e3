/*
 * Models one week plan: an enable flag and entries that each tie a week day and id to one
 * begin/end time segment. KeyAccessPeriodDTO builds the entries. The inner UserRightWeekPlanCfg
 * also carries @JsonRootName for root-wrapping mappers.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * /ISAPI/AccessControl/UserRightWeekPlanCfg/{n}: {"UserRightWeekPlanCfg":{"enable":..,"WeekPlanCfg":[...]}}
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionUserRightWeekPlanCfg {

    @JsonProperty("UserRightWeekPlanCfg")
    private UserRightWeekPlanCfg userRightWeekPlanCfg;

    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonRootName("UserRightWeekPlanCfg")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserRightWeekPlanCfg {

        /**
         * Primitive, so an answer without enable reads false.
         */
        private boolean enable;
        @JsonProperty("WeekPlanCfg")
        private List<WeekPlanCfg> weekPlanCfg;
    }

    /**
     * A null week, id or timeSegment is omitted when written, while enable is always written.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WeekPlanCfg {

        private String week;
        private Integer id;
        private boolean enable;
        @JsonProperty("TimeSegment")
        private TimeSegment timeSegment;
    }

    /**
     * Has no builder. It is built through the all-args constructor, which takes beginTime then
     * endTime; createWeekPlanCfg passes start and end in that order.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeSegment {

        private String beginTime;
        private String endTime;
    }
}
