/*
 * Stand-in for the platform's value converter: converts text with the target type's valueOf.
 */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    /**
     * Null stays null. A value that cannot be converted throws when throwOnError is set, else
     * gives null.
     */
    public static Object convert(Object value, Class<?> type, boolean throwOnError) throws Exception {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        try {
            return type.getMethod("valueOf", String.class).invoke(null, value.toString().trim());
        } catch (Exception e) {
            if (throwOnError) {
                throw e;
            }
            return null;
        }
    }
}
