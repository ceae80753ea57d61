package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Writes the answer of the current call.
 */
public class ApiStreamUtil {

    public static void sendStatus(int status) {
        OpenApiContext.getResponse().setStatus(status);
    }

    /**
     * Writes the body in the charset worked out for the API (UTF-8 without one), and keeps it as
     * the call's output and its size in the beacon data.
     */
    public static void write(String body, String contentType) {
        OpenApiData openApiData = OpenApiContext.getOpenApiData();
        String charset = openApiData == null ? "UTF-8" : openApiData.getAcceptCharset();
        byte[] bytes = body.getBytes(Charset.forName(charset));
        HttpServletResponse resp = OpenApiContext.getResponse();
        resp.setContentType(contentType + ";charset=" + charset);
        try {
            resp.getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        OpenApiContext.getContext().setOutputParameter(body);
        OpenApiContext.getBeaconDataMap().put("responseSize", (long) bytes.length);
    }
}
