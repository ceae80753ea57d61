package kd.bos.openapi.common.spi;

import java.io.InputStream;
import java.util.Map;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * The API management back end. getOpenApiData gives null for an unknown URL, a refused check
 * throws an OpenApiException, and checkIdempotency is true for a repeat of a recent call.
 */
public interface OpenApiDataService {

    OpenApiData getOpenApiData(String url);

    String getSysParameter(String name, String defaultValue);

    void checkClientIP();

    void checkThirdACL(String url, Map<String, Object> options);

    void checkThirdACL(String url, Map<String, Object> options, OpenApiData openApiData);

    boolean checkIdempotency(String url, String idempotencyKey);

    boolean checkIdempotency(String url, String data, String queryString);

    boolean checkIdempotency(String url, InputStream data, String queryString);

    void writeApiOperationLog(String url, OpenApiLogModel logModel);

    void writeApiStatData(long apiId, OpenApiStatModel statModel);
}
