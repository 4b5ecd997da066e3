/*
 * Spring application event that wraps a transaction whose payload is a list of person-update
 * request DTOs. The transaction is fixed at construction and exposed unchanged to listeners, and
 * toString delegates to the transaction's own text.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.UpdatePersonRequestDTO;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class UpdatePersonRequestEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

	private final TransactionDTO<List<UpdatePersonRequestDTO>> transaction;

	/**
	 * Keeps the caller's transaction by reference, so the list inside it stays shared with whoever
	 * published the event.
	 */
	public UpdatePersonRequestEvent(Object source, TransactionDTO<List<UpdatePersonRequestDTO>> transaction) {
        super(source);
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "UpdatePersonRequestEvent(transaction=" + this.getTransaction() + ")";
    }
    
    public TransactionDTO<List<UpdatePersonRequestDTO>> getTransaction() {
        return this.transaction;
    }
}
