package br.com.britetia.integration.facial.hikvision.module.service.client;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.britetia.integration.facial.hikvision.module.service.client.HikvisionErrorPolicy.Decision;

import org.junit.jupiter.api.Test;

class HikvisionErrorPolicyTest {

    @Test
    void classifiesTheTerminalsErrorsBySubStatusThenByStatus() {
        // The sub-status decides first: the same status 6 gives REDIRECT, NOOP_SUCCESS or ABORT
        // depending on its text.
        assertThat(HikvisionErrorPolicy.classify(6, "employeeNoAlreadyExist")).isEqualTo(Decision.REDIRECT);
        assertThat(HikvisionErrorPolicy.classify(6, "deviceUserAlreadyExistFace")).isEqualTo(Decision.REDIRECT);
        assertThat(HikvisionErrorPolicy.classify(6, "employeeNoNotExist")).isEqualTo(Decision.NOOP_SUCCESS);
        assertThat(HikvisionErrorPolicy.classify(3, "noMemory")).isEqualTo(Decision.CAPACITY);
        assertThat(HikvisionErrorPolicy.classify(6, "badParameters")).isEqualTo(Decision.ABORT);
        // A status with no sub-status is classified by the status alone. With neither, the result
        // is NONE.
        assertThat(HikvisionErrorPolicy.classify(5, null)).isEqualTo(Decision.ABORT);
        // busy or failing device, or no body: the caller retries
        assertThat(HikvisionErrorPolicy.classify(2, "deviceBusy")).isEqualTo(Decision.NONE);
        assertThat(HikvisionErrorPolicy.classify(null, null)).isEqualTo(Decision.NONE);
    }
}
