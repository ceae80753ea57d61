/*
 * The kinds of service that an API definition in OpenApiData can name.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    OPERATION, AI, CUSTOM, SCRIPT, CUSTSERVLET
}
