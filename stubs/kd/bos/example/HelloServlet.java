/*
 * Example servlet of the bundled custom servlet API: greets the "name" query parameter, and
 * answers 400 without one.
 */
package kd.bos.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelloServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getParameter("name");
        if (name == null) {
            resp.sendError(400, "name is required");
            return;
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write("Hello, " + name);
    }
}
