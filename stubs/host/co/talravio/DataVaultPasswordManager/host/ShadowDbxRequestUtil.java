/*
 * Robolectric shadow of the Dropbox SDK's DbxRequestUtil.buildUri, part of the stand-in for the
 * Dropbox service, which cannot be reached here. It sends every request of the real SDK to the
 * running DropboxServer as http://127.0.0.1:PORT/ + path (for example "2/files/upload"). With no
 * server running it throws IllegalStateException instead of reaching the real Dropbox.
 * Registered in robolectric.properties (shadows=).
 */
package co.talravio.DataVaultPasswordManager.host;

import com.dropbox.core.DbxRequestUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Routes every Dropbox SDK request to the local server; unlike the SDK, which builds an encoded
 * https URL on host, this ignores host and appends path unencoded.
 */
@Implements(value = DbxRequestUtil.class, isInAndroidSdk = false)
public class ShadowDbxRequestUtil {

    /** "http://127.0.0.1:PORT/", set by DropboxServer.start and cleared by its stop. */
    static volatile String baseUrl;

    @Implementation
    public static String buildUri(String host, String path) {
        String base = baseUrl;
        if (base == null) {
            throw new IllegalStateException("No stand-in Dropbox server is running (DropboxServer.start), refusing to call " + host);
        }
        return base + path;
    }
}
