/*
 * Outcome of a recognition call: the matched person, whether the door may open, and an error code,
 * each with a plain getter and setter.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

public class RecognizeHikvisionResponseDTO {

    private RecognizeHikvisionPersonResponseDTO person;
    /**
     * Primitive boolean, so it reads false when never set. The snake_case accessors expose it to
     * bean mappers as can_door_open.
     */
    private boolean can_door_open;
    /**
     * Integer, so an absent code stays null and is distinct from 0.
     */
    private Integer error;

    public RecognizeHikvisionPersonResponseDTO getPerson() {
        return this.person;
    }

    public boolean isCan_door_open() {
        return this.can_door_open;
    }

    public Integer getError() {
        return this.error;
    }

    public void setPerson(final RecognizeHikvisionPersonResponseDTO person) {
        this.person = person;
    }

    public void setCan_door_open(final boolean can_door_open) {
        this.can_door_open = can_door_open;
    }

    public void setError(final Integer error) {
        this.error = error;
    }

    public String toString() {
        return "RecognizeHikvisionResponseDTO(person=" + this.getPerson() + ", can_door_open=" + this.isCan_door_open() + ", error=" + this.getError() + ")";
    }
}
