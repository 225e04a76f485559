/*
 * Static helpers that start other apps, open turn-by-turn navigation to coordinates, fetch and
 * install app updates, show toasts and dialogs, and read device and package details. openNavigator
 * reads the chosen navigator from the App preferences, builds an intent aimed at that app's
 * package, and opens the app's market page if no activity handles the intent; launchApp does the
 * same market fallback for any package. downloadUpdate queues a DownloadManager request, then
 * reports it through makeToast, which posts to the main thread with runOnUiThread so it can be
 * called from any thread.
 */
package com.cynorio.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cynorio.App;
import com.cynorio.R;

import java.util.Locale;
import java.util.Random;

public class Utils {

    private static final String TAG = "Utils";

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The preference value is compared with the yandex, osm and waze string resources. Any other
     * value goes to the Google Maps branch, including one that matches none of them. The
     * preference must be non-null because equals is called on it.
     */
    public static void openNavigator(Context context, double lat, double lng) {
        final App app = (App) context.getApplicationContext();
        final String navigator = app.getPreferences().getNavigator();

        Intent intent;
        if (navigator.equals(context.getString(R.string.yandex))) {
            intent = new Intent();
            intent.setAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");

            intent.putExtra("lat_to", lat);
            intent.putExtra("lon_to", lng);
        } else if (navigator.equals(context.getString(R.string.osm))) {
            final String format = "http://maps.google.com/maps?q=%f,%f";

            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // Locale.ENGLISH keeps a dot as the decimal separator. With a comma locale, 55.75
            // would print as "55,750000" and run into the comma between the two values. %f always
            // gives six decimals, so 55.75 becomes "55.750000".
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, format, lat, lng)));
            intent.setPackage("net.osmand");
        } else if (navigator.equals(context.getString(R.string.waze))) {
            final String format = "geo: %f, %f";
            // With lat 55.75 and lng 37.62, this builds "geo: 55.750000, 37.620000", spaces
            // included.
            final String url = String.format(Locale.ENGLISH, format, lat, lng);

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.waze");
        } else {
            final String format = "google.navigation:q=%f,%f";

            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, format, lat, lng)));
            intent.setPackage("com.google.android.apps.maps");
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Navigator not installed: open its store page instead
            if (navigator.equals(context.getString(R.string.yandex))) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            } else if (navigator.equals(context.getString(R.string.osm))) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.osmand"));
            } else if (navigator.equals(context.getString(R.string.waze))) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
            }

            // This second launch is outside the try block. If nothing handles the market URI,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(intent);
        }
    }

    public static void launchYandexTaximeter(Context context) {
        Utils.launchApp(context, "ru.yandex.taximeter");
    }

    public static void launchApp(Context context, String packageName) {
        // This returns null when the package is not installed or has no launcher activity. In that
        // case the user is sent to the market page for the same package id.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            context.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));

            context.startActivity(intent);
        }
    }

    public static void launchGettDriver(Context context) {
        Utils.launchApp(context, "com.gettaxi.dbx.android");
    }

    public static void launchUberDriver(Context context) {
        Utils.launchApp(context, "com.ubercab.driver");
    }

    public static void launchAppSettings(Activity activity) {
        Utils.launchAppSettings(activity, activity.getPackageName());
    }

    public static void launchAppSettings(Activity activity, String packageName) {
        final Uri uri = Uri.parse("package:" + packageName);
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

        // Request code 0 is what the activity's onActivityResult receives when the user comes back
        // from the settings screen.
        activity.startActivityForResult(intent, 0);
    }

    @SuppressWarnings("deprecation")
    public static void downloadUpdate(Context context, String update) {
        // DownloadManager only exists from Gingerbread on. Older systems instead get the update
        // URL, which goes to whatever app can view it.
        if (!Utils.hasGingerbread()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            context.startActivity(intent);
        } else {
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update));

            request.setDescription(context.getPackageName());
            request.setTitle(context.getString(R.string.app_name));
            // The file goes into the app's own external Downloads folder, named after the package,
            // for example "com.cynorio.apk".
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                    String.format("%s.apk", context.getPackageName()));

            manager.enqueue(request);
            // The toast appears as soon as the request is queued, not when the download finishes.
            makeToast(context, context.getString(R.string.update_download_started));
        }
    }

    public static void makeToast(final Context context, final String text) {
        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        };

        runOnUiThread(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        // Posting to the main looper runs the runnable later on the UI thread, even when the
        // caller is already on it. Callers should not expect it to have run when this method
        // returns.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(runnable);
    }

    public static boolean isUpdateAvailable(Context context, int updateVersion) {
        // If the installed version can't be read, it counts as 0, so any positive updateVersion is
        // reported as available.
        return updateVersion > getApplicationVersion(context);
    }

    public static int getApplicationVersion(Context context) {
        try {
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();

            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return 0;
        }
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context, such as the application or a service, start the
        // installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static float dipToPixels(Resources resources, float dipValue) {
        // The conversion uses the screen density. For example, 16 dip at density 2.0 gives 32.0
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.getDisplayMetrics());
    }

    public static int getDeviceId(Context context) {
        int deviceId;

        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (androidId != null) {
                // The hash of ANDROID_ID is the same on every call for the same ID. The random
                // fallbacks below give a different value on each call.
                deviceId = androidId.hashCode();
            } else {
                deviceId = new Random().nextInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = new Random().nextInt();
        }

        return Math.abs(deviceId);
    }

    /**
     * Exceptions thrown by show are printed and swallowed, so a dialog that can't be shown in the
     * current fragment state is skipped without a crash. The tag is always "dialog".
     */
    public static void showDialog(DialogFragment dialog, FragmentManager manager) {
        try {
            dialog.show(manager, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getVisibleListViewItems(ListView listview) {
        int vizible = 0;

        // The loop counts indices from 0 up to the last visible adapter position that have an
        // attached child. getChildAt counts attached children, not adapter positions, and gives
        // null past the end. For example, if the last visible position is 4 and 3 children are
        // attached, indices 0 to 2 are counted and the result is 3.
        for (int i = 0; i <= listview.getLastVisiblePosition(); i++) {
            if (listview.getChildAt(i) != null) {
                vizible++;
            }
        }

        return vizible;
    }

    public static String getApplicationLabel(Context context, String packageName) {
        String appname;
        final PackageManager packageManager = context.getPackageManager();
        try {
            appname = packageManager.getApplicationLabel(packageManager
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException nte) {
            // A package that isn't installed gives null, not a label.
            return null;
        }

        // An empty label falls back to the package name, so callers still get readable text.
        if (TextUtils.isEmpty(appname)) {
            appname = packageName;
        }

        return appname;
    }

}
