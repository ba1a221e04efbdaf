/*
 * Builds and runs a single HTTP or HTTPS request, then returns its status and body as an
 * HttpResult. Callers set the URL, method, transport and an optional bearer token, and add
 * parameters before calling connect(), which dispatches to a plain or a TLS handler. Both handlers
 * turn the parameter map into an encoded query string. GET appends that string to the URL, POST
 * writes it as the body, and the response body is read only on status 200. Any exception collapses
 * into a result with code -1. A nested socket factory creates TLS sockets from its own context,
 * whose trust check adds a certificate-date test to the system's default check.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fields are read when connect() runs, so setter calls made between two connect() calls change the
 * next request.
 */
public class MobilePaymentHttpTask implements Serializable {
    private static final String DEBUG_TAG = "MobilePaymentHttpTask";
    /**
     * Request parameters. It stays null until the first addParameter call, and both connect paths
     * read it through constructQueryString.
     */
    private HashMap<String, String> _parametersMap;
    /**
     * Multipart upload entries, each keyed by form field name with a local file path as the value;
     * hasFiles reads it and sendParameters turns each path into a binary part.
     */
    private HashMap<String, String> _filesMap;
    private HashMap<String, Object> _extraInfoMap;
    private String _urlString;
    private Type _type;
    private RequestMethod _requestMethod;
    private HTTPRequestType _httpRequestType;
    /**
     * The complete Authorization header value as normalized by setAuth; the empty string means the
     * header is not sent.
     */
    private String _accessToken;
    private boolean setContentType;

    private static final long serialVersionUID = 1L;
    /**
     * Only this status makes the handlers read the response body; every other code is returned
     * with null content.
     */
    private static final int SERVER_SUCCESS_MESSAGE = 200;
    /**
     * Timeouts in milliseconds as HttpURLConnection expects them: 30 s to connect, 15 s between
     * reads.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    public enum Type {
        DATA,
        FILE,
        ;
    }

    public enum RequestMethod {
        GET,
        POST,
        ;
    }

    public enum HTTPRequestType {
        HTTP,
        HTTPS,
        ;
    }

    /**
     * Defaults to a plain-HTTP GET with no token; _type and the parameter map remain null until
     * they are set.
     */
    public MobilePaymentHttpTask() {
        super();
        setContentType = false;
        _requestMethod = RequestMethod.GET;
        _httpRequestType = HTTPRequestType.HTTP;
        _accessToken = "";
    }

    public String getUrlString() {
        return _urlString;
    }

    public void setUrlString(String urlString) {
        this._urlString = urlString;
    }

    public RequestMethod getRequestMethod() {
        return _requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this._requestMethod = requestMethod;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        this._type = type;
    }

    public HashMap<String, String> getParameters() {
        return _parametersMap;
    }

    public HashMap<String, String> getFiles() {
        return _filesMap;
    }

    public HashMap<String, Object> getExtraInfo() {
        return _extraInfoMap;
    }

    public HTTPRequestType getHTTPRequestType() {
        return this._httpRequestType;
    }

    public void setHTTPRequestType(HTTPRequestType requestType) {
        this._httpRequestType = requestType;
    }

    /**
     * Normalizes the token into a header value: null or "" clears it, "abc" becomes "Bearer abc",
     * and "Bearer abc" is kept as is. The prefix test is case-sensitive, so "bearer abc" becomes
     * "Bearer bearer abc".
     */
    public void setAuth(String access_token) {
        if (access_token == null || access_token.equals("")) {
            this._accessToken = "";
        } else if (!access_token.startsWith("Bearer")) {
            this._accessToken = "Bearer " + access_token;
        } else {
            this._accessToken = access_token;
        }
    }

    public void setContentTypeJson() {
        setContentType = true;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value, since a HashMap
     * holds one value per key.
     */
    public void addParameter(String key, String value) {
        if (_parametersMap == null) {
            _parametersMap = new HashMap<String, String>();
        }
        _parametersMap.put(key, value);
    }

    /**
     * True only when the file map exists and holds at least one entry.
     */
    public boolean hasFiles() {
        if (_filesMap != null && _filesMap.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any value other than HTTP, including null, takes the HTTPS path. Neither handler returns
     * null, so callers can read getResponseCode without a null check.
     */
    public HttpResult connect() {
        HttpResult result = null;
        if (HTTPRequestType.HTTP == _httpRequestType) {
            result = handleHttpRequest();
        } else {
            result = handleHttpsRequest();
        }

        return result;
    }

    /**
     * Returns "" when there are no parameters, otherwise "?k1=v1&k2=v2". For {a="x y", b="1"} each
     * pair is appended as "&a=x+y" and "&b=1", and the first '&' is then turned into '?'.
     */
    private String constructQueryString() {
        HashMap<String, String> queryParams = this.getParameters();
        String queryString = "";
        if (queryParams != null && queryParams.size() != 0) {
            StringBuilder strBuf = new StringBuilder();
            Iterator<String> iter = queryParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = queryParams.get(key);
                // A null value becomes empty, so {k=null} yields "?k=".
                if (value == null)
                    value = "";
                try {
                    // Only values are percent-encoded, with spaces as '+'; keys are appended as
                    // given. UTF-8 is a charset every Java platform must support, so the catch
                    // does not fire for this name.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                strBuf.append("&" + key + "=" + value);
            }
            queryString = strBuf.toString();
            // Pair order follows HashMap iteration, not insertion order, so the server must not
            // depend on parameter order.
            queryString = queryString.replaceFirst("&", "?");
        }

        return queryString;
    }

    /**
     * Drains the stream in 1 KB chunks until read returns -1, closes it, and decodes the collected
     * bytes with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        // read bytes from the input stream and store them in buffer
        while ((len = is.read(buffer)) != -1) {
            // write bytes from the buffer into the output stream
            os.write(buffer, 0, len);
        }

        is.close();
        String state = os.toString();

        os.close();
        return state;
    }

    /**
     * Sets an Apache HttpClient entity on the given POST, multipart when hasFiles() is true and a
     * UTF-8 URL-encoded form otherwise. Both branches iterate getParameters(), so addParameter
     * must have been called at least once, or keySet() throws NullPointerException.
     */
    private void sendParameters(HttpPost request) throws IOException {
        /* Posts parameters to the server */
        if (hasFiles()) {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            HashMap<String, String> params = getParameters();
            Iterator<String> keyIter = params.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String value = params.get(key);
                multipartEntityBuilder.addTextBody(key, value);
            }

            // Add files to the multipart parameters
            HashMap<String, String> filesToUpdate = getFiles();
            keyIter = filesToUpdate.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String filename = filesToUpdate.get(key);
                // Each map value is treated as a local file path and sent as a binary part under
                // its key.
                multipartEntityBuilder.addBinaryBody(key, new File(filename));
            }
            request.setEntity(multipartEntityBuilder.build());
        } else {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            HashMap<String, String> params = getParameters();
            Iterator<String> keyIter = params.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String value = params.get(key);
                BasicNameValuePair parameter = new BasicNameValuePair(key, value);
                nameValuePairs.add(parameter);
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            request.setEntity(entity);
        }
    }

    /**
     * Opens an HttpURLConnection, sends the request, and packs the status and body into an
     * HttpResult. Any exception, from a malformed URL to a timeout, becomes code -1, and the
     * finally block always disconnects.
     */
    private HttpResult handleHttpRequest() {
        HttpURLConnection conn = null;
        HttpResult response = null;
        String urlString = this.getUrlString();
        RequestMethod requestMethod = this.getRequestMethod();
        try {
            if (requestMethod == RequestMethod.GET) {
                /* Constructs parameters in the format of get request */
                urlString += constructQueryString();
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The header is added only when setAuth stored a non-empty token.
                if (!_accessToken.equals("")) {
                    conn.setRequestProperty("Authorization", _accessToken);
                }
                Log.i(DEBUG_TAG, "urlString: " + urlString);
            } else if (requestMethod == RequestMethod.POST) {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                if (!_accessToken.equals("")) {
                    conn.setRequestProperty("Authorization", _accessToken);
                }

                // POST sends the same encoded pairs as the body with the leading '?' removed, for
                // example "a=1&b=2"; getBytes uses the platform default charset.
                String parameters = constructQueryString().replaceFirst("^\\?", "");
                Log.i(DEBUG_TAG, "urlString: " + urlString + " - " + parameters);
                // The timeouts are set here, before getOutputStream, because that call opens the
                // connection.
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                OutputStream output = conn.getOutputStream();
                output.write(parameters.getBytes());
                output.flush();
                output.close();
            }

            // A GET does not connect until getResponseCode, so these timeouts take effect there. A
            // null request method leaves conn null, and the NullPointerException raised here falls
            // into the catch and gives -1.
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            int responseCode = conn.getResponseCode();

            // The body is read only on 200. A 204 or 404, for example, returns its code with null
            // content, and the error stream is not read.
            if (responseCode == SERVER_SUCCESS_MESSAGE) {
                InputStream stream = conn.getInputStream();
                String content = getStringFromInputStream(stream);
                // The body is decoded to a String and re-encoded with the default charset, so
                // HttpResult holds a byte copy rather than the stream.
                byte[] contents = content.getBytes();

                response = new HttpResult(responseCode, contents);

            } else {
                response = new HttpResult(responseCode, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = new HttpResult(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (response == null) {
            response = new HttpResult(-1, null);
        }

        return response;
    }

    private HttpResult handleHttpsRequest() {
        HttpsURLConnection httpsConn = null;
        HttpResult response = null;
        String urlString = this.getUrlString();
        RequestMethod requestMethod = this.getRequestMethod();
        try {
            if (requestMethod == RequestMethod.GET) {
                /* Constructs parameters in the format of get request */
                urlString += constructQueryString();
                URL url = new URL(urlString);
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setRequestMethod("GET");
                if (!_accessToken.equals("")) {
                    httpsConn.setRequestProperty("Authorization", _accessToken);
                }
            } else if (requestMethod == RequestMethod.POST) {
                URL url = new URL(urlString);
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setRequestMethod("POST");
                httpsConn.setUseCaches(false);
                httpsConn.setDoInput(true);
                httpsConn.setDoOutput(true);
                if (!_accessToken.equals("")) {
                    httpsConn.setRequestProperty("Authorization", _accessToken);
                }

                // As in the plain handler, the POST body is the query string without its leading
                // '?'.
                String parameters = constructQueryString().replaceFirst("^\\?", "");
                httpsConn.setReadTimeout(READ_TIMEOUT);
                httpsConn.setConnectTimeout(CONNECT_TIMEOUT);
                OutputStream output = httpsConn.getOutputStream();
                output.write(parameters.getBytes());
                output.flush();
                output.close();
            }

            httpsConn.setReadTimeout(READ_TIMEOUT);
            httpsConn.setConnectTimeout(CONNECT_TIMEOUT);
            int responseCode = httpsConn.getResponseCode();

            if (responseCode == SERVER_SUCCESS_MESSAGE) {
                InputStream stream = httpsConn.getInputStream();
                String content = getStringFromInputStream(stream);
                byte[] contents = content.getBytes();

                response = new HttpResult(responseCode, contents);

            } else {
                response = new HttpResult(responseCode, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = new HttpResult(-1, null);
        } finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        if (response == null) {
            response = new HttpResult(-1, null);
        }

        return response;
    }

    /**
     * An Apache HttpClient socket factory whose sockets come from its own TLSv1.2 SSLContext
     * rather than the parent's, so the trust manager built in the constructor decides every
     * handshake.
     */
    class SSLSocketFactoryEx extends SSLSocketFactory {
        /**
         * This field is initialized before the constructor body runs; getInstance can throw
         * NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        public SSLSocketFactoryEx(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The truststore argument reaches only the parent; the trust decision below uses the
            // system default store.
            super(truststore);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            trustManagerFactory.init((KeyStore) null);
            // Takes the first trust manager and casts it; a ClassCastException results if that
            // manager is not an X509TrustManager.
            final X509TrustManager defaultTrustManager =
                    (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                // A chain passes only if the system trust manager accepts it and the leaf
                // certificate is within its validity dates; either failure ends in a
                // CertificateException that aborts the handshake.
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    // reject chains the system trust store does not accept
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    // if the certificate is not valid or not trusted this
                    try {
                        // chain[0] is the server's own certificate; checkValidity compares its
                        // notBefore and notAfter dates with the current time.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        // will throw the following exception.
                        throw new CertificateException(
                                "Certificate not valid or trusted.");
                    }
                }
            };

            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // lets the provider use its default source.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        /**
         * The layered form wraps an already connected plain socket in TLS; autoClose decides
         * whether closing the TLS socket also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        /**
         * Returns an unconnected socket from the same context; the caller connects it later.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
