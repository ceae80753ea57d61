/*
 * Holds the controller that a subclass runs for one call, and writes a successful answer carrying
 * the service data's data. SynchronousDispatcher's execute calls the controller, so setController
 * must come before execute. processResult always reports success with the success code and an
 * empty message.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * Runs the controller of a call and answers its data.
 */
public abstract class OpenApiDispatcher {

    /**
     * Null until setController is called.
     */
    protected OpenApiController controller;

    public void setController(OpenApiController controller) {
        this.controller = controller;
    }

    public abstract ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    public void processResult(ApiServiceData<Object> apiServiceData) {
        ResultProcessUtil.writeResult(new OpenApiResult(true, ApiErrorCode.SUCCESS.getStatusCode(), "",
                apiServiceData.getData()));
    }
}
