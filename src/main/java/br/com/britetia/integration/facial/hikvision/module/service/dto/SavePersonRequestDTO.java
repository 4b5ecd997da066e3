/*
 * Carries a request to save one person (name, identifier, photos, groups and per-channel
 * controller info) and is bound by Jackson, which ignores unknown JSON properties. The lookups
 * keyed by channel scan controllersInfo for an entry whose channel id equals the one given.
 * toString hides most of the identifier and prints each photo's length rather than its content.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements Requestable by deriving channel ids and pendency ids from the controllersInfo
 * entries.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavePersonRequestDTO implements Requestable {
    /**
     * Unique identifier for the person
     * <ul>
     *   <li>The @ character is exposed as "AT" by {@link #getKeyAccessId()}.</li>
     * </ul>
     */
    private String keyAccessId;
    private Integer category;
    /**
     * The full name.
     */
    private String name;
    private List<String> photos;
    private String identifier;
    /**
     * If {@code true}, the identifier is to be removed.
     */
    private boolean removeIdentifier;
    /**
     * Info about the controllers this person will belong to.
     */
    private Set<ControllerInfo> controllersInfo;
    private Map<Integer, Set<Integer>> groups;

    /**
     * keyAccessId must be set before this is called, because replace is applied to it directly.
     * Every "@" is replaced, so "a@b@c" becomes "aATbATc".
     */
    public String getKeyAccessId() {
        return keyAccessId.replace("@", "AT");
    }

    /**
     * Returns the stored value with any "@" kept, unlike getKeyAccessId.
     */
    public String getOriginalKeyAccessId() {
        return keyAccessId;
    }
    
    @Override
    public Set<Integer> getChannelIds() {
        // A null controllersInfo gives an empty set. Entries that share a channel id collapse into
        // one element.
        return controllersInfo != null ? 
               controllersInfo.stream()
                    .map(i -> i.getChannelId())
                    .collect(Collectors.toSet()) :
               new HashSet<>();
    }

    /**
     * Returns the direction of the first entry whose channel id matches, or 1 when controllersInfo
     * is null or nothing matches. With several matching entries, the set's iteration order decides
     * which one wins.
     */
    public Integer getDirection(Integer channelId) {
        return controllersInfo != null ?
               controllersInfo.stream()
                    .filter(i -> i.getChannelId().equals(channelId))
                    .map(i -> i.getDirection())
                    .findFirst()
                    .orElse(1) :
               1;
    }

    @Override
    public Integer getPendencyIdByChannelId(Integer channelId) {
        // Unlike getDirection, this does not check controllersInfo for null, so it must be
        // populated. It returns null when no entry matches the channel.
        return getControllersInfo().stream()
                                    .filter(i -> i.getChannelId().equals(channelId))
                                    .findFirst()
                                    .map(i -> i.getPendencyId())
                                    .orElse(null);
    }

    @Override
    public String toString() {
        // keyAccessId is printed raw. Photos appear as lengths with null entries skipped, so two
        // photos of 1200 and 980 characters print as "[1200,980]".
        return "SavePersonRequestDTO{" +
                "keyAccessId='" + keyAccessId + '\'' +
                ", category=" + category +
                ", name='" + name + '\'' +
                ", identifier='" + maskIdentifier(identifier) + '\'' +
                ", removeIdentifier=" + removeIdentifier +
                ", photos=" + (photos != null ? photos.stream()
                                .filter(p -> p != null)
                                .map(p -> String.valueOf(p.length()))
                                .collect(Collectors.joining(",", "[", "]")) : "[]") +
                ", groups=" + groups +
                ", channelIds=" + (getChannelIds() != null ? getChannelIds().stream()
                                .filter(c -> c != null)
                                .map(c -> String.valueOf(c))
                                .collect(Collectors.joining(",", "[", "]")) : "[]") +
                '}';
    }

    // Keeps only the last four characters visible
    private String maskIdentifier(String value) {
        // "12345678" becomes "****5678". A value of four or fewer characters becomes "****", and
        // null stays null.
        if (value != null && value.length() > 4) {
            return "****" + value.substring(value.length() - 4);
        }
        return value != null ? "****" : null;
    }
}
