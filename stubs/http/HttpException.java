// Stand-in for Media3's HttpDataSource.InvalidResponseCodeException: an HTTP answer whose status
// the player cannot play from.
package http;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int responseCode;
    public final String responseMessage;
    public final String url;

    public HttpException(int responseCode, String responseMessage, String url) {
        super("Response code: " + responseCode);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.url = url;
    }
}
