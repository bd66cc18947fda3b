/*
 * Immutable pair of an HTTP status code and raw body bytes; the array is stored as given and
 * returned as is, with no copying.
 */
package io.repro.android.network.response;

/**
 * The status code and body bytes of one executed HttpRequest. The body is null when no stream
 * could be read.
 */
public class HttpResponse {
    private final int code;
    private final byte[] data;

    public HttpResponse(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
