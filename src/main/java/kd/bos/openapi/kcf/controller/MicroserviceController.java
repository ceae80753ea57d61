/*
 * Uses the API's className as the service and its methodName as the method, and passes the parsed
 * parameter map as the only argument.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.platform.ServiceDispatcher;

/**
 * Calls the method of the service that the API names through the platform's service dispatch.
 */
public class MicroserviceController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        OpenApiData openApiData = OpenApiContext.getOpenApiData();
        // Whatever the dispatch returns is wrapped as the answer data, and its failures propagate
        // unwrapped.
        return new ApiServiceData<>(ServiceDispatcher.invoke(openApiData.getClassName(), openApiData.getMethodName(),
                ParameterHelper.getRequestParameter()));
    }
}
