/*
 * Asks the licence server whether this phone's code has an active plan and keeps the answer. The
 * server's address is the license_server setting; it is asked GET <address>?code=<code> and
 * answers a JSON object {"active": true, "expiresAt": millis, "plan": name} or {"active": false}.
 * Only a stored active licence whose expiry is still ahead lets the app past the activation
 * screen; a not-active answer removes the stored licence, and a failed check leaves it as it was.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.og.callrecording.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseChecker {
    private LicenseChecker() {
    }

    /** Asks the server, stores what it says, and returns it. Blocks, so not for the UI thread. */
    public static LicenseStatus checkLicense(Context context) {
        LicenseStatus status = askServer(context);
        if (status instanceof ActiveState) {
            ActiveState active = (ActiveState) status;
            stored(context).edit().putLong("expires_at", active.expiresAt).putString("plan", active.plan).apply();
        } else if (status == LicenseStatus.INACTIVE) {
            stored(context).edit().clear().apply();
        }
        return status;
    }

    public static boolean isLicenseActive(Context context) {
        return stored(context).getLong("expires_at", 0L) > System.currentTimeMillis();
    }

    private static SharedPreferences stored(Context context) {
        return context.getApplicationContext().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** The code the activation screen shows and the server is asked about. */
    public static String phoneCode(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String upper = (id != null ? id : "").toUpperCase(Locale.ROOT);
        return String.join("-", kotlin.text.StringsKt.chunked(upper, 4));
    }

    private static LicenseStatus askServer(Context context) {
        HttpURLConnection connection;
        try {
            URL url = new URL(context.getString(R.string.license_server) + "?code="
                    + URLEncoder.encode(phoneCode(context), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Connects and reads the status line: failing here means the server can't be reached.
            connection.getResponseCode();
        } catch (IOException unreachable) {
            return new ErrorState(true);
        }
        // An error status makes getInputStream throw, which counts as a bad answer.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (!answer.getBoolean("active")) return LicenseStatus.INACTIVE;
            return new ActiveState(answer.getLong("expiresAt"), answer.getString("plan"));
        } catch (IOException | JSONException badAnswer) {
            return new ErrorState(false);
        } finally {
            connection.disconnect();
        }
    }
}
