/*
 * Maps each error a response can carry to the integer sent under key E: negative values, zero for
 * NO_ERROR, and positive values for the remaining cases.
 */
package org.belrovan.comunicationlibrary.response;

public enum LBResponseError {

    //SERVICE ERROR
    SERVER_ERROR(-6),
    //USER ERROR
    ERROR_IGNORE(-5),
    ERROR_CANCEL(-4),
    //SERVICE ERROR
    RESPONSE_JSON_CONVERSION(-3),
    RESPONSE_ERROR(-2),
    REQUEST_JSON_CONVERSION(-1),
    //NO ERROR
    NO_ERROR(0),
    //SERVICE ERROR
    LOGIN_REQUIRED(1),
    INVALID_USERNAME(2),
    INVALID_PASSWORD(3),
    ACCOUNT_ALREADY_EXIST(4),
    INVALID_CODE(5),
    ACTIVATION_GET_NO_ANSWER(6),
    ACCOUNT_EXPIRED(7),
    ROUTE_CAN_NOT_BE_STARTED(8),
    ROUTE_CAN_NOT_BE_STOPPED(9),
    ALARM_CAN_NOT_BE_STOPPED(10),
    ALARM_CAN_NOT_BE_FIRED(11),
    ALREADY_LOGGED(12),
    ALREADY_LOGGED_60(13),
    WAITING_MINOR_CHECK(14);

    private final int code;

    private LBResponseError(int code) {
        this.code = code;
    }

    public String getErrorAsString() {
        return this.name();
    }

    public int getValue() {
        return this.code;
    }

    /**
     * Scans every constant and returns null when none has the value; LBResponse keeps the raw code
     * in that case. Each value is distinct, so at most one constant matches.
     */
    public static LBResponseError getErrorFromValue(int value) {
        for (LBResponseError le : LBResponseError.values()) {
            if (le.getValue() == value) {
                return le;
            }
        }
        return null;
    }

}
