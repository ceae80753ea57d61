/*
 * A call's state is bound with set, read through the static getters by controllers and helpers,
 * and unbound with close. The instance setters, reached through getContext, hold the parsed
 * parameters, raw input and output, result, error, async id and model time. AsynchronousDispatcher
 * binds the same instance on a worker thread, so two threads can touch it; only the beacon map is
 * a concurrent map.
 */
package kd.bos.openapi.kcf.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * Everything one API call collects, bound to the thread that serves it. The static getters return
 * null when no context is bound.
 */
public class OpenApiContext {

    /**
     * One context per thread. A binding on a pooled thread stays until close, so close must run or
     * the thread's next call sees the previous context.
     */
    private static final ThreadLocal<OpenApiContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String url;
    /**
     * Concurrent because the async worker and the request thread may add entries at the same time;
     * it holds metrics such as requestSize and rowCount.
     */
    private final Map<String, Object> beaconDataMap = new ConcurrentHashMap<>();
    private OpenApiData openApiData;
    /**
     * Starts empty and is replaced whole by ParameterHelper.processParameter, so a holder of the
     * old map does not see the new one.
     */
    private Map<String, Object> requestParameter = new HashMap<>();
    private String inputParameter;
    private String outputParameter;
    private OpenApiResult result;
    private Throwable exception;
    private long asyncReqId;
    private long modelTimeCost;

    public OpenApiContext(HttpServletRequest request, HttpServletResponse response, String url) {
        this.request = request;
        this.response = response;
        this.url = url;
    }

    public static void set(OpenApiContext context) {
        CURRENT.set(context);
    }

    public static OpenApiContext getContext() {
        return CURRENT.get();
    }

    /**
     * Unbinds the context from this thread only; a thread that still runs the call keeps it.
     */
    public static void close() {
        CURRENT.remove();
    }

    public static HttpServletRequest getRequest() {
        // Both lookups read the same thread's binding, so the null check covers the second lookup.
        return getContext() == null ? null : getContext().request;
    }

    public static HttpServletResponse getResponse() {
        return getContext() == null ? null : getContext().response;
    }

    public static String getRequestHeader(String name) {
        return getRequest() == null ? null : getRequest().getHeader(name);
    }

    public static Map<String, String> getRequestHeaders() {
        if (getRequest() == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        // Only the first value of a repeated header is kept, since getHeader returns the first.
        // Keys keep the container's spelling, so lookups in this map are case-sensitive, unlike
        // getHeader.
        for (String name : Collections.list(getRequest().getHeaderNames())) {
            headers.put(name, getRequest().getHeader(name));
        }
        return headers;
    }

    public static void setOpenApiData(OpenApiData openApiData) {
        // Unlike the getters, this throws NullPointerException when no context is bound, so set
        // must run first.
        getContext().openApiData = openApiData;
    }

    public static OpenApiData getOpenApiData() {
        return getContext() == null ? null : getContext().openApiData;
    }

    public static OpenApiResult getResult() {
        return getContext() == null ? null : getContext().result;
    }

    /**
     * Null when unbound; callers that put metrics into it need a bound context.
     */
    public static Map<String, Object> getBeaconDataMap() {
        return getContext() == null ? null : getContext().beaconDataMap;
    }

    public static String getInputParameter() {
        return getContext() == null ? null : getContext().inputParameter;
    }

    public static String getOutputParameter() {
        return getContext() == null ? null : getContext().outputParameter;
    }

    public static long getAsyncReqId() {
        // 0 means no async id: either no context is bound or the call is not running through
        // AsynchronousDispatcher.
        return getContext() == null ? 0 : getContext().asyncReqId;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getRequestParameter() {
        return requestParameter;
    }

    public void setRequestParameter(Map<String, Object> requestParameter) {
        this.requestParameter = requestParameter;
    }

    public void setInputParameter(String inputParameter) {
        this.inputParameter = inputParameter;
    }

    public void setOutputParameter(String outputParameter) {
        this.outputParameter = outputParameter;
    }

    public void setResult(OpenApiResult result) {
        this.result = result;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setAsyncReqId(long asyncReqId) {
        this.asyncReqId = asyncReqId;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }
}
