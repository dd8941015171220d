/*
 * Packs the two diagnostic histories into a zip archive in a cache directory and offers it through
 * an email chooser. sendLogEmail reads the app's version for the subject line, writes one text
 * entry per history using the LogFragment and PacketLogFragment formatters, closes the archive,
 * and then attaches it as a content Uri from LogFileProvider. getLogDir picks the directory, and
 * the provider serves archives from that same place. A write failure is logged and shown as a
 * toast rather than thrown to the caller.
 */
package app.support;

import app.climate.Diagnostics;
import app.home.HomeScreenController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obronex.cumulus.app.CumulusApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LogEmailSender is an utility to display a dialog for sending the logs as zip file
 * via email.
 *
 */
public abstract class LogEmailSender {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Uses the external cache only while external storage is mounted, otherwise the app's internal
     * cache. {@link LogFileProvider} serves the archives from here.
     */
    static File getLogDir() {
        return isExternalStorageMounted() ? CumulusApplication.getAppContext().getExternalCacheDir() : CumulusApplication.getAppContext().getCacheDir();
    }

    public static void sendLogEmail(Activity context) {
        String version = "";
        int buildNumber = 0;
        try {
            // If the package lookup fails, the defaults stay, so the subject ends in " (0)";
            // otherwise versionName "2.1" and versionCode 40 give "2.1 (40)".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            buildNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(HomeScreenController.TAG, "", e);
        }
        String fullVersion = version + " (" + buildNumber + ")";
        String subject = "Cumulus logs Android " + fullVersion;

        File dir = getLogDir();
        try {
            // createTempFile picks a unique "log…zip" name, so each send writes a new archive
            // instead of overwriting an earlier one.
            File outFile = File.createTempFile("log", ".zip", dir);
            FileOutputStream fos = new FileOutputStream(outFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));

            // Each putNextEntry call closes the previous entry, so the two entries are written one
            // after the other into the same stream.
            zipOutputStream.putNextEntry(new ZipEntry("systemlog.txt"));
            zipOutputStream.write(LogFragment.formatEntries(Diagnostics.getLogHistory()).getBytes("UTF-8"));

            zipOutputStream.putNextEntry(new ZipEntry("jsoncommlog.txt"));
            zipOutputStream.write(PacketLogFragment.formatEntries(Diagnostics.getEventHistory()).getBytes("UTF-8"));

            // Closing writes the zip's central directory and flushes the buffered stream; sharing
            // the file before this would attach a truncated archive.
            zipOutputStream.close();
            ArrayList<Uri> uris = new ArrayList<>();
            // A content:// Uri of the app's own provider: file:// Uris may not leave the app on
            // API 24 and later.
            Uri uri = LogFileProvider.getUri(outFile);
            uris.add(uri);
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                    "heating@vendor.example"});
            // Let the receiving app read the attached file
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // The chooser lets the user pick which app sends the message.
            context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (IOException e) {
            // This catches failures from creating the temp file and from writing the archive.
            Log.e(HomeScreenController.TAG, "unable to write the log archive", e);
            Toast.makeText(context, "Unable to write the log archive", Toast.LENGTH_SHORT).show();
        }
    }
}
