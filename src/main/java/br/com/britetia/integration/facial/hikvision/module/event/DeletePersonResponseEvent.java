/*
 * Spring application event carrying a transaction of person-deletion responses; publishing it
 * hands the transaction to listeners registered for this event type. The transaction is fixed at
 * construction. serialVersionUID is declared because ApplicationEvent is serializable through
 * EventObject.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.DeletePersonResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
@Getter
public class DeletePersonResponseEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private final TransactionDTO<List<DeletePersonResponseDTO>> transaction;

	public DeletePersonResponseEvent(final Object source, final TransactionDTO<List<DeletePersonResponseDTO>> transaction) {
		super(source);
		this.transaction = transaction;
	}
}
