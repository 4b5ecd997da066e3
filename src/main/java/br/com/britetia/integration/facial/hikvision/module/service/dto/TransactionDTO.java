/*
 * Generic transaction envelope that carries a payload of type T under a transaction id, with two
 * response flags and a queue name.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@RequiredArgsConstructor
public class TransactionDTO<T> {
    @NonNull private String txId;
    @NonNull private T payload;
    private boolean useFastResponse;
    private boolean lastResponse;
    private String queueName;
}
