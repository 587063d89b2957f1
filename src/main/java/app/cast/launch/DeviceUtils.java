package app.cast.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class DeviceUtils {

    /** A key for prefs made from a TV's name: lower case, with only letters and digits kept. */
    public static String toKey(String name) {
        return name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
    }

    /** This phone's Android ID, or "unknown" when it has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "unknown" : id;
    }

    public static void showDialog(Activity activity, String title, String message, String yesText,
                                  DialogInterface.OnClickListener yesListener, String noText,
                                  DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(yesText, yesListener).setNegativeButton(noText, noListener).show();
    }
}
