/*
 * Spring application event carrying a TransactionDTO whose payload is a list of
 * SaveGroupsResponseDTO. The results for a batch of groups therefore arrive together in one
 * transaction wrapper. The reference is final, set at construction and read through
 * getTransaction.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SaveGroupsResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class SaveGroupsResponseEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final TransactionDTO<List<SaveGroupsResponseDTO>> transaction;

	public SaveGroupsResponseEvent(Object source, TransactionDTO<List<SaveGroupsResponseDTO>> transaction) {
		super(source);
		this.transaction = transaction;
	}

}
