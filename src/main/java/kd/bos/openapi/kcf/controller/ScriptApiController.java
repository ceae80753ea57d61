/*
 * One engine is shared by all calls, but each call gets fresh bindings, so one call's parameters
 * are not visible to another through them.
 */
package kd.bos.openapi.kcf.controller;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

/**
 * Runs the API's JavaScript with the request parameters bound as variables, and answers its value.
 */
public class ScriptApiController implements OpenApiController {

    /**
     * getEngineByName returns null on a runtime without the nashorn engine, and execute then fails
     * with NullPointerException.
     */
    private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("nashorn");

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        Bindings bindings = ENGINE.createBindings();
        // Each parameter name becomes a script variable, e.g. {"a":1} lets the script read a.
        bindings.putAll(ParameterHelper.getRequestParameter());
        try {
            // The value of the script's last evaluated expression becomes the answer data.
            return new ApiServiceData<>(ENGINE.eval(OpenApiContext.getOpenApiData().getScript(), bindings));
        } catch (ScriptException e) {
            // Syntax and runtime script errors become code "500" with the engine's message.
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }
    }
}
