/*
 * Writes the document itself and sets a successful result, which is why it is not a default
 * processor and returns null.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

/**
 * Answers a WSDL 1.1 description of the API: its number names the service and the operation, its
 * URL is the SOAP address.
 */
public class WsdlApiController implements OpenApiController {

    /**
     * %1$s is the API number, used as the service name, the operation name and the urn namespace;
     * %2$s is the request URL, used as the SOAP address. Both messages have no parts.
     */
    private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
            + " xmlns:tns=\"urn:%1$s\" targetNamespace=\"urn:%1$s\" name=\"%1$s\">\n"
            + "<message name=\"request\"/><message name=\"response\"/>\n"
            + "<portType name=\"port\"><operation name=\"%1$s\"><input message=\"tns:request\"/>"
            + "<output message=\"tns:response\"/></operation></portType>\n"
            + "<binding name=\"binding\" type=\"tns:port\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<operation name=\"%1$s\"><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output>"
            + "</operation></binding>\n"
            + "<service name=\"%1$s\"><port name=\"port\" binding=\"tns:binding\"><soap:address location=\"%2$s\"/></port>"
            + "</service>\n</definitions>\n";

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        // getRequestURL excludes the query string, so a request to ".../api?x=1" advertises
        // ".../api" as its address.
        ApiStreamUtil.write(String.format(WSDL, OpenApiContext.getOpenApiData().getApiNumber(), req.getRequestURL()),
                "text/xml");
        // Set only after the write succeeds, so a failure in write propagates before any result
        // exists.
        OpenApiContext.getContext().setResult(new OpenApiResult(true, ApiErrorCode.SUCCESS.getStatusCode(), "", null));
        return null;
    }
}
