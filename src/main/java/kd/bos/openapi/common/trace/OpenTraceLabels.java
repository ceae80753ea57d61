package kd.bos.openapi.common.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Label maps of the trace points. They are mutable, so a caller can add labels later.
 */
public class OpenTraceLabels {

    public static Map<String, String> auth(String appId, String apiId, String version) {
        Map<String, String> labels = new HashMap<>();
        labels.put("appId", appId);
        labels.put("apiId", apiId);
        labels.put("version", version);
        return labels;
    }

    public static Map<String, String> preventDup(String appId, String apiId, String version, String hitType) {
        Map<String, String> labels = auth(appId, apiId, version);
        labels.put("hitType", hitType);
        return labels;
    }
}
