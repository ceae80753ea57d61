/*
 * Trace points, each with the string number that OpenTraceHelper writes into its trace and metrics
 * log lines.
 */
package kd.bos.openapi.common.trace;

public enum OpenTracePoint {
    AUTH("openapi_auth"),
    PREVENT_DUP("openapi_prevent_dup"),
    V2_DISPATCH("openapi_v2_dispatch");

    private final String number;

    OpenTracePoint(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
