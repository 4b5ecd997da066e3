/*
 * Abstract base for module responses. It keeps a required key access id and gathers per-person
 * payloads from repeated addPayload calls. isSuccess then judges the whole response by every
 * gathered payload status.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Resposta base do módulo hikvision, com os payloads de cada pessoa.
 *
 */
@Getter
@ToString
@RequiredArgsConstructor
public abstract class HikvisionModuleResponseDTO {

    /**
     * The generated constructor throws a NullPointerException on null. The field never appears in
     * JSON.
     */
    @JsonIgnore
    @NonNull
    @Setter
    private String keyAccessId;
    /**
     * The setter is private, so the list grows only through addPayload.
     */
    @Setter(AccessLevel.PRIVATE)
    private List<PersonPayloadResponseDTO> payload;

    /**
     * Synchronized so that the lazy creation and addAll happen as one step. A null argument throws
     * a NullPointerException from addAll.
     */
    public synchronized void addPayload(List<PersonPayloadResponseDTO> payload) {
        if (this.payload==null) {
            this.payload = Collections.synchronizedList(Lists.newArrayList());
        }
        this.payload.addAll(payload);
    }
    
    /**
     * A null list counts as success, and so does an empty one, because allMatch is true on empty
     * input. A payload with a null status throws a NullPointerException.
     */
    public boolean isSuccess() {
        return this.payload==null?true:this.payload.stream().allMatch(x->x.getStatus().equals(Constants.SUCCESS));
    }
    
}
