package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Runs one API of its service type. A default processor gets the parameters read before and its
 * data answered after; any other controller writes its own answer and sets the context's result.
 */
public interface OpenApiController {

    default boolean isDefaultProcessor() {
        return true;
    }

    ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    @SuppressWarnings("unchecked")
    static <T> T newPlugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot create plugin " + className + ": " + e);
        }
    }
}
