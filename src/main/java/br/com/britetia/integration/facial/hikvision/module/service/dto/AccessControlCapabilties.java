/*
 * Maps an ISAPI AccessControl capabilities XML document onto a bean whose accessors Lombok
 * generates.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;

/**
 * The root name and namespace must match the incoming document, and unknown elements are skipped
 * so extra capability fields do not fail parsing.
 */
@JacksonXmlRootElement(localName = "AccessControl", namespace = "http://www.isapi.org/ver20/XMLSchema")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AccessControlCapabilties {
    /**
     * Read from an XML attribute of the root rather than from a child element.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String version;

    /**
     * Primitive booleans stay false when the device omits the element.
     */
    @JacksonXmlProperty(localName = "isSupportRemoteCheck")
    private boolean isSupportRemoteCheck;

    @JacksonXmlProperty(localName = "isSupportCardRightWeekPlanCfg")
    private boolean isSupportCardRightWeekPlanCfg;

    @JacksonXmlProperty(localName = "isSupportUserRightPlanTemplate")
    private boolean isSupportUserRightPlanTemplate;

    @JacksonXmlProperty(localName = "isSupportCardRightHolidayPlanCfg")
    private boolean isSupportCardRightHolidayPlanCfg;

    @JacksonXmlProperty(localName = "isSupportUserRightHolidayGroupCfg")
    private boolean isSupportUserRightHolidayGroupCfg;
}
