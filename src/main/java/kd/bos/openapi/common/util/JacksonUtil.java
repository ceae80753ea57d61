/*
 * Shared JSON conversion that turns Jackson's checked processing errors into
 * IllegalArgumentException.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON mapping that reads and writes the fields of a model directly.
 */
public class JacksonUtil {

    /**
     * With field visibility ANY, private fields that have no getter, such as OpenApiResult's data,
     * are written and read. The one mapper is shared across threads, which ObjectMapper supports
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Keeps the parser's message without location details; malformed input thus fails
            // callers such as ParameterHelper with IllegalArgumentException.
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}
