package kd.bos.openapi.common.util;

import javax.servlet.http.HttpServletRequest;

public class ApiDataUtil {

    /**
     * The API's URL: the request path after the host's mount point, e.g. "/custom/sum".
     */
    public static String getApiUrl(HttpServletRequest req) {
        return req.getPathInfo();
    }
}
