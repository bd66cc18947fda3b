/*
 * Sends one HTTP request through HttpURLConnection and wraps the status code and body in an
 * HttpResponse. A Builder fixes the method and URL and can add a body and two header maps. execute
 * first checks connectivity and the caller's interrupt flag. openConnection then applies the
 * headers and the TLS socket factory, the body is written for non-GET methods, and readStream
 * drains either the normal or the error stream. Lost-network failures are logged and give a null
 * result, other I/O failures are rethrown, and closeResources runs on every path.
 */
package io.repro.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import io.repro.android.network.response.HttpResponse;
import io.repro.android.security.CustomSSLSocketFactory;
import io.repro.android.Diagnostics;
import io.repro.android.Logger;
import io.repro.android.ContextProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST, PUT
    }

    private HttpMethod method;
    private String url;
    private Map<String, String> headers;
    private Map<String, String> extraHeaders;
    private String body;

    public static class Builder {
        private HttpMethod method;
        private String url;
        private Map<String, String> headers = null;
        private Map<String, String> extraHeaders = null;
        private String body = null;

        /**
         * Method and URL are checked here, so build can never produce a request without them; a
         * null for either throws IllegalArgumentException.
         */
        public Builder(HttpMethod method, String url) {
            if (method == null) {
                throw new IllegalArgumentException("Request: must set Http Method");
            }
            this.method = method;
            if (url == null) {
                throw new IllegalArgumentException("Request: must set endpointURL");
            }
            this.url = url;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

        public Builder setExtraHeaders(Map<String, String> extraHeaders) {
            this.extraHeaders = extraHeaders;
            return this;
        }
    }

    /**
     * The maps are kept by reference; a field stays null when the builder had none, and
     * openConnection checks for that before iterating.
     */
    private HttpRequest (Builder builder) {
        method = builder.method;
        url = builder.url;
        if (builder.headers != null) {
            headers = builder.headers;
        }
        if (builder.extraHeaders != null) {
            extraHeaders = builder.extraHeaders;
        }
        body = builder.body;
    }

    private HttpResponse createResponse(int code, byte[] data) {
        return new HttpResponse(code, data);
    }

    /**
     * Each resource is closed on its own, so a failed close is logged and does not stop the rest.
     * Null arguments are skipped, which lets the error path close only its error stream.
     */
    private void closeResources(HttpURLConnection con, InputStream inputStream, OutputStreamWriter outputStreamWriter) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.log("Failed to close InputStream.", e);
            }
        }
        if (outputStreamWriter != null) {
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
                Logger.log("Failed to close OutputStreamWriter.", e);
            }
        }
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Returns null for a null stream, as when getErrorStream has no body. It also returns null
     * when the thread is found interrupted after a read, discarding what was already buffered.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            } else {
                responseOutputStream.write(buffer, 0, length);
            }
        }
        responseOutputStream.flush();
        return responseOutputStream.toByteArray();
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.name());
        // extraHeaders are applied before headers, and setRequestProperty replaces an earlier
        // value for the same key, so on a clash the value from headers wins.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // When getInstance returns null, the HTTPS connection keeps its default socket factory and
        // the failure is only logged.
        if (conn instanceof HttpsURLConnection) {
            CustomSSLSocketFactory factory = CustomSSLSocketFactory.getInstance();
            if (factory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            } else {
                Diagnostics.log("Failed to set own SSLSocketFactory");
            }
        }
        return conn;
    }

    /**
     * Returns false when no context is available. On API 23 and later the active network must
     * report both the INTERNET and VALIDATED capabilities, so a network the system has not
     * verified counts as offline. Older versions only need the active NetworkInfo to be connected.
     */
    private boolean isNetworkAvailable() {

        // context を取得する
        Context c = ContextProvider.getContext();
        if (c == null) {
            Logger.log("Request: failed to get context");
            return false;
        }

        boolean isConnected = false;

        // ConnectivityManager 取得
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        // OS が Marshmallow 以上かそれ以外かで処理わける
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

            // 有線、無線の通信ネットワークに Internet アクセスが有効化されているか
            if (
                networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                isConnected = true;
            }

        } else {

            // アクティブなネットワーク情報を取得
            NetworkInfo info = cm.getActiveNetworkInfo();

            // ネットワークの接続状態を取得
            if (info != null && info.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;

    }

    /**
     * Returns null without opening a connection when connectivity is missing or the thread is
     * already interrupted, as when ResponsiveRequest has interrupted its worker.
     */
    public HttpResponse execute() throws IOException {

        if (!isNetworkAvailable()) {
            Logger.log("Request: no internet connection.");
            return null;
        }

        if (Thread.currentThread().isInterrupted()) {
            Logger.log("Request: requesting thread is interrupted.");
            return null;
        }

        HttpURLConnection conn = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStream inputStream = null;
        try {
            conn = openConnection();
            // A body on GET is dropped. setDoOutput must come before getOutputStream, and the
            // writer uses the platform default charset.
            if (body != null && method != HttpMethod.GET) {
                conn.setDoOutput(true);
                outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
                outputStreamWriter.write(body);
                outputStreamWriter.flush();
            }
            // For a 4xx or 5xx status getInputStream throws an IOException, which moves control to
            // the error-stream branch below.
            inputStream = conn.getInputStream();
            return createResponse(conn.getResponseCode(), readStream(inputStream));
        } catch (UnknownHostException e) {
            Logger.log("Request: failed to request due to lost network connection.", e);
        } catch (SocketException e) {
            Logger.log("Request: failed to request due to lost network connection.", e);
        } catch (IOException | IllegalStateException e) {
            // The status is read again and the error body is wrapped, so a 404 yields an
            // HttpResponse with code 404 and the server's error body, or null data when there is
            // none.
            if (conn != null) {
                // エラー時はエラーストリームからレスポンスを読む
                InputStream errorStream = null;
                try {
                    int responseCode = conn.getResponseCode();
                    errorStream = conn.getErrorStream();
                    byte[] data = readStream(errorStream);
                    return new HttpResponse(responseCode, data);
                } catch (UnknownHostException | SocketException ee) {
                    Logger.log("Request: failed to request due to lost network connection.", ee);
                } catch (IOException ee) {
                    Logger.log("Request: failed to get response code", ee);
                    throw ee;
                } finally {
                    closeResources(null, errorStream, null);
                }
            } else {
                // A null connection means openConnection itself failed, for example on a malformed
                // URL, so the original exception is rethrown.
                Logger.log("Request: failed to get connection", e);
                throw e;
            }
        } finally {
            closeResources(conn, inputStream, outputStreamWriter);
        }
        // Reached only after one of the logged lost-network exceptions.
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.US, "HTTP Method: '%s', URL: '%s'", method.name(), url);
    }
}
