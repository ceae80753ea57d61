/*
 * The worker calls the inherited execute with the same request, response and context objects after
 * this method has already returned to the caller.
 */
package kd.bos.openapi.kcf.core;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Answers the async request id at once and runs the controller on a background thread, with the
 * call's context bound there. Its answer or failure is logged under that id.
 */
public class AsynchronousDispatcher extends SynchronousDispatcher {

    private static final Log log = LogFactory.getLog(AsynchronousDispatcher.class);

    /**
     * An unbounded cached pool that starts a new thread for a task whenever no thread is idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Ids start at the startup time in milliseconds and increase by one per call, so within one
     * run they are unique and ascending.
     */
    private static final AtomicLong ASYNC_REQ_ID = new AtomicLong(System.currentTimeMillis());

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        OpenApiContext context = OpenApiContext.getContext();
        // For example, with a starting value of 1000, the first call gets 1001.
        long asyncReqId = ASYNC_REQ_ID.incrementAndGet();
        // Set before the task is queued, so the context the worker binds already carries the id.
        context.setAsyncReqId(asyncReqId);
        String request = "OpenApi-Async request " + asyncReqId + " of " + context.getUrl();
        EXECUTOR.execute(() -> {
            // Binds the request thread's context on the worker so the OpenApiContext getters work
            // there.
            OpenApiContext.set(context);
            try {
                // Controller failures are only logged here, because the client has already
                // received its id.
                log.info(request + " answered: " + OpenJsonUtil.toJson(super.execute(req, resp).getData()));
            } catch (Throwable ex) {
                log.error(request + " failed: " + ex.getMessage(), ex);
            } finally {
                // Unbinds the context so the pooled thread does not carry this call into its next
                // task.
                OpenApiContext.close();
            }
        });
        // Written out as JSON, the answer data is {"asyncReqId": id}.
        return new ApiServiceData<>(Collections.singletonMap("asyncReqId", asyncReqId));
    }
}
