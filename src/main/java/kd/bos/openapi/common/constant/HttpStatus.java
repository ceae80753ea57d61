/*
 * Integer HTTP status codes, whereas ApiErrorCode keeps its codes as strings for the JSON body.
 */
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    FORBIDDEN(403),
    NOT_FOUND(404),
    NOT_ALLOWED(405);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
