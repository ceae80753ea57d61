/*
 * Declares one entry point that serves an HTTP request by writing to its response.
 */
package kd.bos.kcf.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OpenApiServletService {

    void doAction(HttpServletRequest req, HttpServletResponse resp);
}
