/*
 * Requests erasing one controller's device under a transaction id. The channel and pendency
 * lookups treat the single controller as a one-element set.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class EraseDeviceRequestDTO implements Requestable {

	private String txId;
	private ControllerInfo controllerInfo;

    @Override
    public Set<Integer> getChannelIds() {
        // With a controller set, this returns a set holding just its channel id. Without one, it
        // returns an empty mutable set.
        return controllerInfo != null
                ? Set.of(controllerInfo).stream().map(ControllerInfo::getChannelId).collect(Collectors.toSet())
                : new HashSet<>();
    }

    @Override
    public Integer getPendencyIdByChannelId(Integer channelId) {
        // Set.of rejects null, so controllerInfo must be set here. It returns the pendency id when
        // the channel matches and null otherwise.
        return Set.of(this.getControllerInfo())
                .stream()
                .filter(i -> i.getChannelId().equals(channelId))
                .findFirst()
                .map(ControllerInfo::getPendencyId)
                .orElse(null);
    }

}
