/*
 * Static helpers shared across screens. They provide label and icon lookup tables, builders for
 * file paths under java.io.tmpdir, clearing of saved login preferences, reading and writing text
 * in views by id, phone number checking and an app restart. None of the methods keep state between
 * calls. The lookup methods guard only against indexes past the end of their tables.
 */
package net.zenvevan.iCare.api;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import net.zenvevan.iCare.R;
import net.zenvevan.iCare.SplashActivity;

public class Utils {

    /**
     * Index 0 holds an empty string. getDoctorTitle returns "" for any level at or above the array
     * length.
     */
    public static final String[] doctorTitles = new String[]{"", "主治", "副主任", "正主任"};
    /**
     * Entries 0 and 1 are empty. getCardLevelName clamps large levels to the last entry, so level
     * 9 gives index 5.
     */
    public static final String[] cardLevels = new String[]{"", "", "银卡", "金卡", "钻石卡", "VIP卡"};
    public static final int[] headIcons = new int[]{
            R.mipmap.head0, R.mipmap.head1, R.mipmap.head2, R.mipmap.head3,
            R.mipmap.head4, R.mipmap.head5, R.mipmap.head6, R.mipmap.head7
    };
    public static final int[] premiumHeadIcons = new int[]{
            R.mipmap.head100, R.mipmap.head101, R.mipmap.head102, R.mipmap.head103
    };
    /**
     * Looked up by getHeadIcon, where ids from 0 to 10 select an entry.
     */
    public static final int[] specialHeadIcons = new int[]{
            R.mipmap.head200, R.mipmap.head201, R.mipmap.head202, R.mipmap.head203,
            R.mipmap.head204, R.mipmap.head205, R.mipmap.head206, R.mipmap.head207,
            R.mipmap.head208, R.mipmap.head209, R.mipmap.head210
    };

    /**
     * Compresses to PNG at quality 100 into memory. The bytes are read before the stream is
     * closed. When recycle is true, the bitmap is released and must not be drawn again.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] byteArray = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Paths are built from the temp directory plus the id. For example, msgId 42 gives a name
     * ending in "42.3gp".
     */
    public static String getAudioFilePath(int msgId) {
        return getTempDir() + "/zenvevan" + msgId + ".3gp";
    }

    public static String getPhotoPath(int msgId) {
        return getTempDir() + "/ignPhoto" + msgId;
    }

    public static String getThumbPath(int msgId) {
        return getTempDir() + "/ignThumb" + msgId + ".png";
    }

    /**
     * Always removes "password". "user_name" is removed only when keepUserName is false. commit()
     * writes synchronously.
     */
    public static void clearLoginPrefs(Context context, boolean keepUserName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if (!keepUserName) {
            editor.remove("user_name");
        }
        editor.remove("password");
        editor.commit();
    }

    public static String getDoctorTitle(int level) {
        if (level >= doctorTitles.length) {
            return "";
        }
        return doctorTitles[level];
    }

    public static String getMessageFilePath(int memberId) {
        return getTempDir() + "/zenvevanMsg" + memberId + ".json";
    }

    public static String getCardLevelName(int cardLevel) {
        if (cardLevel >= cardLevels.length) {
            cardLevel = cardLevels.length - 1;
        }
        return cardLevels[cardLevel];
    }

    public static String getGenderText(boolean gender) {
        return (gender ? "男" : "女");
    }

    /**
     * Integer.valueOf throws NumberFormatException for empty or non-numeric text.
     */
    public static int getIntFromEditText(Activity activity, int id) {
        return Integer.valueOf(getTextFromEditText(activity, id));
    }

    public static String getTextFromEditText(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    public static String getTempDir() {
        // Falls back to "." when the property is not set.
        return System.getProperty("java.io.tmpdir", ".");
    }

    public static int getHeadIcon(int iconId) {
        // Ids past the end return 0 rather than a resource id.
        return iconId >= specialHeadIcons.length ? 0 : specialHeadIcons[iconId];
    }

    public static void loadImage(ImageView imageView, String url) {
        Picasso.get().load(url).into(imageView);
    }

    /**
     * The length must be exactly 11, the text must parse as a long, and the value must lie in the
     * 11-digit range. So "01234567890" (value below 10000000000) and "+1234567890" (value
     * 1234567890) are both rejected.
     */
    public static boolean isValidPhone(String phone) {
        if (phone.length() != 11) {
            return false;
        }
        try {
            long number = Long.valueOf(phone);
            if (number < 10000000000l || number > 99999999999l) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void restartApp(Activity activity) {
        Log.d("Restart", "from " + activity.getLocalClassName());
        Context context = activity.getApplicationContext();
        // FLAG_CANCEL_CURRENT replaces any pending intent already registered with the same request
        // code, so repeated restarts schedule just one launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The RTC alarm fires 100 ms after this call and launches SplashActivity. The current
        // activity finishes right away.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        activity.finish();
    }

    /**
     * Casts the view found by id. A view of another type throws ClassCastException.
     */
    public static void setEditText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void setTextView(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
