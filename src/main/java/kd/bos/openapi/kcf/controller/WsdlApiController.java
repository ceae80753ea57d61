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

    private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:%1$s\" targetNamespace=\"urn:%1$s\" name=\"%1$s\">\n"
            + "  <message name=\"%1$sRequest\"><part name=\"body\" type=\"xsd:string\"/></message>\n"
            + "  <message name=\"%1$sResponse\"><part name=\"body\" type=\"xsd:string\"/></message>\n"
            + "  <portType name=\"%1$sPortType\">\n"
            + "    <operation name=\"%1$s\"><input message=\"tns:%1$sRequest\"/><output message=\"tns:%1$sResponse\"/></operation>\n"
            + "  </portType>\n"
            + "  <binding name=\"%1$sBinding\" type=\"tns:%1$sPortType\">\n"
            + "    <soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
            + "    <operation name=\"%1$s\"><soap:operation soapAction=\"%2$s\"/>\n"
            + "      <input><soap:body use=\"literal\" namespace=\"urn:%1$s\"/></input>\n"
            + "      <output><soap:body use=\"literal\" namespace=\"urn:%1$s\"/></output>\n"
            + "    </operation>\n"
            + "  </binding>\n"
            + "  <service name=\"%1$s\">\n"
            + "    <port name=\"%1$sPort\" binding=\"tns:%1$sBinding\"><soap:address location=\"%2$s\"/></port>\n"
            + "  </service>\n"
            + "</definitions>\n";

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        ApiStreamUtil.write(String.format(WSDL, OpenApiContext.getOpenApiData().getApiNumber(), req.getRequestURL()),
                "text/xml");
        OpenApiContext.getContext().setResult(new OpenApiResult(true, ApiErrorCode.SUCCESS.getStatusCode(), "", null));
        return null;
    }
}
