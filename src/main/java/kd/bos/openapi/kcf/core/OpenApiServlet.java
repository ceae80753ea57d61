/*
 * Handles one OpenAPI HTTP request from start to finish. doAction binds a new OpenApiContext to
 * the request and loads the API definition for its URL. It then picks an asynchronous or
 * synchronous dispatcher and gets the controller from OpenApiDeployment, which also runs the IP,
 * ACL and method checks. The controller runs inside the idempotency wrapper. Any failure is stored
 * on the context and turned into a response by ResultProcessUtil. The finally block writes
 * statistics and operation logs and a dispatch trace, all read from the same context, and only
 * then closes it.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.spi.OpenApiServletService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.DesensitizeUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.openapi.kcf.utils.WsdlUtil;

/**
 * 接收API请求，调用对应的控制器方法执行
 */
public class OpenApiServlet implements OpenApiServletService {

    private static Log log = LogFactory.getLog(OpenApiServlet.class);

    private static final String MASK = "******";

    static {
        // Runs once when the class is loaded. An exception rethrown by init makes class
        // initialization fail.
        init();
    }

    public static void init() {
        try {
            OpenApiDeployment.initApiData();
        } catch (Exception ex) {
            log.error("OpenApi-An error occurred while initializing the openApiData: " + ex.getMessage(), ex);
            // Rethrown after logging, so an initialization failure is not swallowed.
            throw ex;
        }
    }

    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        // Taken before any work, so timeCost covers lookup, authorization, execution and exception
        // handling.
        long startTime = System.currentTimeMillis();
        String openapiDataUrl = ApiDataUtil.getApiUrl(req);
        OpenApiContext apiContext = new OpenApiContext(req, resp, openapiDataUrl);
        // The context must be bound first, because the parameter helper, the ACL check, the result
        // processing and all of the logging read from it. It is released only in the finally
        // block.
        OpenApiContext.set(apiContext);
        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        // Declared outside the try so the finally block can still log and trace. It stays null if
        // the data service is missing.
        OpenApiData openApiData = null;
        try {
            // A missing data service becomes an exception, so it goes through the same catch path
            // as any other failure.
            if (openApiDataService == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while getting the OpenApiDataService.");
            }
            openApiData = openApiDataService.getOpenApiData(openapiDataUrl);
            OpenApiContext.setOpenApiData(openApiData);
            if (openApiData != null) {
                openApiData.setAcceptCharset(OpenApiContext.getRequestHeader("Content-Type"), OpenApiContext.getRequestHeader("Accept-Charset"));
            }
            OpenApiDispatcher dispatcher;
            boolean isWsdl = WsdlUtil.isWsdl(req);
            // The asynchronous dispatcher is used only for APIs flagged async that are not WSDL
            // calls; WSDL requests always run synchronously.
            if (openApiData != null && openApiData.isAsync() && !isWsdl) {
                dispatcher = new AsynchronousDispatcher();
            } else {
                dispatcher = new SynchronousDispatcher();
            }
            String requestMethod = req.getMethod();
            OpenApiController controller = OpenApiDeployment.getOpenApiController(openApiData, requestMethod,
                    openApiData == null ? openapiDataUrl : openApiData.getUrl(), isWsdl);
            dispatcher.setController(controller);
            if (controller != null) {
                // For default-processor controllers, parameters are parsed here before execution
                // and results are processed after it. For other controllers, both steps are
                // skipped in this method.
                if (controller.isDefaultProcessor()) {
                    ParameterHelper.processParameter();
                }

                // Execution and result processing run as the callback handed to
                // IdempotencyUtil.doIdempotency together with the request and API data. The
                // callback returns null because its output goes through the dispatcher and the
                // context.
                IdempotencyUtil.doIdempotency(req, openApiData, () -> {
                    ApiServiceData<Object> apiServiceData = dispatcher.execute(req, resp);
                    if (controller.isDefaultProcessor()) {
                        dispatcher.processResult(apiServiceData);
                    }
                    return null;
                });
            }

        } catch (Throwable ex) {
            // Throwable also catches Errors. The exception is stored on the context first, because
            // processException reads it from there.
            OpenApiContext.getContext().setException(ex);
            ResultProcessUtil.processException();
        } finally {
            // Elapsed milliseconds cast to int. The same value feeds both the logs and the trace.
            int timeCost = (int) (System.currentTimeMillis() - startTime);
            // writeApiLog catches its own failures, so the trace and the context close below still
            // run.
            writeApiLog(openapiDataUrl, openApiData, timeCost);

            // Record the v2 dispatch trace; wrapped in try/catch so a trace failure
            // never masks the request result.
            try {
                // Empty strings stand in for missing API data, so the labels never hold null for
                // these two keys.
                String apiNumber = (openApiData != null) ? openApiData.getApiNumber() : "";
                String appId = (openApiData != null) ? openApiData.getAppId() : "";
                String httpMethod = req.getMethod();
                OpenApiResult result = OpenApiContext.getResult();
                // Reports fail whenever there is no result or its status is false.
                String status = (result != null && result.isStatus()) ? "success" : "fail";
                // Request and response sizes collected in the context's beacon data
                String requestSize  = "0";
                String responseSize = "0";
                Map<String, Object> beacon = OpenApiContext.getBeaconDataMap();
                if (beacon != null) {
                    Object rs  = beacon.get("requestSize");
                    Object rps = beacon.get("responseSize");
                    // A missing or non-Number value gives "0". longValue drops any fraction, for
                    // example a Double 12.7 becomes "12".
                    requestSize  = (rs  instanceof Number) ? String.valueOf(((Number) rs).longValue())  : "0";
                    responseSize = (rps instanceof Number) ? String.valueOf(((Number) rps).longValue()) : "0";
                }
                // Shape: <prefix>_<appId>_<apiNumber>, "unknown" for missing segments
                String bizOpNumber = OpenTracePoint.V2_DISPATCH.getNumber()
                        + "_" + ((appId     != null && !appId.isEmpty()     ) ? appId.toLowerCase()     : "unknown")
                        + "_" + ((apiNumber != null && !apiNumber.isEmpty() ) ? apiNumber.toLowerCase() : "unknown");

                // bizOpNumber example: appId "Sales" with a null apiNumber gives the trace point
                // number followed by "_sales_unknown".
                Map<String, String> dispatchLabels = new HashMap<>();
                dispatchLabels.put("apiNumber",   apiNumber);
                dispatchLabels.put("appId",       appId);
                dispatchLabels.put("url",         openapiDataUrl != null ? openapiDataUrl : "");
                dispatchLabels.put("status",      status);
                dispatchLabels.put("httpMethod",  httpMethod != null ? httpMethod : "");
                dispatchLabels.put("requestSize", requestSize);
                dispatchLabels.put("responseSize",responseSize);
                dispatchLabels.put("bizOpNumber", bizOpNumber);
                OpenTraceHelper.record(
                        OpenTracePoint.V2_DISPATCH,
                        dispatchLabels, timeCost);
            } catch (Throwable traceEx) {
                // Trace errors are only logged, so they cannot replace the response already
                // produced.
                log.error("OpenApi-An error occurred while recording v2 dispatch trace:" + traceEx.getMessage(), traceEx);
            }

            // Must stay last, because every step above reads from the context.
            OpenApiContext.close();
        }
    }

    /**
     * 写调用日志
     */
    private void writeApiLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        // Each write has its own try, so a failing statistics write does not prevent the operation
        // log.
        try {
            writeApiStatLog(reqUrl, openApiData, timeCost);
        } catch (Throwable ex) {
            log.error("OpenApi-An error occurred while writing the ApiStatLog:" + ex.getMessage(), ex);
        }
        try {
            writeApiOperationLog(reqUrl, openApiData, timeCost);
        } catch (Throwable ex) {
            log.error("OpenApi-An error occurred while writing the ApiOperationLog:" + ex.getMessage(), ex);
        }
    }


    /**
     * 写调用操作日志
     */
    private void writeApiOperationLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        // A level of none skips the operation log. For example, an API with level default and a
        // system parameter set to none writes nothing here.
        String apiLogLevel = getLogLevel(openApiData);
        if ("none".equals(apiLogLevel)) {
            return;
        }
        OpenApiLogModel logModel = new OpenApiLogModel();
        logModel.setTimeCost(timeCost);
        logModel.setUrl(reqUrl);
        logModel.setHttpStatus(OpenApiContext.getResponse().getStatus());
        logModel.setErrorCode(OpenApiContext.getResult().getErrorCode());
        logModel.setLogLevel(apiLogLevel);
        logModel.setAsyncReqId(OpenApiContext.getAsyncReqId());
        // Without API data, only the URL, HTTP status, error code, level, async id and the fields
        // set below are recorded.
        if (openApiData != null) {
            logModel.setApiId(openApiData.getApiId());
            logModel.setCloudId(openApiData.getCloudId());
            logModel.setAppId(openApiData.getAppId());
            logModel.setApiNumber(openApiData.getApiNumber());
            logModel.setBizObject(openApiData.getBizObject());
            logModel.setModelTimeCost(OpenApiContext.getContext().getModelTimeCost());
            logModel.setInDigestTemplate(openApiData.getInDigestTemplate());
            logModel.setOutDigestTemplate(openApiData.getOutDigestTemplate());
            logModel.setApiName(openApiData.getApiNameML().getLocaleValue());
        }
        // True only when the openApiAuth header equals "5"; a missing header gives false.
        logModel.setSignAuth("5".equals(OpenApiContext.getContext().getRequest().getHeader("openApiAuth")));
        OpenApiResult result = OpenApiContext.getResult();
        if (result != null) {
            logModel.setStatus(result.isStatus());
            // A null message is stored as an empty string.
            String errMsg = result.getMessage() == null ? "" : result.getMessage();
            logModel.setErrMsg(errMsg);

            // Request and response bodies are recorded only for detail, full and summary. Any
            // other level keeps only metadata, status and message.
            if ("detail".equals(apiLogLevel) || "full".equals(apiLogLevel) || "summary".equals(apiLogLevel)) {
                String response = OpenApiContext.getOutputParameter();
                String request = OpenApiContext.getInputParameter();
                // When no raw input was stored, the parsed request parameters are serialized to
                // JSON instead.
                if (StringUtil.isEmpty(request)) {
                    request = OpenJsonUtil.toJson(ParameterHelper.getRequestParameter());
                }
                String isRecordAllHeaders =
                        OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_record_allheaders", "false");
                // 对request 脱敏处理
                String desensitizeRes = DesensitizeUtil.handleRequestDesensitize(request, openApiData);
                // With api_record_allheaders set to true, all headers are written as JSON followed
                // by a newline and the masked body. Otherwise only the Content-Type and
                // Idempotency-Key prefix comes before the body.
                if ("true".equalsIgnoreCase(isRecordAllHeaders)) {
                    Map<String, String> requestHeaders = OpenApiContext.getRequestHeaders();
                    logModel.setRequest(JacksonUtil.writeValueAsString(requestHeaders) + "\n" + desensitizeRes);
                } else {
                    logModel.setRequest(buildContentTypeLog() + desensitizeRes);
                }

                // With no request bound this yields "[Accept:] ". Otherwise missing headers print
                // as null, e.g. "[Accept:null,Accept-Charset:null] ".
                String accept = "[Accept:" + (OpenApiContext.getRequest() == null ? ""
                        : OpenApiContext.getRequestHeader("Accept") + ",Accept-Charset:"
                        + OpenApiContext.getRequestHeader("Accept-Charset")) + "] \n";
                logModel.setResponse(accept + response);
            }
        }
        // Written even when openApiData is null, as long as the level is not none.
        OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(reqUrl, logModel);
    }

    /**
     * 获取日志级别，如果apiLogLevel是“default”，则取系统参数api_log_level的值
     *
     * @param openApiData
     * @return
     */
    private static String getLogLevel(OpenApiData openApiData) {
        // Unknown APIs and APIs set to default both use the api_log_level system parameter, which
        // falls back to summary when unset.
        if (openApiData == null) {
            return OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");
        }
        String apiLogLevel = openApiData.getLogLevel();
        if ("default".equals(apiLogLevel)) {
            return OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");
        }
        return apiLogLevel;
    }

    /**
     * 构建contentType和幂等key的日志内容
     *
     * @return
     */
    private String buildContentTypeLog() {
        // Returns an empty string when there are no headers at all. Missing individual headers
        // print as null, e.g. "[ContentType:application/json, Idempotency-Key:null] ".
        if (OpenApiContext.getRequestHeaders() == null) {
            return "";
        }
        String contentType = OpenApiContext.getRequestHeader("Content-Type");
        String idempotencyKey = OpenApiContext.getRequestHeader("Idempotency-Key");
        return "[ContentType:" + contentType + ", Idempotency-Key:" + idempotencyKey + "] \n";
    }

    /**
     * 写调用次数统计日志
     */
    private void writeApiStatLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        // Call statistics are kept only per known API, so requests whose URL had no API data are
        // not counted here.
        if (openApiData != null) {
            OpenApiStatModel statModel = new OpenApiStatModel(
                    openApiData.getApiId(),
                    openApiData.getApiNumber(),
                    OpenApiContext.getResult().isStatus(),
                    timeCost);
            fillBeaconFields(statModel);
            OpenApiDataServiceFactory.getOpenApiDataService().writeApiStatData(openApiData.getApiId(), statModel);

        }
    }


    /**
     * 将OpenApiContext.getBeaconDataMap()中收集的埋点数据填充到统计日志模型
     * @param statModel
     */
    private static void fillBeaconFields(OpenApiStatModel statModel) {
        // No beacon map leaves the model's size and count fields untouched.
        Map<String, Object> beacon = OpenApiContext.getBeaconDataMap();
        if (beacon != null) {
            // 流量指标
            Object rs = beacon.getOrDefault("requestSize", 0L);
            Object rps = beacon.getOrDefault("responseSize", 0L);
            // Missing or non-Number values become 0, and fractions are truncated, so a size of
            // 2048.9 is stored as 2048.
            statModel.setRequestSize(rs instanceof Number ? ((Number) rs).longValue() : 0L);
            statModel.setResponseSize(rps instanceof Number ? ((Number) rps).longValue() : 0L);
            // 详细数据量指标
            Object erc = beacon.getOrDefault("entryRowCount", 0);
            Object rc = beacon.getOrDefault("rowCount", 0);
            Object cc = beacon.getOrDefault("columnCount", 0);
            // intValue narrows the counts to int, so values beyond the int range wrap around.
            statModel.setEntryRowCount(erc instanceof Number ? ((Number) erc).intValue() : 0);
            statModel.setRowCount(rc instanceof Number ? ((Number) rc).intValue() : 0);
            statModel.setColumnCount(cc instanceof Number ? ((Number) cc).intValue() : 0);
        }
    }
}
