/*
 * Not a default processor, so no parameters are read for it; the servlet reads the raw request
 * itself and writes the answer.
 */
package kd.bos.openapi.kcf.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Runs the API's HttpServlet class, which writes its own answer; the result follows the status it
 * wrote.
 */
public class CustomServletApiController implements OpenApiController {

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        HttpServlet servlet = OpenApiController.newPlugin(OpenApiContext.getOpenApiData().getClassName());
        try {
            // ServletException and IOException become HTTP_INTERNAL_ERROR, code "500"; a runtime
            // exception from the servlet passes through as it is.
            servlet.service(req, resp);
        } catch (ServletException | IOException e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }
        // Reads the status the servlet set, which stays 200 if the servlet set none.
        int status = resp.getStatus();
        // Any status below 400 counts as success with code "0"; a 404 gives status false and code
        // "404". Message and data stay null in both cases.
        OpenApiContext.getContext().setResult(new OpenApiResult(status < 400,
                status < 400 ? ApiErrorCode.SUCCESS.getStatusCode() : String.valueOf(status), null, null));
        // Returns null because the servlet has already written the answer; the result set above
        // stands for it.
        return null;
    }
}
