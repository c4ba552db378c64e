package com.mivorio.dev842139.app1070169;

/**
 * Why a metadata lookup failed. code is one of the constants below; uri is the source that was
 * asked.
 */
public class MetadataLoadError extends Exception {

    /** The server answered, but not with a status page. */
    public static final int BAD_RESPONSE = -1;
    /** The source could not be reached or read. */
    public static final int NOT_READABLE = -2;
    /** The status page's line is not the expected comma-separated fields. */
    public static final int MALFORMED = -3;

    public final int code;
    public final String uri;

    public MetadataLoadError(int code, String uri, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.uri = uri;
    }
}
