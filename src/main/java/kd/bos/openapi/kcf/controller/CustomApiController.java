/*
 * A fresh plugin instance is made on every call through its no-argument constructor, so no plugin
 * instance is reused across calls.
 */
package kd.bos.openapi.kcf.controller;

import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

/**
 * Calls the API's plugin class with the request parameters and answers what it returns.
 */
public class CustomApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        // The class must implement Function of the parameter map. A class that does not fails at
        // the cast with ClassCastException, not with OpenApiException.
        Function<Map<String, Object>, Object> plugin = OpenApiController.newPlugin(
                OpenApiContext.getOpenApiData().getClassName());
        return new ApiServiceData<>(plugin.apply(ParameterHelper.getRequestParameter()));
    }
}
