package kd.bos.openapi.common.spi;

import java.io.InputStream;
import java.util.Map;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * The API management back end: definitions, grants, system parameters, repeat checks and logs.
 * A refused check throws an OpenApiException.
 */
public interface OpenApiDataService {

    /**
     * The API registered for the URL, or null.
     */
    OpenApiData getOpenApiData(String url);

    String getSysParameter(String name, String defaultValue);

    void checkClientIP();

    void checkThirdACL(String url, Map<String, Object> options);

    void checkThirdACL(String url, Map<String, Object> options, OpenApiData openApiData);

    /**
     * True when the same key was sent to the URL a short time before.
     */
    boolean checkIdempotency(String url, String idempotencyKey);

    /**
     * True when the same body and query were sent to the URL a short time before.
     */
    boolean checkIdempotency(String url, String data, String queryString);

    boolean checkIdempotency(String url, InputStream data, String queryString);

    void writeApiOperationLog(String url, OpenApiLogModel logModel);

    void writeApiStatData(long apiId, OpenApiStatModel statModel);
}
