/*
 * Spring application event carrying a TransactionDTO whose payload is a list of
 * SavePersonResponseDTO. The results for a batch of person records therefore come back together in
 * one transaction wrapper. The reference is final, set at construction and read through
 * getTransaction.
 */
package br.com.britetia.integration.facial.hikvision.module.event;

import br.com.britetia.integration.facial.hikvision.module.service.dto.SavePersonResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.TransactionDTO;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

@ToString
public class SavePersonResponseEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private final TransactionDTO<List<SavePersonResponseDTO>> transaction; 

    public SavePersonResponseEvent(Object source, TransactionDTO<List<SavePersonResponseDTO>> transaction) {
        super(source);
        this.transaction = transaction;
    }

}
