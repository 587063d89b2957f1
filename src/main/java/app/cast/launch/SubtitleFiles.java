package app.cast.launch;

import android.content.Context;

import java.io.File;

/**
 * The folder where subtitles for the cast are cached, as subtitle.raw, .srt and .vtt.
 */
public class SubtitleFiles {

    /** The folder's path, or "error" when the app's external files folder can't be had. */
    public static String getDirectory(Context context) {
        File directory = context.getExternalFilesDir("subtitles");
        return directory == null ? "error" : directory.getAbsolutePath();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
