/*
 * Formats durations, dates and times for display, turns the current network into a short label,
 * and looks up string resources by name. Every method is static and stands alone. Date formats are
 * built fresh on each call, and the network label is read from the system connectivity service at
 * the moment of the call, so calls share no state.
 */
package app.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.obronex.cumulus.app.CumulusApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FormatUtils {
    /**
     * Seconds to H:MM:SS, hours unbounded: 3725 gives "1:02:05", 90000 gives "25:00:00". Locale.US
     * keeps ASCII digits.
     */
    public static String formatDuration(int duration) {
        // Each part comes from integer division and remainder. For example, 59 gives 0 hours, 0
        // minutes and 59 seconds, which prints as "0:00:59".
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }

    private static SimpleDateFormat createDateFormat() {
        // A new instance per call, since SimpleDateFormat is not thread-safe; the pattern is the
        // default locale's best fit for day, month name and year.
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd LLL yyyy"));
    }

    /**
     * Goes through getDateFormat, so the day, month name and year come in the order the default
     * locale prefers.
     */
    public static String formatDate(Date date, Context context) {
        return getDateFormat(context).format(date);
    }

    /**
     * Returns "WIFI" or "2G"/"3G" for an active Wi-Fi or mobile connection. It returns "?" when
     * there is no active network or the network is of another type. The method is synchronized on
     * the class, so calls run one at a time.
     */
    public static synchronized String getNetworkType() {
        // Gets the network type the app is connected to.
        String networkType = "?";
        ConnectivityManager cm = (ConnectivityManager)CumulusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is read only for mobile connections, where it holds a
                // TelephonyManager network type.
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    // Every mobile subtype not listed above, including newer ones, is reported as
                    // "3G".
                    default:
                        networkType = "3G";
                }
            }
        }
        return networkType;
    }

    /**
     * The name is looked up among the app package's own string resources; for a non-null name the
     * result is never null.
     */
    public static String getStringByName(Context context, String name)
    {
        int stringId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name; the name itself is then
        // returned.
        if (stringId != 0) {
            return context.getString(stringId);
        } else {
            return name;
        }
    }

    /**
     * The context is not used; the format always comes from the default locale.
     */
    public static java.text.DateFormat getDateFormat(Context context) {
        return createDateFormat();
    }

    public static java.text.DateFormat getTimeFormat(Context context) {
        // Follows the device's 12/24-hour setting.
        return android.text.format.DateFormat.getTimeFormat(context);
    }
}
