/*
 * Downloads one configured file from a WebDAV server and uploads bytes to a given URL, both
 * through OkHttp with HTTP Basic credentials from the injected WebDavSettings. A download builds
 * the URL from the settings, sends a GET and returns the open body stream. An upload wraps the
 * bytes in a PUT body and closes the response after checking its status. Each call creates its own
 * OkHttpClient, and any failure is rethrown as a RuntimeException naming the URL and user.
 */
package de.beldefen.kidicapagent.utils;

import java.io.InputStream;
import java.util.Base64;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebDavClient {

    private static final Logger LOG = LoggerFactory.getLogger(WebDavClient.class);

    /**
     * Settings are read on every call, so changed values take effect on the next request.
     */
    @Autowired
    private WebDavSettings webdavSettings;

    public InputStream getDataFromWebdavServer() {
        OkHttpClient client = new OkHttpClient();
        // The parts are joined with no separator, so any slashes must already be in the settings;
        // this copy serves only the error messages.
        String resourceUrl = webdavSettings.getUrl() + webdavSettings.getDownloadPath() + webdavSettings.getDownloadFilename();
        try {
            Request request = getWebdavRequest();
            Call call = client.newCall(request);
            Response response = call.execute();
            // A non-success status throws here, and the catch below wraps that exception a second
            // time.
            if (!response.isSuccessful()) {
                response.close();
                throw new RuntimeException("Response error from the webdav server, code: " + response.code() + " message: " + response.message() +
                        ", resourceUrl=" + resourceUrl + ", user=" + webdavSettings.getUser()
                );
            }
            // The response stays open; the caller owns this stream, and closing it releases the
            // connection.
            return response.body().byteStream();
        } catch (Exception e) {
            throw new RuntimeException("Error connecting to the webdav server: resourceUrl=" + resourceUrl +", user=" + webdavSettings.getUser(), e);
        }
    }

    private Request getWebdavRequest() {
        LOG.info("webdav user: " + webdavSettings.getUser());
        String resourceUrl = webdavSettings.getUrl() + webdavSettings.getDownloadPath() + webdavSettings.getDownloadFilename();
        LOG.info("webdav resource url: " + resourceUrl);
        // The Basic value is Base64 of "user:password", with the bytes taken in the platform
        // default charset.
        String encoding = Base64.getEncoder().encodeToString((webdavSettings.getUser() + ":" + webdavSettings.getPassword()).getBytes());
        return new Request.Builder()
                .url(resourceUrl)
                .get()
                .addHeader("Authorization", "Basic " + encoding)
                .addHeader("Depth", "1")
                .build();
    }

    public void uploadContentToWebdavServer(byte[] content, String targetUrl, String contentType) {
        OkHttpClient client = new OkHttpClient();
        try {
            // MediaType.parse returns null for an unparsable contentType, which gives a body with
            // no Content-Type.
            RequestBody requestBody = RequestBody.create(content, MediaType.parse(contentType));
            Request request = getPutWebdavRequest(targetUrl, requestBody);

            // try-with-resources closes the response on success and when the status check throws.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new RuntimeException("Upload failed, code: " + response.code() + " message: " + response.message() +
                            ", targetUrl=" + targetUrl + ", user=" + webdavSettings.getUser());
                }
            }
            LOG.info("Content uploaded successfully to: " + targetUrl);
        } catch (Exception e) {
            // This also catches the status error above, so callers get it as the cause.
            throw new RuntimeException("Error uploading content to webdav server: targetUrl=" + targetUrl + ", user=" + webdavSettings.getUser(), e);
        }
    }

    // Builds the PUT request with basic authentication
    private Request getPutWebdavRequest(String targetUrl, RequestBody body) {
        LOG.info("Uploading to URL: " + targetUrl);
        String encoding = Base64.getEncoder().encodeToString((webdavSettings.getUser() + ":" + webdavSettings.getPassword()).getBytes());
        return new Request.Builder()
                .url(targetUrl)
                .put(body)
                .addHeader("Authorization", "Basic " + encoding)
                .build();
    }

}
