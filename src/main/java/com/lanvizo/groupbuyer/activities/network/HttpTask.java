/*
 * Builds and sends one HTTP or HTTPS request from settings stored on the instance: a URL, a GET or
 * POST method, and maps of parameters, file paths and extra info that are created on first use.
 * connect() chooses HttpsURLConnection or HttpURLConnection from the URL prefix. It turns the
 * parameter map into a query string with constructQueryString(), appends that to the URL for GET
 * or writes it as the body for POST, and wraps the status and body in an HttpResult.
 * sendParameters() encodes the same maps into an Apache HttpPost entity instead. The inner
 * SSLSocketFactoryEx hands out TLSv1.2 sockets whose server chain goes through a wrapping trust
 * manager.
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

public class HttpTask implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DEBUG_TAG = "HttpTask";
    /**
     * Only this status counts as success in connect(); any other code, even another 2xx, is
     * returned with null response data.
     */
    private static final int SERVER_SUCCESS_MESSAGE = 200;

    // Timeout limit
    private static final int READ_TIMEOUT = 10000;
    /**
     * Both values are milliseconds: READ_TIMEOUT bounds each wait for response bytes, this one
     * bounds opening the connection.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    /**
     * Type is only stored and returned in this class; connect() and sendParameters() pick their
     * encoding from the request method and hasFiles(), not from it.
     */
    public static enum Type {DATA, FILE};
    public static enum RequestMethod {GET, POST};

    private String _urlString;
    /**
     * GET is the default, so a task that never calls setRequestMethod sends its parameters in the
     * URL.
     */
    private RequestMethod _requestMethod = RequestMethod.GET;
    private Type _type;
    /**
     * These three maps stay null until the first matching add call, so the getters can return
     * null; adding an existing key replaces its earlier value.
     */
    private HashMap<String, String> _parametersMap;
    private HashMap<String, String> _filesMap;
    private HashMap<String, Object> _extraInfoMap;

    public String getUrlString() {
        return _urlString;
    }

    public void setUrlString(String urlString) {
        _urlString = urlString;
    }

    public RequestMethod getRequestMethod() {
        return _requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        _requestMethod = requestMethod;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's edits change what the next
     * request sends.
     */
    public HashMap<String, String> getParameters() {
        return _parametersMap;
    }

    public HashMap<String, String> getFiles() {
        return _filesMap;
    }

    public HashMap<String, Object> getExtraInfo() {
        return _extraInfoMap;
    }

    public void addParameter(String key, String value) {
        if (_parametersMap == null)
            _parametersMap = new HashMap<>();

        _parametersMap.put(key, value);
    }

    public void addFile(String key, String filePath) {
        if (_filesMap == null)
            _filesMap = new HashMap<>();

        _filesMap.put(key, filePath);
    }

    public void addExtraInfo(String key, Object value) {
        if (_extraInfoMap == null)
            _extraInfoMap = new HashMap<>();

        _extraInfoMap.put(key, value);
    }

    /**
     * True only when at least one file path was added; sendParameters() uses this to choose a
     * multipart body over a form body.
     */
    public boolean hasFiles() {
        boolean hasFlag = false;

        if (_filesMap != null && _filesMap.size() > 0) {
            hasFlag = true;
        }

        return hasFlag;
    }

    /**
     * Sends the request on the calling thread and returns a non-null HttpResult. Status 200
     * carries the body bytes, and any other status carries null data. Any exception yields status
     * -1 with null data, for example a malformed URL, an I/O error, a timeout, a null URL that
     * makes startsWith throw, or Android's refusal of network use on the main thread.
     */
    public HttpResult connect() {
        HttpResult detail = null;

        try {
            String urlString = getUrlString();
            RequestMethod requestMethod = getRequestMethod();

            // Initialize http connection
            // For https connection
            if (urlString.startsWith("https://")) {
                HttpsURLConnection httpsConn = null;

                try {
                    // Check requesting method
                    if (requestMethod == RequestMethod.GET) {
                        // The query string includes its own leading "?", so the URL passed in must
                        // carry no query of its own or the result has two "?" separators.
                        urlString += constructQueryString();

                        // Initialize the url
                        URL url = new URL(urlString);
                        httpsConn = (HttpsURLConnection) url.openConnection();
                        httpsConn.setRequestMethod("GET");

                        Log.i(DEBUG_TAG, "urlString: " + urlString);

                    } else if (requestMethod == RequestMethod.POST) {
                        URL url = new URL(urlString);
                        httpsConn = (HttpsURLConnection) url.openConnection();

                        httpsConn.setRequestMethod("POST");
                        httpsConn.setReadTimeout(READ_TIMEOUT);
                        httpsConn.setConnectTimeout(CONNECT_TIMEOUT);
                        httpsConn.setUseCaches(false);
                        httpsConn.setDoInput(true);
                        httpsConn.setDoOutput(true);

                        // Dropping the leading "?" gives the body "a=1&b=2"; with no parameters
                        // the body is empty.
                        String requestData = constructQueryString().replaceFirst("^\\?", "");
                        Log.i(DEBUG_TAG, "urlString: " + urlString + " - " + requestData);

                        // Write data
                        OutputStream out = httpsConn.getOutputStream();
                        // getBytes() uses the platform default charset; this matters only for
                        // keys, since values are already percent-encoded ASCII.
                        out.write(requestData.getBytes());
                        out.flush();
                        out.close();
                    }

                    // Timeout for reading InputStream set to 10000ms.
                    httpsConn.setReadTimeout(READ_TIMEOUT);
                    // Timeout for connection.connect() set to 30000ms.
                    httpsConn.setConnectTimeout(CONNECT_TIMEOUT);

                    // Connect to remote server
                    int responseCode = httpsConn.getResponseCode();

                    // For GET the timeouts set just above still apply, because getResponseCode()
                    // is what opens the connection; only a 200 response has its body read.
                    if (responseCode == SERVER_SUCCESS_MESSAGE) {
                        // Convert response stream to string
                        // Get input stream
                        InputStream is = httpsConn.getInputStream();
                        String response = getStringFromInputStream(is);

                        // The body is decoded to a String and encoded back to bytes, both with the
                        // platform default charset, so the HttpResult holds that round trip rather
                        // than the raw stream bytes.
                        detail = new HttpResult(responseCode, (response.getBytes()));
                    } else {
                        detail = new HttpResult(responseCode, null);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Failures during the exchange are reported as -1 instead of propagating, and
                    // the finally block still disconnects.
                    detail = new HttpResult(-1, null);

                } finally {
                    if (httpsConn != null) {
                        // Runs on success and failure alike; on success the body has already been
                        // read fully into memory.
                        httpsConn.disconnect();
                    }
                }
            } else {
                // Mirrors the HTTPS branch step for step, so any change to request setup has to be
                // made in both places to keep both schemes behaving alike.
                HttpURLConnection httpConn = null;

                try {
                    // Check requesting method
                    if (requestMethod == RequestMethod.GET) {
                        urlString += constructQueryString();

                        // Initialize the url
                        URL url = new URL(urlString);
                        httpConn = (HttpURLConnection) url.openConnection();
                        httpConn.setRequestMethod("GET");

                        Log.i(DEBUG_TAG, "urlString: " + urlString);

                    } else if (requestMethod == RequestMethod.POST) {
                        URL url = new URL(urlString);
                        httpConn = (HttpURLConnection) url.openConnection();

                        httpConn.setRequestMethod("POST");
                        httpConn.setReadTimeout(READ_TIMEOUT);
                        httpConn.setConnectTimeout(CONNECT_TIMEOUT);
                        httpConn.setUseCaches(false);
                        httpConn.setDoInput(true);
                        httpConn.setDoOutput(true);

                        String requestData = constructQueryString().replaceFirst("^\\?", "");
                        Log.i(DEBUG_TAG, "urlString: " + urlString + " - " + requestData);

                        // Write data
                        OutputStream out = httpConn.getOutputStream();
                        out.write(requestData.getBytes());
                        out.flush();
                        out.close();
                    }

                    // Timeout for reading InputStream set to 10000ms.
                    httpConn.setReadTimeout(READ_TIMEOUT);
                    // Timeout for connection.connect() set to 30000ms.
                    httpConn.setConnectTimeout(CONNECT_TIMEOUT);

                    // Connect to remote server
                    int responseCode = httpConn.getResponseCode();

                    if (responseCode == SERVER_SUCCESS_MESSAGE) {
                        // Convert response stream to string
                        // Get input stream
                        InputStream is = httpConn.getInputStream();
                        String response = getStringFromInputStream(is);

                        detail = new HttpResult(responseCode, (response.getBytes()));
                    } else {
                        detail = new HttpResult(responseCode, null);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    detail = new HttpResult(-1, null);

                } finally {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Reached when something before either branch throws, such as startsWith on a null URL
            // string.
            detail = new HttpResult(-1, null);
        }

        return detail;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks, closes it, and decodes the collected bytes
     * with the platform default charset; an empty body yields an empty string.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        // Read bytes from the input stream and store them in buffer
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        // If read() throws, this close is skipped and the IOException goes up to connect(), which
        // reports -1.
        is.close();

        String state = os.toString();

        os.close();

        return state;
    }

    /**
     * Returns "" when there are no parameters. Otherwise it returns "?k1=v1&k2=v2" with values
     * URL-encoded as UTF-8 and keys used as given. For example, {q: "a b", n: null} first builds
     * "&q=a+b&n=", and replacing the first "&" gives "?q=a+b&n=". Pairs come in HashMap iteration
     * order, not insertion order.
     */
    private String constructQueryString() {

        String queryString;

        // Get parameters
        HashMap<String, String> parametersMap = getParameters();

        // Construct query string.
        if (parametersMap != null && parametersMap.size() != 0) {
            StringBuilder builder = new StringBuilder();

            for (String key : parametersMap.keySet()) {
                String value = parametersMap.get(key);

                // Escape null string.
                if (value == null)
                    value = "";

                try {
                    // Encode the value for the query string.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Java platforms are required to support UTF-8, so this catch is not expected
                    // to run; if it did, the unencoded value would be appended.
                    e.printStackTrace();
                }

                builder.append("&" + key + "=" + value);
            }

            queryString = builder.toString();

            // replaceFirst takes a regex, but "&" has no special meaning, so only the separator
            // written before the first pair becomes "?".
            queryString = queryString.replaceFirst("&", "?");

        } else {
            queryString = "";
        }

        return queryString;
    }

    /**
     * Attaches the task's parameters to an Apache HttpPost. If files were added, it builds a
     * multipart entity with one text part per parameter and one binary part per file path.
     * Otherwise it builds a UTF-8 URL-encoded form entity.
     */
    private void sendParameters(HttpPost request) throws IOException {
        if (hasFiles()) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Add text
            HashMap<String, String> parametersMap = getParameters();

            for (String parameterKey : parametersMap.keySet()) {
                String parameterValue = parametersMap.get(parameterKey);
                builder.addTextBody(parameterKey, parameterValue);
            }

            // Add file
            HashMap<String, String> filesMap = getFiles();

            for (String fileKey : filesMap.keySet()) {
                String fileFullPathName = filesMap.get(fileKey);
                // Only a File handle is created here; the file's bytes are read later, when the
                // entity is written.
                builder.addBinaryBody(fileKey, new File(fileFullPathName));
            }

            request.setEntity(builder.build());

        } else {
            ArrayList<NameValuePair> params = new ArrayList<>();

            HashMap<String, String> parametersMap = getParameters();

            for (String parameterName : parametersMap.keySet()) {
                String parameterValue = parametersMap.get(parameterName);

                BasicNameValuePair parameter = new BasicNameValuePair(parameterName, parameterValue);
                params.add(parameter);
            }

            // Set request entity.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params,"UTF-8");
            request.setEntity(formEntity);
        }
    }

    // SSLSocketFactory that creates its sockets from a TLSv1.2 context.
    class SSLSocketFactoryEx extends SSLSocketFactory {

        /**
         * Initialised before the constructor body runs, so init() below configures the same
         * context that both createSocket overrides draw from.
         */
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        public SSLSocketFactoryEx(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // super(truststore) sets up the Apache factory, but the overrides below take their
            // sockets from sslContext instead of from it.
            super(truststore);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(truststore);
            // Only the first trust manager from the factory is used; if it is not an
            // X509TrustManager, the cast throws ClassCastException out of the constructor.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // Trust manager that checks the certificate's validity and its chain.
            TrustManager tm = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                // Checks that the first certificate is within its validity dates, then asks the
                // default manager to verify the chain. Either failure becomes one generic
                // CertificateException without the original cause attached.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        chain[0].checkValidity();
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }
            };

            // A null key manager array means no client certificate is offered, and a null
            // SecureRandom leaves the default source in place.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        /**
         * Layers TLS from sslContext over an already connected socket, so the wrapping trust
         * manager checks the server on that path too.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        /**
         * Unconnected sockets also come from sslContext, so both ways of creating a socket share
         * the same TLS setup.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
