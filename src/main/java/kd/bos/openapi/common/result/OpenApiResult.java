/*
 * Immutable once built. The shown controllers pair status true with ApiErrorCode.SUCCESS's "0";
 * otherwise they put the failing HTTP status as errorCode.
 */
package kd.bos.openapi.common.result;

/**
 * The JSON body of every answer.
 */
public class OpenApiResult {

    private final boolean status;
    private final String errorCode;
    private final String message;
    /**
     * Has no getter, so it reaches the JSON only through field-level mapping such as
     * JacksonUtil's.
     */
    private final Object data;

    public OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
