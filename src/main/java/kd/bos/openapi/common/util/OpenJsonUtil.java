/*
 * Delegates JSON writing to JacksonUtil, so failures surface as IllegalArgumentException.
 */
package kd.bos.openapi.common.util;

public class OpenJsonUtil {

    public static String toJson(Object value) {
        return JacksonUtil.writeValueAsString(value);
    }
}
