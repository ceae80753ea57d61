/*
 * Stand-in for the API management back end. API definitions and the apps' grants come from one
 * JSON file (the "openapi.definitions" setting, else the bundled one). System parameters are
 * system properties, repeat checks remember a call for 30 seconds, logs are log lines.
 */
package kd.bos.openapi.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

public class OpenApiDataServiceImpl implements OpenApiDataService {

    private static final Log log = LogFactory.getLog(OpenApiDataServiceImpl.class);

    private static final long REMEMBER_MILLIS = 30000;

    private final Map<String, String> definitions = new HashMap<>();

    private final Map<String, List<String>> grants;

    private final Map<String, Long> recentCalls = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public OpenApiDataServiceImpl() throws IOException {
        String file = System.getProperty("openapi.definitions");
        try (InputStream in = file == null ? getClass().getResourceAsStream("/openapi-definitions.json")
                : new FileInputStream(file)) {
            Map<String, Object> root = JacksonUtil.readValue(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            for (Map<String, Object> api : (List<Map<String, Object>>) root.get("apis")) {
                definitions.put((String) api.get("url"), JacksonUtil.writeValueAsString(api));
            }
            grants = (Map<String, List<String>>) root.get("grants");
        }
    }

    @Override
    public OpenApiData getOpenApiData(String url) {
        String definition = definitions.get(url);
        return definition == null ? null : JacksonUtil.readValue(definition, OpenApiData.class);
    }

    @Override
    public String getSysParameter(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    @Override
    public void checkClientIP() {
        String whitelist = getSysParameter("api_ip_whitelist", "");
        String ip = OpenApiContext.getRequest().getRemoteAddr();
        if (!whitelist.isEmpty() && !Arrays.asList(whitelist.split("\\s*,\\s*")).contains(ip)) {
            refuse("IP " + ip + " is not in the whitelist.");
        }
    }

    @Override
    public void checkThirdACL(String url, Map<String, Object> options) {
        checkThirdACL(url, options, getOpenApiData(url));
    }

    // An unknown API is let through, to be answered 404.
    @Override
    public void checkThirdACL(String url, Map<String, Object> options, OpenApiData openApiData) {
        String appId = RequestContext.get() == null ? null : RequestContext.get().getApi3rdAppId();
        if (openApiData != null && !grants.getOrDefault(appId, List.of()).contains(openApiData.getApiNumber())) {
            refuse("App " + appId + " is not granted " + url + ".");
        }
    }

    private static void refuse(String message) {
        ApiStreamUtil.sendStatus(HttpStatus.FORBIDDEN.getStatusCode());
        throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, message);
    }

    @Override
    public boolean checkIdempotency(String url, String idempotencyKey) {
        return isRecentCall(url + "\n" + idempotencyKey);
    }

    @Override
    public boolean checkIdempotency(String url, String data, String queryString) {
        return isRecentCall(url + "?" + queryString + "\n" + data);
    }

    @Override
    public boolean checkIdempotency(String url, InputStream data, String queryString) {
        try {
            return checkIdempotency(url, new String(data.readAllBytes(), StandardCharsets.UTF_8), queryString);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isRecentCall(String call) {
        long now = System.currentTimeMillis();
        boolean[] recent = new boolean[1];
        recentCalls.compute(call, (key, expiry) -> {
            recent[0] = expiry != null && expiry > now;
            return recent[0] ? expiry : now + REMEMBER_MILLIS;
        });
        return recent[0];
    }

    @Override
    public void writeApiOperationLog(String url, OpenApiLogModel logModel) {
        log.info("OpenApi-operation log " + url + " " + JacksonUtil.writeValueAsString(logModel));
    }

    @Override
    public void writeApiStatData(long apiId, OpenApiStatModel statModel) {
        log.info("OpenApi-stat log " + apiId + " " + JacksonUtil.writeValueAsString(statModel));
    }
}
