/*
 * Presents an OkHttp response body as an InputStream by passing each call through to the stream of
 * the body's source.
 */
package app.bridge;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public final class ResponseBodyStream extends InputStream {
    public final ResponseBody response;
    public final InputStream stream;

    public ResponseBodyStream(ResponseBody response) {
        this.response = response;
        // The stream is taken once, at construction. The array read overloads are not overridden,
        // so InputStream's defaults serve them by calling read() repeatedly.
        this.stream = response.source().inputStream();
    }

    @Override
    public final int available() throws IOException {
        return stream.available();
    }

    @Override
    public final void close() throws IOException {
        // Both are closed, the stream first, so closing this wrapper also closes the response
        // body.
        stream.close();
        response.close();
    }

    @Override
    public final void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public final int read() throws IOException {
        return stream.read();
    }

    @Override
    public final void reset() throws IOException {
        stream.reset();
    }

    @Override
    public final long skip(long n) throws IOException {
        return stream.skip(n);
    }
}
