package kd.bos.openapi.common.constant;

/**
 * ALL matches any request method.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, ALL;

    public String getName() {
        return name();
    }
}
