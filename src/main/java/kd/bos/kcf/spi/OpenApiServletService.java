package kd.bos.kcf.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host finds the OpenAPI servlet through this service and hands it each request.
 */
public interface OpenApiServletService {

    void doAction(HttpServletRequest req, HttpServletResponse resp);
}
