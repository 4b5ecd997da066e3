/*
 * Read-only device bounds, set through the builder; KeyAccessPeriodDTO.isValid checks period ids
 * against minIdWeekPlanCfg and maxIdWeekPlanCfg.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class HikvisionUserRightWeekPlanCfgCapabilities {

    private int minPlanNo;
    private int maxPlanNo;
    private int maxSizeWeekPlanCfg;
    private String[] optWeekWeekPlanCfg;
    private int minIdWeekPlanCfg;
    private int maxIdWeekPlanCfg;
}
