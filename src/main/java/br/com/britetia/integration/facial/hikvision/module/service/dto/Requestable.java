/*
 * Contract for requests aimed at channels, where each channel id maps to a pendency id.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.Set;

public interface Requestable {

    Set<Integer> getChannelIds();

    Integer getPendencyIdByChannelId(Integer channelId);
}
