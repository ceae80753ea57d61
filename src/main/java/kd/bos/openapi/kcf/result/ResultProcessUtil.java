/*
 * Turns the outcome of the current call into an OpenApiResult, stores it on the OpenApiContext,
 * and writes it as JSON to the response through ApiStreamUtil. processException reads the
 * exception the context already holds, so it can only run after that exception has been set.
 */
package kd.bos.openapi.kcf.result;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

public class ResultProcessUtil {

    private static final Log log = LogFactory.getLog(ResultProcessUtil.class);

    /**
     * Answers the context's exception: its code for an OpenApiException, else an internal error.
     */
    public static void processException() {
        // The context must already hold an exception, because its message becomes the answer's
        // message.
        Throwable ex = OpenApiContext.getContext().getException();
        String code = ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode();
        if (ex instanceof OpenApiException) {
            code = ((OpenApiException) ex).getCode();
        } else {
            // An OpenApiException is answered with its own code and is not logged. Any other
            // throwable is logged with the call's URL and answered as an internal error.
            log.error("OpenApi-An error occurred while executing " + OpenApiContext.getContext().getUrl(), ex);
        }
        writeResult(new OpenApiResult(false, code, ex.getMessage(), null));
    }

    public static void writeResult(OpenApiResult result) {
        // The result is kept on the context before writing, so it is there even if writing the
        // stream throws.
        OpenApiContext.getContext().setResult(result);
        ApiStreamUtil.write(OpenJsonUtil.toJson(result), "application/json");
    }
}
