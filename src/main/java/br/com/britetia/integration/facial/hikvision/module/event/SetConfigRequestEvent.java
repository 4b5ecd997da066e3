/*
 * Spring application event that carries a set of config request DTOs plus an optional mapping
 * version, group id and channel id set. All four values are stored in final fields exactly as
 * passed and are read back through plain getters.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import java.util.Set;

import org.springframework.context.ApplicationEvent;

public class SetConfigRequestEvent extends ApplicationEvent{

    private static final long serialVersionUID = 1L;
    
    private final Set<ConfigRequestDTO> configs;
    private final Long mappingVersion;
    private final String groupId;
    private final Set<Integer> channelIds;
    
    /**
     * Leaves mappingVersion, groupId and channelIds null, so listeners must handle each of them
     * being absent.
     */
    public SetConfigRequestEvent(Object source, Set<ConfigRequestDTO> configs) {
        this(source, configs, null, null, null);
    }

    /**
     * Stores the references without copying, so later changes the caller makes to configs or
     * channelIds show through the getters.
     */
    public SetConfigRequestEvent(Object source, Set<ConfigRequestDTO> configs, Long mappingVersion, String groupId, Set<Integer> channelIds) {
        super(source);
        this.configs = configs;
        this.mappingVersion = mappingVersion;
        this.groupId = groupId;
        this.channelIds = channelIds;
    }

    @Override
    public String toString() {
      return "SetConfigRequestEvent(configs=" + this.getConfigs() + ", mappingVersion=" + this.getMappingVersion() + ", groupId=" + this.getGroupId() + ", channelIds=" + this.getChannelIds() + ")";
    }
    
    public Set<ConfigRequestDTO> getConfigs() {
      return this.configs;
    }
  
    public Long getMappingVersion() {
      return this.mappingVersion;
    }
  
    public String getGroupId() {
      return this.groupId;
    }
  
    public Set<Integer> getChannelIds() {
      return this.channelIds;
    }
}
