/*
 * Chooses the controller that serves an OpenAPI request and runs the access checks that come
 * before it. The four-argument getOpenApiController runs the IP whitelist check and, except for
 * WSDL calls, the ACL check inside an AUTH trace record. It then rejects a missing API with 404
 * and a mismatched HTTP method with 405. Finally it returns a WSDL controller, a microservice
 * controller, or one mapped from the API's service type. All checks delegate to the data service
 * obtained from OpenApiDataServiceFactory.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.constant.PluginTypeEnum;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTraceLabels;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.AIApiController;
import kd.bos.openapi.kcf.controller.CustomApiController;
import kd.bos.openapi.kcf.controller.CustomServletApiController;
import kd.bos.openapi.kcf.controller.MicroserviceController;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.controller.OperationApiController;
import kd.bos.openapi.kcf.controller.ScriptApiController;
import kd.bos.openapi.kcf.controller.WsdlApiController;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

/**
 * openApi 部署自定义 api
 */
public class OpenApiDeployment {

    private static Log logger = LogFactory.getLog(OpenApiDeployment.class);

    private static final String Key_API_PUBLISHTAG = "OpenApi.PublishTag";

    public static void initApiData() {
    }


    /**
     * 通过ApiServerType获取对应的Controller
     *
     * @param apiType
     * @return
     */
    public static OpenApiController getOpenApiController(ApiServiceType apiType) {
        // Every call builds a new controller instance. Service types not listed here fall through
        // to the 400 exception, and microservice and WSDL controllers are only produced by the
        // four-argument overload.
        if (apiType == ApiServiceType.OPERATION) {
            return new OperationApiController();
        } else if (apiType == ApiServiceType.AI) {
            return new AIApiController();
        } else if (apiType == ApiServiceType.CUSTOM) {
            return new CustomApiController();
        } else if (apiType == ApiServiceType.SCRIPT) {
            return new ScriptApiController();
        } else if (apiType == ApiServiceType.CUSTSERVLET) {
            return new CustomServletApiController();
        }
        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Unsupported Api Type");
    }

    /**
     * 根据url获取对应的Controller，并对authorization进行验证。
     *
     * @param method
     * @param url
     * @return
     */
    public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url) {
        // Passes isWsdl as false, so the ACL check and the HTTP method check always run on this
        // path.
        return getOpenApiController(openApiData, method, url, false);
    }

    public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url, boolean isWsdl) {
        // Record the IP and ACL checks under the AUTH tracepoint.
        String appId = RequestContext.get() != null ? RequestContext.get().getApi3rdAppId() : "";
        String apiId = (openApiData != null) ? String.valueOf(openApiData.getApiId()) : "";
        Map<String, String> authLabels = OpenTraceLabels.auth(appId, apiId, "v2");
        // try-with-resources closes the trace record even when checkIP or checkACL throws.
        // authResult is set to success only when both checks return; a failing check leaves the
        // label unset and its exception propagates before the checks below.
        try (OpenTraceHelper.TraceRecord record = OpenTraceHelper.startRecord(OpenTracePoint.AUTH, authLabels)) {
            checkIP();
            if (!isWsdl){
                checkACL(url, openApiData);
            }
            authLabels.put("authResult", "success");
        }
        // The null check runs after authorization, so a request for an unknown URL still goes
        // through the IP and ACL checks first. The 404 status is written to the response before
        // the exception is thrown.
        if (openApiData == null) {
            ApiStreamUtil.sendStatus(HttpStatus.NOT_FOUND.getStatusCode());
            String msg = String.format("Cannot found OpenAPI(or disabled), url:%s", url);
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, msg);
        }
        // ALL accepts any verb; otherwise case is ignored. For example, a request method "post"
        // matches POST, while GET against a POST API sends 405. WSDL calls skip this check
        // entirely.
        if (!isWsdl && openApiData.getHttpMethod() != HttpMethod.ALL &&
                method.compareToIgnoreCase(openApiData.getHttpMethod().getName()) != 0) {
            ApiStreamUtil.sendStatus(HttpStatus.NOT_ALLOWED.getStatusCode());
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_ALLOWED, "HttpMethod " + method + " is not allowed.");
        }
        if (isWsdl) {
            return new WsdlApiController();
        }
        // Only CUSTOM APIs whose plugin type equals the MSERVICE value are routed to the
        // microservice controller; other CUSTOM APIs get CustomApiController.
        if (openApiData.getApiServiceType() == ApiServiceType.CUSTOM &&
                PluginTypeEnum.MSERVICE.getValue().equals(openApiData.getPlugintype())) {
            return new MicroserviceController();
        }
        return getOpenApiController(openApiData.getApiServiceType());
    }


    /**
     * 根据url检验用户是否拥有访问权限
     *
     * @param url
     */
    public static void checkACL(String url) {
        Map<String, Object> options = new HashMap<>(1);
        // When the current request is a MockHttpServletRequest, an httpRequest marker is added to
        // the options passed to checkThirdACL; otherwise the options map stays empty.
        if(OpenApiContext.getRequest() instanceof MockHttpServletRequest){
            options.put("httpRequest","MockHttpServletRequest");
        }
        OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url, options);
    }

    /**
     * 根据url和api数据检验用户是否拥有访问权限
     *
     * @param url
     */
    public static void checkACL(String url, OpenApiData openApiData) {
        Map<String, Object> options = new HashMap<>(1);
        // Same request marker as the one-argument overload, but the API data is also passed on to
        // checkThirdACL.
        if(OpenApiContext.getRequest() instanceof MockHttpServletRequest){
            options.put("httpRequest","MockHttpServletRequest");
        }
        OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url, options, openApiData);
    }

    /**
     * 校验IP白名单
     */
    public static void checkIP() {
        OpenApiDataServiceFactory.getOpenApiDataService().checkClientIP();
    }

}
