/*
 * Needs a bound context with its API data and parsed parameters set, because execute reads both
 * from the context rather than from req.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.platform.AiService;

/**
 * Hands the API's number and the request parameters to the AI service.
 */
public class AIApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        // The AI service's return value, of whatever type, becomes the answer data without
        // conversion.
        return new ApiServiceData<>(AiService.invoke(OpenApiContext.getOpenApiData().getApiNumber(),
                ParameterHelper.getRequestParameter()));
    }
}
