/*
 * Request to assign groups to a key access on a set of controllers. It implements Requestable by
 * reading channel and pendency ids out of controllersInfo.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class SaveGroupRequestDTO implements Requestable {

    private String keyAccessId;
    private Set<KeyAccessGroupDTO> groups;
    private Set<ControllerInfo> controllersInfo;

    @Override
    public Set<Integer> getChannelIds() {
        // Collects distinct channel ids. A null controllersInfo yields an empty set.
        return this.controllersInfo != null ? this.controllersInfo.stream().map(i -> i.getChannelId()).collect(Collectors.toSet()) : new HashSet();
    }

    @Override
    public Integer getPendencyIdByChannelId(Integer channelId) {
        // Returns the pendency id of the first controller whose channel equals the argument, or
        // null if none match. Requires controllersInfo to be set.
        return this.getControllersInfo().stream().filter(i -> i.getChannelId().equals(channelId)).findFirst().map(i -> i.getPendencyId()).orElse(null);
    }

    @Override
    public String toString() {
        return "SaveGroupRequestDTO{keyAccessId='" + this.keyAccessId + '\'' + ", groups=" + this.groups + ", controllersInfo=" + this.controllersInfo + '}';
    }
}
