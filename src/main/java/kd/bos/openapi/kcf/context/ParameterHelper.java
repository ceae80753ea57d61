/*
 * Parses the bound request into the context. Controllers then read the parameters through
 * getRequestParameter; before processParameter runs, that returns the context's empty initial map.
 * Both methods need a context set on the calling thread.
 */
package kd.bos.openapi.kcf.context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;

public class ParameterHelper {

    /**
     * Reads the query parameters and the fields of a JSON body into the context's parameters, and
     * keeps the body as the raw input. A mock request's body is its data.
     */
    public static void processParameter() {
        OpenApiContext context = OpenApiContext.getContext();
        HttpServletRequest req = OpenApiContext.getRequest();
        Map<String, Object> params = new HashMap<>();
        // Only the first value of each repeated query parameter is kept, e.g. ?id=1&id=2 gives
        // id=1.
        req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
        String body;
        try {
            body = req instanceof MockHttpServletRequest ? ((MockHttpServletRequest) req).getData()
                    : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (StringUtil.isNotEmpty(body)) {
            // JSON fields overwrite query parameters of the same name. A body that is not a JSON
            // object fails with IllegalArgumentException.
            params.putAll(JacksonUtil.readValue(body, Map.class));
            // Counts UTF-8 bytes, not characters: {"a":"é"} has 9 characters but gives 10.
            context.getBeaconDataMap().put("requestSize", (long) body.getBytes(StandardCharsets.UTF_8).length);
        }
        // Stored even when empty; requestSize is then left unset.
        context.setInputParameter(body);
        context.setRequestParameter(params);
    }

    public static Map<String, Object> getRequestParameter() {
        return OpenApiContext.getContext().getRequestParameter();
    }
}
