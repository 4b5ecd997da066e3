/*
 * Per-channel result entry that collects timing statistics; addStatistic appends and returns this,
 * so calls can be chained.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.ArrayList;
import java.util.List;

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
@NoArgsConstructor
@AllArgsConstructor
public class PayloadResponseDTO {

    private Integer pendencyId;
    private Integer channelId;
    private String name;
    private Integer status;
    private String source;
    /**
     * The builder starts this list empty, but setters or the all-args constructor can leave it
     * null, which addStatistic handles.
     */
    @Builder.Default private List<Statistic> statistics = new ArrayList();

    public PayloadResponseDTO addStatistic(String tag1, String tag2, Long time) {
        // In this form tag3 stays null.
        return this.addStatistic(tag1, tag2, time, null);
    }

    public PayloadResponseDTO addStatistic(String tag1, String tag2, Long time, String tag3) {
        if (this.statistics == null) {
            this.statistics = new ArrayList();
        }
        // Entries keep insertion order, so the list reads in the order of the calls.
        this.statistics.add(Statistic.builder().tag1(tag1).tag2(tag2).time(time).tag3(tag3).build());
        return this;
    }
}
