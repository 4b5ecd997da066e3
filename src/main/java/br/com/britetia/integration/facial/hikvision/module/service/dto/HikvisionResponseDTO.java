/*
 * Generic envelope: an integer code plus a data payload of type T, filled through setters.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class HikvisionResponseDTO<T> {

    private Integer code;
    private T data;
}
