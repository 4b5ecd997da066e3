package br.com.britetia.integration.facial.hikvision.module.service.client;

import java.util.Set;

/**
 * Decides what a client does with an error answer of the terminal (its statusCode and subStatusCode).
 */
public final class HikvisionErrorPolicy {

    public enum Decision {
        /** the subject, face or card already exists: update or replace it instead */
        REDIRECT,
        /** a content error that retrying can't fix: give the device's status back */
        ABORT,
        /** the terminal is full: give the device's status back */
        CAPACITY,
        /** the record is already gone: treat the delete as done */
        NOOP_SUCCESS,
        /** none of these: the caller retries */
        NONE
    }

    private static final int INVALID_FORMAT = 5;
    private static final int INVALID_CONTENT = 6;

    private static final Set<String> ALREADY_EXISTS = Set.of("employeeNoAlreadyExist", "deviceUserAlreadyExistFace", "cardNoAlreadyExist");
    private static final Set<String> NOT_FOUND = Set.of("employeeNoNotExist", "faceNotExist", "cardNoNotExist");
    private static final Set<String> FULL = Set.of("noMemory", "userNumOverLimit");

    private HikvisionErrorPolicy() {
    }

    public static Decision classify(Integer statusCode, String subStatusCode) {
        if (subStatusCode != null) {
            if (ALREADY_EXISTS.contains(subStatusCode)) {
                return Decision.REDIRECT;
            }
            if (NOT_FOUND.contains(subStatusCode)) {
                return Decision.NOOP_SUCCESS;
            }
            if (FULL.contains(subStatusCode)) {
                return Decision.CAPACITY;
            }
        }
        if (statusCode != null && (statusCode == INVALID_FORMAT || statusCode == INVALID_CONTENT)) {
            return Decision.ABORT;
        }
        return Decision.NONE;
    }
}
