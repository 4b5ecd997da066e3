/*
 * One screen entry from a Hikvision reply, holding name, status, token and address fields for the
 * camera, box and network switcher. The snake_case names let Jackson bind the keys directly.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScreenHikvisionDataResponseDTO {
    /**
     * Integer fields stay null when the reply omits them, unlike primitives.
     */
    private Integer network_switcher_drive;
    private String network_switcher_status;
    private Integer box_id;
    private String box_token;
    private String description;
    private Integer box_heartbeat;
    private String network_switcher;
    private String screen_token;
    private Integer id;
    private String camera_name;
    private String camera_status;
    private String camera_position;
    private String box_status;
    private String group_name;
    private String network_switcher_token;
    private String box_address;
    private Integer is_select;
}
