/*
 * Describes the status a device returns for a request and collects timing statistics. addStatistic
 * returns the same instance, so calls can be chained.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Status das respostas a requests hikvision, com estatísticas de tempo
 *
 */
@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HikvisionResponseStatus {

    private String requestURL;
    private Integer statusCode;
    private String statusString;
    private String subStatusCode;
    private Long errorCode;
    private String errorMsg;
    /**
     * Instances made by the builder start with an empty list instead of null.
     */
    @Builder.Default
    private List<Statistic> statistics=new ArrayList<>();
    
    /**
     * Delegates with tag3 set to null, which NON_NULL then omits from that statistic.
     */
    public HikvisionResponseStatus addStatistic(String tag1, String tag2, Long time) {
        return this.addStatistic(tag1, tag2, time, null);
    }
    
    public HikvisionResponseStatus addStatistic(String tag1, String tag2, Long time, String tag3) {
        // Rebuilds the list if it was set to null, for example by setStatistics(null) or by the
        // all-args constructor.
        if (this.statistics==null) {
            this.statistics=new ArrayList<Statistic>();
        }
        this.statistics.add(
            Statistic.builder()
            .tag1(tag1)
            .tag2(tag2)
            .time(time)
            .tag3(tag3)
            .build()
        );
        // Returning this allows chaining. For example,
        // s.addStatistic("a","b",12L).addStatistic("c","d",5L) leaves two entries in insertion
        // order.
        return this;
    }
    
}
