/*
 * Stand-in for the platform's value converter: converts text with the target type's valueOf.
 */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, boolean throwOnError) throws Exception {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        return type.getMethod("valueOf", String.class).invoke(null, value.toString().trim());
    }
}
