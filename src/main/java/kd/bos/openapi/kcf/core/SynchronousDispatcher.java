package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Runs the controller on the calling thread; its time is the call's model time.
 */
public class SynchronousDispatcher extends OpenApiDispatcher {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        long startTime = System.currentTimeMillis();
        try {
            return controller.execute(req, resp);
        } finally {
            OpenApiContext.getContext().setModelTimeCost(System.currentTimeMillis() - startTime);
        }
    }
}
