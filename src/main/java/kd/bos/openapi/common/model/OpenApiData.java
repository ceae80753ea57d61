/*
 * Carries one API definition, which the controllers read to find what to run, and one per-call
 * value: the response charset, which setAcceptCharset derives from request headers. The definition
 * fields have getters only, and setAcceptCharset is the sole setter.
 */
package kd.bos.openapi.common.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

/**
 * The definition of one API, and the response charset worked out for the current call.
 */
public class OpenApiData {

    private long apiId;
    private String apiNumber;
    private LocaleString apiNameML;
    private String appId;
    private String cloudId;
    private String url;
    private HttpMethod httpMethod;
    private ApiServiceType apiServiceType;
    private String plugintype;
    private String className;
    private String methodName;
    private String bizObject;
    private String operation;
    private String script;
    private boolean async;
    private boolean checkRepeatReq;
    private String logLevel;
    private String inDigestTemplate;
    private String outDigestTemplate;
    private List<String> sensitiveFields;
    /**
     * Defaults to UTF-8 and stays so unless setAcceptCharset finds a charset that is not blank.
     */
    private String acceptCharset = "UTF-8";

    // The first Accept-Charset, else the Content-Type's charset, else UTF-8.
    public void setAcceptCharset(String contentType, String acceptCharset) {
        String charset = acceptCharset;
        // Falls back to the Content-Type only when no Accept-Charset was given at all; an empty
        // Accept-Charset skips this step and keeps the current value. The search is on lowercased
        // text, so "Charset=" also matches.
        if (charset == null && contentType != null && contentType.toLowerCase().contains("charset=")) {
            // 8 is the length of "charset=", so "application/json; charset=GBK" yields "GBK".
            charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8);
        }
        // A missing or blank value leaves the previous charset, e.g. "text/plain; charset=" keeps
        // UTF-8.
        if (charset != null && !charset.isBlank()) {
            // Keeps only the first token: "utf-8, gbk;q=0.5" becomes "utf-8", and "GBK;foo"
            // becomes "GBK".
            this.acceptCharset = charset.split("[,;]")[0].trim();
        }
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public long getApiId() {
        return apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public LocaleString getApiNameML() {
        return apiNameML;
    }

    public String getAppId() {
        return appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public String getPlugintype() {
        return plugintype;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getBizObject() {
        return bizObject;
    }

    public String getOperation() {
        return operation;
    }

    public String getScript() {
        return script;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getInDigestTemplate() {
        return inDigestTemplate;
    }

    public String getOutDigestTemplate() {
        return outDigestTemplate;
    }

    public List<String> getSensitiveFields() {
        return sensitiveFields;
    }
}
