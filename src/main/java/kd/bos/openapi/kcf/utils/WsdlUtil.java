package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletRequest;

public class WsdlUtil {

    /**
     * True for a request for the API's WSDL description: "?wsdl".
     */
    public static boolean isWsdl(HttpServletRequest req) {
        return "wsdl".equalsIgnoreCase(req.getQueryString());
    }
}
