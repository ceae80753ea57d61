/*
 * Error codes kept as strings, which OpenApiException and OpenApiResult carry. "0" means success,
 * the 4xx and 5xx codes match HTTP statuses, and the 600-range codes have no HTTP counterpart.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    SUCCESS("0"),
    HTTP_BAD_REQUEST("400"),
    HTTP_FORBIDDEN("403"),
    HTTP_NOT_FOUND("404"),
    HTTP_NOT_ALLOWED("405"),
    HTTP_INTERNAL_ERROR("500"),
    Data_Invalid("601"),
    Data_Repeat_Execute("602");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
