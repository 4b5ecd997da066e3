/*
 * Problem-style runtime exception from the Zalando library that adds an entity name and a numeric
 * error code to the message. Both extras are only stored and returned through getters.
 */
package br.com.britetia.integration.facial.hikvision.module.exception;

import org.zalando.problem.AbstractThrowableProblem;

public class FacialIntegrationException extends AbstractThrowableProblem {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    private final Integer errorCode;
 
    public FacialIntegrationException(String defaultMessage, String entityName, Integer errorCode) {
		// Passes a null problem type and uses the message as the problem title.
		super(null, defaultMessage);
		this.entityName = entityName;
		this.errorCode = errorCode;
    }

    public String getEntityName() {
		return entityName;
	}

    public Integer getErrorCode() {
		return errorCode;
	}
}
