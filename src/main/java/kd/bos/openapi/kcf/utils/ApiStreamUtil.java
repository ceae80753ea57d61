/*
 * write sets the content type with the charset and writes the body to the current response's
 * writer. It then records the body as the context's output parameter and its byte length under
 * responseSize in the beacon data map. It uses the response, context and beacon map that
 * OpenApiContext holds for the current call.
 */
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Writes the answer of the current call in the API's charset, and keeps it and its size.
 */
public class ApiStreamUtil {

    public static void sendStatus(int status) {
        OpenApiContext.getResponse().setStatus(status);
    }

    public static void write(String body, String contentType) {
        OpenApiData openApiData = OpenApiContext.getOpenApiData();
        // Without API data the charset is UTF-8. The same charset names the content type and
        // counts the size, so "é" counts as 2 bytes in UTF-8.
        String charset = openApiData == null ? "UTF-8" : openApiData.getAcceptCharset();
        HttpServletResponse resp = OpenApiContext.getResponse();
        resp.setContentType(contentType + ";charset=" + charset);
        try {
            resp.getWriter().write(body);
        } catch (IOException e) {
            // An IOException escapes unchecked, and then neither the output parameter nor the size
            // is recorded.
            throw new UncheckedIOException(e);
        }
        OpenApiContext.getContext().setOutputParameter(body);
        OpenApiContext.getBeaconDataMap().put("responseSize", (long) body.getBytes(Charset.forName(charset)).length);
    }
}
