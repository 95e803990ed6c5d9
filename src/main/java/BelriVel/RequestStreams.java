/*
 * Casts the given object to HttpServletRequest and returns its body input stream; any other type
 * throws ClassCastException.
 */
package BelriVel;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

class RequestStreams {

    public static InputStream getRequestStream(Object requestSpec) throws IOException {
        HttpServletRequest req = (HttpServletRequest) requestSpec;
        return req.getInputStream();
    }

}
