/*
 * Unchecked failure that carries an ApiErrorCode's string code along with its message; controllers
 * throw it for plugin, servlet and script errors.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

    private final String code;

    public OpenApiException(ApiErrorCode errorCode, String message) {
        super(message);
        // The code is copied here, so a null errorCode fails at construction with
        // NullPointerException.
        this.code = errorCode.getStatusCode();
    }

    public String getCode() {
        return code;
    }
}
