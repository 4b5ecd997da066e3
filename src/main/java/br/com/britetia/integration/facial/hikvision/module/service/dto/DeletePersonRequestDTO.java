/*
 * Carries a request to delete a person by KeyAccess id from the controllers it lists. Channel ids
 * are gathered from those controller entries, and each channel id can be mapped back to its
 * pendency id.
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
public class DeletePersonRequestDTO implements Requestable {

	private String keyAccessId;
	private Integer category;
	private Set<ControllerInfo> controllersInfo;
	
    // '@' in the id is exchanged for "AT"
    public String getKeyAccessId() {
        // For example, "a@b" becomes "aATb". keyAccessId must be set before this is called, since
        // replace is invoked on it directly.
        return keyAccessId.replace("@", "AT");
    }

    // The id as KeyAccess sent it
    public String getOriginalKeyAccessId() {
        return keyAccessId;
    }

    @Override
    public Set<Integer> getChannelIds() {
	    // A null controller set yields an empty mutable set. Entries sharing a channel id add it
	    // only once.
	    return controllersInfo != null
                ? controllersInfo.stream().map(ControllerInfo::getChannelId).collect(Collectors.toSet())
                : new HashSet<>();
    }

    @Override
    public Integer getPendencyIdByChannelId(Integer channelId) {
        // Unlike getChannelIds, this has no null guard on controllersInfo. If several entries
        // share the channel, the first in set iteration order wins. It returns null when none
        // matches.
        return this.getControllersInfo()
                .stream()
                .filter(i -> i.getChannelId().equals(channelId))
                .findFirst()
                .map(ControllerInfo::getPendencyId)
                .orElse(null);
    }
    
}
