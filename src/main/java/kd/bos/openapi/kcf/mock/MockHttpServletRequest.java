package kd.bos.openapi.kcf.mock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made inside the program: it wraps a request for its path, method and headers, and
 * carries its body as data.
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {

    private final String data;

    public MockHttpServletRequest(HttpServletRequest request, String data) {
        super(request);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
