/*
 * Stand-in for the host platform: Jetty on the "port" setting, serving /openapi/*. Each request gets
 * a RequestContext (app id from the X-App-Id header, account from the "accountId" setting) and a
 * body readable twice, and goes to the OpenApiServletService that ServiceLoader finds.
 */
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ServiceLoader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import kd.bos.context.RequestContext;
import kd.bos.kcf.spi.OpenApiServletService;

public class OpenApiHost extends HttpServlet {

    public static final String APP_ID_HEADER = "X-App-Id";

    private static final OpenApiServletService SERVICE = ServiceLoader
            .load(OpenApiServletService.class, OpenApiServletService.class.getClassLoader()).findFirst().orElseThrow();

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(OpenApiHost.class, "/openapi/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestContext.set(new RequestContext(System.getProperty("accountId", "1"), req.getHeader(APP_ID_HEADER)));
        byte[] body = req.getInputStream().readAllBytes();
        SERVICE.doAction(new HttpServletRequestWrapper(req) {
            @Override
            public ServletInputStream getInputStream() {
                ByteArrayInputStream in = new ByteArrayInputStream(body);
                return new ServletInputStream() {
                    @Override
                    public boolean isFinished() {
                        return in.available() == 0;
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    // The listener passed here is dropped and never called, whereas the Servlet
                    // API expects a registered ReadListener to get onDataAvailable and
                    // onAllDataRead callbacks, so the buffered body can only be taken with
                    // blocking read calls.
                    @Override
                    public void setReadListener(ReadListener listener) {
                    }

                    @Override
                    public int read() {
                        return in.read();
                    }
                };
            }
        }, resp);
    }
}
