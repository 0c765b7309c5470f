/*
 * Builds and caches one Dropbox API v2 client for the app, looking for its OAuth 2 token in three
 * places in turn: the "dropbox" preferences, the result of a finished authentication flow, and an
 * upgrade of an OAuth 1 key and secret kept in the "prefs" preferences. A token found outside the
 * preferences is saved there, so later calls read it directly. startAuth launches the flow and
 * getClient is called after it returns. stopAuth forgets the saved token and the cached client, so
 * the next getClient starts over. isLogged checks only the saved token, while isAuthed checks only
 * the flow's result.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    public static final String ACCOUNT_PREFS_NAME = "prefs";
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Shared by all callers once built; it stays null while no token can be found, so each
     * getClient call repeats the search until one is.
     */
    private static DbxClientV2 sDbxClient;

    public static DbxClientV2 getClient(Activity activity) {
        if (sDbxClient == null) {
            SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("access-token", null);

            if (accessToken == null) {
                // Getting authorization token from app
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    // A token from the app flow is written here, and so is one upgraded from
                    // OAuth 1, whose keys the upgrade wipes.
                    prefs.edit().putString("access-token", accessToken).apply();
                } else {
                    // Trying to get token from earlier version
                    accessToken = convertFromV1Token(activity);
                    if (accessToken != null)
                        prefs.edit().putString("access-token", accessToken).apply();
                }
            }
            // With no token from any source the method returns null without caching anything.
            if (accessToken != null) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("DataVault/6.3")
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build();
                sDbxClient = new DbxClientV2(config, accessToken);
            }
        }
        return sDbxClient;
    }

    /**
     * Returns the OAuth 2 token, or null when no complete key pair is stored or a server call
     * fails. The "prefs" file is cleared only after both the upgrade and the disable succeed; any
     * DbxException skips clearKeys, leaving the keys for a later attempt.
     */
    public static String convertFromV1Token(Activity activity) {
        // The key and secret come from a previous OAuth 1 authorization stored in the preferences.
        DbxAppInfo appInfo = new DbxAppInfo(APP_KEY, APP_SECRET);
        String[] keys = getKeys(activity);
        if (keys != null) {
            try {
                DbxOAuth1AccessToken oldToken = new DbxOAuth1AccessToken(keys[0], keys[1]);
                DbxRequestConfig config = new DbxRequestConfig("DataVault/6.3");

                // Creates the upgrader
                DbxOAuth1Upgrader upgrader = new DbxOAuth1Upgrader(config, appInfo);

                // Uses the upgrader to create an upgraded OAuth 2 access token
                String upgraded = upgrader.createOAuth2AccessToken(oldToken);
                // Disables the old OAuth 1 token
                upgrader.disableOAuth1AccessToken(oldToken);
                clearKeys(activity);

                return upgraded;
            } catch (DbxException e) {
                System.err.println("Error getting OAuth 2 access token: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * True once getClient has saved a token, whether or not a client is cached yet.
     */
    public static boolean isLogged(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);

        return (accessToken != null);
    }

    /**
     * Reflects only the flow that just finished, not a token already saved in the preferences.
     */
    public static boolean isAuthed() {
        String accessToken = Auth.getOAuth2Token();

        return (accessToken != null);
    }

    /**
     * Writing null removes the saved token. Clearing the cached client and the finished flow's
     * result makes the next getClient rebuild from scratch.
     */
    public static void stopAuth(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        prefs.edit().putString("access-token", null).apply();
        sDbxClient = null;
        AuthActivity.result = null;
    }

    public static void startAuth(Activity activity) {
        Auth.startOAuth2Authentication(activity, APP_KEY);
    }

    /**
     * Returns both values or null; a stored key without its secret, or a secret without its key,
     * counts as no key pair.
     */
    private static String[] getKeys(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);

        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);

        if (key != null && secret != null) {
            return new String[]{key, secret};
        } else {
            return null;
        }
    }

    /**
     * Removes every entry in the "prefs" file, not only the two key names. It commits
     * synchronously, so the keys are gone before the upgraded token is returned.
     */
    private static void clearKeys(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }
}
