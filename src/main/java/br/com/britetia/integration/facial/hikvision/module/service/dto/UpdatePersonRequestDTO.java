/*
 * Request to update a person, read from JSON with unknown properties ignored. It carries the
 * person data plus the controllers that should receive the update. Channel ids and per-channel
 * pendency ids are derived from controllersInfo through the Requestable methods, and toString
 * keeps photos and the identifier out of logs.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("squid:S1874")
@Getter
@Setter
public class UpdatePersonRequestDTO implements Requestable {
	private String keyAccessId;
	private Integer category;
	private String name;
	private List<String> photos;
	private String identifier;
	private boolean removeIdentifier;

	/**
	 * Callers of the getter get '@' replaced by "AT", for example "a@b" becomes "aATb", while
	 * toString and getOriginalKeyAccessId use the raw value; a null id throws here.
	 */
	public String getKeyAccessId() {
		return keyAccessId.replace("@", "AT");
	}

	public String getOriginalKeyAccessId() {
		return keyAccessId;
	}

	private Set<ControllerInfo> controllersInfo;
	private Map<Integer, Set<Integer>> groups;

	@Override
	public Set<Integer> getChannelIds() {
		// A null controller set yields an empty set, and controllers sharing a channel collapse
		// into one id.
		return controllersInfo != null ? controllersInfo.stream().map(i -> i.getChannelId()).collect(Collectors.toSet()) : new HashSet<>();
	}

	@Override
	public Integer getPendencyIdByChannelId(final Integer channelId) {
		// Returns the pendency id of the first controller whose channel matches, or null when none
		// matches.
		return getControllersInfo().stream()
			.filter(i -> i.getChannelId().equals(channelId))
			.findFirst()
			.map(i -> i.getPendencyId())
			.orElse(null);
	}

	// Photos are logged by length only and the identifier is masked
	@Override
	public String toString() {
		// The raw keyAccessId is logged here, not the replaced form.
		return "UpdatePersonRequestDTO{" +
			"keyAccessId='" + keyAccessId + '\'' +
			", category=" + category +
			", name='" + name + '\'' +
			", identifier='" + maskIdentifier(identifier) + '\'' +
			", removeIdentifier=" + removeIdentifier +
			", photos=" + (photos != null ? photos.stream().filter(p -> p != null).map(p -> String.valueOf(p.length())).collect(Collectors.joining(",", "[", "]")) : "[]") +
			", groups=" + groups +
			", channelIds=" + (getChannelIds() != null ? getChannelIds().stream()
				.filter(c -> c != null).map(c -> String.valueOf(c)).collect(Collectors.joining(",", "[", "]")) : "[]") +
			'}';
	}

	/**
	 * "12345678" becomes "****5678", a value of four or fewer characters becomes just "****", and
	 * null stays null.
	 */
	private String maskIdentifier(String value) {
		if (value != null && value.length() > 4) {
			return "****" + value.substring(value.length() - 4);
		}
		return value != null ? "****" : null;
	}
}
