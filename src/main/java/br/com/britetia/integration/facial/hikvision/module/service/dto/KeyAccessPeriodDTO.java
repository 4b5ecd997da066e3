/*
 * Holds one KeyAccess period, a daily time segment plus week-day flags, and converts it into
 * entries of the terminal's week plan. isValid gates the segment and the id, isWeekEnable answers
 * per day, and createWeekPlanCfg makes one entry for a given id and day.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A KeyAccess period (time segment on chosen week days), turned into Hikvision week plan entries.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyAccessPeriodDTO {

    /**
     * Accepts zero-padded HH:mm:ss from 00:00:00 to 23:59:59, or exactly 24:00:00; 24:30:00 and
     * 8:00:00 both fail.
     */
    private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d|24:00:00");

    private Integer id;
    private String description;
    private String start;
    private String end;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    private boolean holiday;

    // The segment is well formed, starts before it ends and its id fits the terminal's bounds
    public boolean isValid(int periodId, Optional<HikvisionUserRightWeekPlanCfgCapabilities> capabilities) {
        // Fixed-width strings compare like times, so 08:00:00 to 17:30:00 passes. 22:00:00 to
        // 06:00:00 fails, so a segment can't cross midnight, and equal ends fail too.
        if (start == null || end == null || !TIME.matcher(start).matches() || !TIME.matcher(end).matches() || start.compareTo(end) >= 0) {
            return false;
        }
        // Without capabilities any id passes; with ids 1..8, periodId 9 gives false.
        return capabilities
            .map(c -> periodId >= c.getMinIdWeekPlanCfg() && periodId <= c.getMaxIdWeekPlanCfg())
            .orElse(true);
    }

    public boolean isWeekEnable(String dayName) {
        // Only exact capitalized English day names match; holiday has no case, and any other name
        // gives false.
        switch (dayName) {
            case "Monday": return monday;
            case "Tuesday": return tuesday;
            case "Wednesday": return wednesday;
            case "Thursday": return thursday;
            case "Friday": return friday;
            case "Saturday": return saturday;
            case "Sunday": return sunday;
            default: return false;
        }
    }

    /**
     * The entry is always enabled, and this method checks neither isValid nor isWeekEnable.
     */
    public HikvisionUserRightWeekPlanCfg.WeekPlanCfg createWeekPlanCfg(int periodId, String dayName) {
        return HikvisionUserRightWeekPlanCfg.WeekPlanCfg.builder()
            .week(dayName)
            .id(periodId)
            .enable(true)
            .timeSegment(new HikvisionUserRightWeekPlanCfg.TimeSegment(start, end))
            .build();
    }
}
