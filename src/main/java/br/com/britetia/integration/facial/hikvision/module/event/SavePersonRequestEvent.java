/*
 * Spring application event carrying a TransactionDTO whose payload is a list of
 * SavePersonRequestDTO. Several person records therefore travel as one event inside a single
 * transaction wrapper. The reference is final, set at construction and read through
 * getTransaction.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SavePersonRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class SavePersonRequestEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private final TransactionDTO<List<SavePersonRequestDTO>> transaction; 

    public SavePersonRequestEvent(Object source, TransactionDTO<List<SavePersonRequestDTO>> transaction) {
        super(source);
        this.transaction = transaction;
    }

}
