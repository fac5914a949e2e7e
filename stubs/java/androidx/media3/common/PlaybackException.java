/*
 * Stand-in for media3's PlaybackException (androidx.media3:media3-common, not served here): a
 * playback failure with media3's numeric error code and its name.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;
    public static final int ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED = 3004;
    public static final int ERROR_CODE_DECODER_INIT_FAILED = 4001;
    public static final int ERROR_CODE_DECODER_QUERY_FAILED = 4002;
    public static final int ERROR_CODE_DECODING_FAILED = 4003;
    public static final int ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004;
    public static final int ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED: return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case ERROR_CODE_DECODER_INIT_FAILED: return "ERROR_CODE_DECODER_INIT_FAILED";
            case ERROR_CODE_DECODER_QUERY_FAILED: return "ERROR_CODE_DECODER_QUERY_FAILED";
            case ERROR_CODE_DECODING_FAILED: return "ERROR_CODE_DECODING_FAILED";
            case ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case ERROR_CODE_DECODING_FORMAT_UNSUPPORTED: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            // Only the nine listed codes get a name here. Media3 names every code it defines and
            // gives "custom error code" to codes at or above its custom base, where this stub
            // returns "invalid error code".
            default: return "invalid error code";
        }
    }
}
