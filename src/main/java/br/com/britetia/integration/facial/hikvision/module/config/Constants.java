/*
 * Shared constant values: profile names, numeric result and error codes, a retry count and a sleep
 * count, a fixed test subject string and two delete-mode strings; the private constructor keeps
 * the class from being instantiated.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

/**
 * Application constants.
 */
public final class Constants {

    public static final String KEYACCESS = "KeyAccess";
    public static final String SYSTEM_ACCOUNT = "system";
    public static final String SPRING_PROFILE_DEVELOPMENT = "dev";
    public static final String SPRING_PROFILE_PRODUCTION = "prod";
    public static final Integer VISITOR_TYPE = 1;
    /**
     * Codes are not unique: OK and LOGIN_ERROR are both 1, and STRANGER below shares 7 with
     * SAVE_PHOTO_ERROR, so a bare number cannot say which constant produced it.
     */
    public static final Integer SUCCESS = 0;
    public static final Integer OK = 1;
    public static final Integer LOGIN_ERROR = 1;
    public static final Integer GET_SUBJECT_LIST_ERROR = 2;
    public static final Integer CHECK_PHOTO_QUALITY_ERROR = 3;
    public static final Integer RECOGNIZE_ERROR = 4;
    public static final Integer DELETE_SUBJECT_LIBRARY_ERROR = 5;
    public static final Integer DELETE_SUBJECT_ERROR = 6;
    public static final Integer SAVE_PHOTO_ERROR = 7;
    public static final Integer SAVE_SUBJECT_ERROR = 8;
    public static final Integer UPDATE_SUBJECT_ERROR = 9;
    public static final Integer GET_SUBJECT_BY_ID_ERROR = 10;
    public static final Integer GET_SCREENS_LIST_ERROR = 11;
    /**
     * Listed ahead of 12 to 14 but numbered 15; together these error codes cover 1 to 15 with no
     * gaps.
     */
    public static final Integer CARD_INFO_ERROR = 15;
    public static final Integer SERVER_CONFIG_IS_NOT_ACTIVE = 12;
    public static final Integer CANNOT_RECORD_PHOTO_BECAUSE_ALREADY_EXISTING_ERROR = 13;
    public static final Integer SERVER_CANNOT_CONNECTED = 14;

    public static final Integer HAS_NO_FACE_IMAGE_TO_SYNC_ERROR = 254;
    public static final Integer UNKNOWN_ERROR = 255;
    public static final Integer STRANGER = 7;
    public static final String AT = "AT";

    /**
     * Fixed at 3 and separate from the broker's configurable attempts, which default to 5.
     */
    public static final int MAX_ATTEMPTS = 3;

    public static final String PHOTO_TEST_SUBJECT = "999999999@12345679";

    public static final int TIME_TO_SLEEP = 100;
    public static final String BY_EMPLOYEE_NO_SUBJECT_DELETE_MODE = "byEmployeeNo";
    public static final String ALL_EMPLOYEE_SUBJECT_DELETE_MODE = "all";

    private Constants() {
    }
}
