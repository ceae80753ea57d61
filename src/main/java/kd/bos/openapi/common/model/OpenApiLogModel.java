/*
 * Collects one call's log entry for OpenApiDataService.writeApiOperationLog. The class has setters
 * only, so whatever writes the entry out must read its fields directly, as JacksonUtil's
 * field-visible mapper can.
 */
package kd.bos.openapi.common.model;

public class OpenApiLogModel {

    /**
     * Whole-call time as an int, kept apart from the long modelTimeCost.
     */
    private int timeCost;
    private String url;
    /**
     * The numeric HTTP status, separate from errorCode, which can also hold a 600-range code that
     * no HTTP status has.
     */
    private int httpStatus;
    /**
     * The string form of an ApiErrorCode, e.g. "0" on success or "601" for Data_Invalid.
     */
    private String errorCode;
    private String logLevel;
    /**
     * The id AsynchronousDispatcher hands out; OpenApiContext.getAsyncReqId reports 0 when none
     * was set.
     */
    private long asyncReqId;
    private long apiId;
    private String cloudId;
    private String appId;
    private String apiNumber;
    private String bizObject;
    private long modelTimeCost;
    private String inDigestTemplate;
    private String outDigestTemplate;
    private String apiName;
    private boolean signAuth;
    /**
     * Success flag of the call, matching OpenApiResult's status rather than the HTTP status.
     */
    private boolean status;
    private String errMsg;
    private String request;
    private String response;

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setAsyncReqId(long asyncReqId) {
        this.asyncReqId = asyncReqId;
    }

    public void setApiId(long apiId) {
        this.apiId = apiId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public void setInDigestTemplate(String inDigestTemplate) {
        this.inDigestTemplate = inDigestTemplate;
    }

    public void setOutDigestTemplate(String outDigestTemplate) {
        this.outDigestTemplate = outDigestTemplate;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setSignAuth(boolean signAuth) {
        this.signAuth = signAuth;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
