package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Request;
import okio.Buffer;

public class RequestUtils {
    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Method, address and body text: two requests with the same key get the same answer.
     */
    public static String getKey(Request request) {
        StringBuilder key = new StringBuilder(request.method()).append(' ').append(request.url());
        if (request.body() != null) {
            try {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                key.append(' ').append(buffer.readString(CHARSET));
            } catch (IOException ignored) {
            }
        }
        return key.toString();
    }
}
