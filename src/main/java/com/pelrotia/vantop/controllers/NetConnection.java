/*
 * Base for REST calls made through a Spring RestTemplate. Subclasses supply getUrl, which turns a
 * path into the requested URL, and setHeaders, which adds headers to each outgoing request. The
 * constructor installs an interceptor that calls setHeaders and stores each response in a shared
 * field, which getResponse returns. The get and postHttp variants read the body as a string and
 * copy its _msg and _code into an Entity. The download methods stream a GET response into the
 * app's external files directory, and hasNetwork checks connectivity.
 */
package com.pelrotia.vantop.controllers;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.pelrotia.vantop.models.Entity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public abstract class NetConnection {
    /**
     * The interceptor writes this on every request, so it holds only the latest response made
     * through this instance.
     */
    ClientHttpResponse response;
    ConnectivityManager connectivityManager;
    RestTemplate restTemplate;

    public NetConnection(ConnectivityManager connectivityManager, RestTemplate restTemplate) {
        this.connectivityManager = connectivityManager;
        this.restTemplate = restTemplate;
        // Called from the constructor, so a subclass override of setRequestInterceptor runs before
        // the subclass's own fields are assigned.
        setRequestInterceptor();
    }

    <T> T get(String uri, Class<T> responseType, Object... urlVariables) throws RestClientException {
        return restTemplate.getForObject(getUrl(uri), responseType, urlVariables);
    }

    public Entity get(String url, Object... urlVariables)
            throws RestClientException {
        String responce = restTemplate.getForObject(getUrl(url), String.class, urlVariables);
        JSONObject jsonObject;
        Entity entity = new Entity();
        try {
            // A null body becomes an empty string, which JSONObject rejects with JSONException.
            // That exception, or a missing key, is only printed. For example, with the body
            // {"_msg":"ok"}, getString("_code") throws before either field is assigned, so the
            // Entity returns with responce set and _msg and _code left unassigned.
            jsonObject = new JSONObject(responce != null ? responce : "");
            String _msg = jsonObject.getString("_msg");
            String _code = jsonObject.getString("_code");
            entity._msg = _msg;
            entity._code = _code;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        entity.responce = responce;
        return entity;
    }


    public Entity postHttp(String uri, Object... uriVariables) throws RestClientException {
        // Posts with no request body and parses the reply the same way get does.
        String responce = restTemplate.postForObject(getUrl(uri), null, String.class, uriVariables);
        JSONObject jsonObject;
        Entity entity = new Entity();
        try {
            jsonObject = new JSONObject(responce != null ? responce : "");
            String _msg = jsonObject.getString("_msg");
            String _code = jsonObject.getString("_code");
            entity._msg = _msg;
            entity._code = _code;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        entity.responce = responce;
        return entity;
    }

    <T> T post(String uri, Class<T> responseType, Object... uriVariables) throws RestClientException {
        // Delegates with a null request object, so only the URL and its variables are sent.
        return post(uri, null, responseType, uriVariables);
    }

    <T> T post(String uri, Object request, Class<T> responseType, Object... uriVariables) throws RestClientException {
        return restTemplate.postForObject(getUrl(uri), request, responseType, uriVariables);
    }

    Map postForm(String uri, MultiValueMap<String, String> formData) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(formData, requestHeaders);
        // Form fields are sent URL-encoded, and the reply is converted to a raw Map by the
        // template's message converters.
        return restTemplate.postForObject(getUrl(uri), requestEntity, Map.class);
    }

    public String download(String url, String ext, Activity activity) {
        String cachePath = null;
        String state = Environment.getExternalStorageState();
        // Returns null without any request when external storage is not mounted.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        // The file name is the current millisecond count plus ext. For example, ext "jpg" yields
        // that count followed by ".jpg" in the external files directory.
        cachePath = activity.getExternalFilesDir(null) + "/" + System.currentTimeMillis() + "." + ext;
        // The url goes to URI.create as given, not through getUrl, so it must be absolute. The
        // interceptor still adds headers.
        File file = restTemplate.execute(URI.create(url), HttpMethod.GET, null, new FileResponseExtractor(cachePath));
        if (!file.exists()) {
            return null;
        }
        return cachePath;
    }

    public String downloadAttachement(String url, String ext, Activity activity) {
        String cachePath = null;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // The name is taken from the URL's last path segment. For example, a URL ending in
        // /files/report.pdf maps to report.pdf in the external files directory, so repeated calls
        // for that URL share one file.
        String namePath = uri.getLastPathSegment();
        String baseDir = String.valueOf(activity.getExternalFilesDir(null));
        cachePath = baseDir + "/" + namePath;
        File file = new File(cachePath);
        // A segment that resolves outside the base directory, such as "../x", fails this check and
        // the method returns null.
        if (!isInsideDir(new File(baseDir), file)) {
            return null;
        }
        // An existing file with that name is returned as it is, without a request.
        if (!file.exists()) {
            File downloaded = restTemplate.execute(URI.create(url), HttpMethod.GET, null, new FileResponseExtractor(cachePath));
            if (!downloaded.exists()) {
                return null;
            }
        }
        return cachePath;
    }


    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator keeps a sibling from matching. With dir /a/files and file
            // /a/files2/x, the prefix is /a/files/, which does not match. If canonical paths
            // cannot be resolved, the answer is false.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean hasNetwork() {
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            return networkinfo != null && networkinfo.isAvailable();
        } else {
            // With no ConnectivityManager it returns true; otherwise there must be an active
            // network that reports itself available.
            return true;
        }
    }

    void setRequestInterceptor() {
        // setInterceptors replaces the template's interceptor list, so a template shared by two
        // instances ends up with only the interceptor of the one constructed last.
        restTemplate.setInterceptors(Collections.singletonList((ClientHttpRequestInterceptor) new HttpRequestInterceptor()));
    }

    /**
     * Inner, non-static class, so it can call this instance's setHeaders and write its response
     * field.
     */
    class HttpRequestInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            // Headers are added before execute, so every request sent through the template carries
            // them.
            setHeaders(request.getHeaders());
            response = execution.execute(request, body);
            return response;
        }
    }

    public ClientHttpResponse getResponse() {
        return response;
    }

    static class FileResponseExtractor implements ResponseExtractor<File> {
        /**
         * Private constructor, so only NetConnection creates extractors.
         */
        private FileResponseExtractor(String filePath) {
            this.file = new File(filePath);
        }

        @Override
        public File extractData(ClientHttpResponse response) throws IOException {
            final InputStream is = response.getBody();
            final OutputStream os = new BufferedOutputStream(new FileOutputStream(file));

            // FileCopyUtils.copy closes both streams when it finishes, and any file already at the
            // path is overwritten.
            FileCopyUtils.copy(is, os);

            return file;
        }

        private final File file;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * The interceptor is installed only in the constructor, so a template set here does not get it
     * from this method.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Maps the path given to get, postHttp, post and postForm to the URL that is actually
     * requested.
     */
    abstract String getUrl(String url);

    /**
     * Called by the interceptor for each request, just before it executes.
     */
    abstract void setHeaders(HttpHeaders httpHeaders);
}
