package br.com.britetia.integration.facial.hikvision.module.service.dto;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class KeyAccessPeriodDTOTest {

    private static final Optional<HikvisionUserRightWeekPlanCfgCapabilities> CAPS =
        Optional.of(HikvisionUserRightWeekPlanCfgCapabilities.builder().minIdWeekPlanCfg(1).maxIdWeekPlanCfg(8).build());

    private static KeyAccessPeriodDTO period(String start, String end) {
        return KeyAccessPeriodDTO.builder().start(start).end(end).monday(true).saturday(true).holiday(true).build();
    }

    @Test
    void aPeriodIsValidWhenItsTimesAreWellFormedAndOrderedAndItsIdFitsTheTerminal() {
        assertThat(period("08:00:00", "18:00:00").isValid(1, CAPS)).isTrue();
        assertThat(period("00:00:00", "24:00:00").isValid(8, CAPS)).isTrue();
        assertThat(period("08:00:00", "18:00:00").isValid(9, CAPS)).isFalse();
        assertThat(period("08:00:00", "18:00:00").isValid(0, CAPS)).isFalse();
        assertThat(period("18:00:00", "08:00:00").isValid(1, CAPS)).isFalse();
        assertThat(period("8:00", "18:00:00").isValid(1, CAPS)).isFalse();
        assertThat(period(null, "18:00:00").isValid(1, Optional.empty())).isFalse();
        assertThat(period("08:00:00", "18:00:00").isValid(40, Optional.empty())).isTrue();
    }

    @Test
    void weekPlanEntriesFollowTheEnabledDays() {
        KeyAccessPeriodDTO p = period("08:00:00", "18:00:00");
        assertThat(p.isWeekEnable("Monday")).isTrue();
        assertThat(p.isWeekEnable("Saturday")).isTrue();
        assertThat(p.isWeekEnable("Sunday")).isFalse();
        assertThat(p.isWeekEnable("Holiday")).isFalse();
        var cfg = p.createWeekPlanCfg(3, "Monday");
        assertThat(cfg.getWeek()).isEqualTo("Monday");
        assertThat(cfg.getId()).isEqualTo(3);
        assertThat(cfg.isEnable()).isTrue();
        assertThat(cfg.getTimeSegment().getBeginTime()).isEqualTo("08:00:00");
        assertThat(cfg.getTimeSegment().getEndTime()).isEqualTo("18:00:00");
    }
}
