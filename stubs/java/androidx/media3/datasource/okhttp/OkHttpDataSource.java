/*
 * Stand-in for media3's OkHttpDataSource (androidx.media3:media3-datasource-okhttp, not served
 * here). Its Factory reads the first bytes of a URI through the okhttp3.Call.Factory it is given,
 * sending its user agent. An HTTP error status becomes ERROR_CODE_IO_BAD_HTTP_STATUS and any I/O
 * failure ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, as media3 reports them.
 */
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource {
    private OkHttpDataSource() {}

    public static final class Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** Blocks; call it off the main thread. Returns fewer bytes when the body is shorter. */
        public byte[] read(Uri uri, int max) throws PlaybackException {
            Request.Builder request = new Request.Builder().url(uri.toString());
            if (userAgent != null) request.header("User-Agent", userAgent);
            try (Response response = callFactory.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new PlaybackException("Response code: " + response.code(), null,
                            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                }
                byte[] head = new byte[max];
                int read = 0;
                InputStream body = response.body().byteStream();
                for (int n; read < max && (n = body.read(head, read, max - read)) > 0; ) read += n;
                return Arrays.copyOf(head, read);
            } catch (IOException | IllegalArgumentException e) {
                throw new PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
        }
    }
}
