/*
 * Spring application event carrying a TransactionDTO whose payload is a list of
 * SaveGroupRequestDTO. A whole batch of groups therefore travels as one event inside one
 * transaction wrapper. The reference is final, set at construction and read through
 * getTransaction.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveGroupRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class SaveGroupsRequestEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final TransactionDTO<List<SaveGroupRequestDTO>> transaction;

	public SaveGroupsRequestEvent(Object source, TransactionDTO<List<SaveGroupRequestDTO>> transaction) {
		super(source);
		this.transaction = transaction;
	}

}
