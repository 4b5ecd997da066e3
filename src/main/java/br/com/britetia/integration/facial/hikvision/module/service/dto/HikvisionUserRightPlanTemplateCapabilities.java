/*
 * Read-only bounds, set only through the builder: min and max of template number, template name
 * and week plan number.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class HikvisionUserRightPlanTemplateCapabilities {

    private int minTemplateNo;
    private int maxTemplateNo;
    private int minTemplateName;
    private int maxTemplateName;
    private int minWeekPlanNo;
    private int maxWeekPlanNo;
}
