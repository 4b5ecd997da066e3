/*
 * Spring application event that wraps a transaction whose payload is a list of person-update
 * response DTOs. It holds the transaction in a final field and returns it as given, and toString
 * embeds the transaction's text for logging.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.UpdatePersonResponseDTO;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class UpdatePersonResponseEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

	private final TransactionDTO<List<UpdatePersonResponseDTO>> transaction;

	/**
	 * Neither the transaction nor its list is copied, so any listener sees the same objects the
	 * publisher holds.
	 */
	public UpdatePersonResponseEvent(Object source, TransactionDTO<List<UpdatePersonResponseDTO>> transaction) {
        super(source);
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "UpdatePersonResponseEvent(transaction=" + this.getTransaction() + ")";
    }
    
    public TransactionDTO<List<UpdatePersonResponseDTO>> getTransaction() {
        return this.transaction;
    }
}
