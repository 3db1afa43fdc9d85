/*
 * Checks live-stream URLs against one fixed HTTPS host and strict path shapes, and maps catalog
 * API paths for the live config service. isPlayUrlForLine validates both URLs first and then
 * requires the play path to reuse the line name and stream id taken from the line URL.
 * requestLiveConfig runs one API request under a 35 second deadline scope.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

public final class LiveUrlUtils
{
    public static final class LiveConfigUnavailableException extends IOException
    {
        public LiveConfigUnavailableException(int code)
        {
            super("直播配置服务暂不可用（" + code + "），请重试。");
        }
    }

    // Only signed play URLs on the live host are accepted.
    public static boolean isAllowedPlayUrl(String url)
    {
        try
        {
            // Parse errors, including a null url, fall into the catch and return false.
            URI uri = new URI(url);

            // Example: a path /media_live/play/line1/ followed by 64 lowercase hex characters and
            // .m3u8, with query p= followed by 64 hex characters and no port or port 443, passes;
            // an explicit other port, user info, a fragment, uppercase hex or any extra query
            // parameter fails.
            return "https".equals(uri.getScheme())
                    && "203.0.113.10".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && uri.getRawPath().matches("/media_live/play/[A-Za-z0-9_-]{1,64}/[a-f0-9]{64}\\.(m3u8|ts|flv|mp4)")
                    && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("p=[a-f0-9]{64}");
        }
        catch (Exception error)
        {
            return false;
        }
    }

    public static boolean isPlayUrlForLine(String lineUrl, String playUrl)
    {
        String lineBase = "https://203.0.113.10/catalog_api/public/index.php/api/live/line/";

        // Prefix and pattern are checked before any splitting, so the substring calls below always
        // see a line segment and a file name ending in .m3u8.
        if (lineUrl == null || !lineUrl.startsWith(lineBase)
                || !lineUrl.substring(lineBase.length()).matches("[A-Za-z0-9_-]{1,64}/[a-f0-9]{64}\\.m3u8")
                || !isAllowedPlayUrl(playUrl))
        {
            return false;
        }

        String relativeLine = lineUrl.substring(lineBase.length());

        int separator = relativeLine.indexOf('/');

        if (separator <= 0 || separator == relativeLine.length() - 1)
        {
            return false;
        }

        String line = relativeLine.substring(0, separator);

        String fileName = relativeLine.substring(separator + 1);

        // Removes the five-character .m3u8 suffix, leaving the 64-character hex stream id.
        String streamId = fileName.substring(0, fileName.length() - ".m3u8".length());

        // The play URL must belong to the same line and stream.
        try
        {
            // The trailing dot requires the stream id to end exactly there, before whichever
            // allowed extension the play URL uses.
            return new URI(playUrl).getRawPath()
                    .startsWith("/media_live/play/" + line + "/" + streamId + ".");
        }
        catch (Exception error)
        {
            return false;
        }
    }

    public static String mapCatalogPath(String method, String catalogPath) throws IOException
    {
        // Example: GET /api/live/catalog/news maps to /catalog/news, and GET /api/live/catalog
        // maps to /catalog; any other method and path pair throws.
        if ("GET".equals(method)
                && catalogPath.matches("/api/live/catalog(?:/[A-Za-z0-9_-]{1,64})?"))
        {
            return catalogPath.substring("/api/live".length());
        }

        if ("POST".equals(method) && "/api/live/resolve".equals(catalogPath))
        {
            return "/resolve";
        }

        throw new IOException("直播请求无效");
    }

    public static JSONObject requestLiveConfig(String method, String url, String bearerToken, JSONObject payload)
    {
        // Try-with-resources closes the deadline scope even when the request throws.
        try (NetworkUtils.DeadlineScope ignored = NetworkUtils.open(35000L))
        {
            return (JSONObject) NetworkUtils.runBounded(
                    new ApiRequestTask(method, url, payload, bearerToken, 0));
        }
    }
}
