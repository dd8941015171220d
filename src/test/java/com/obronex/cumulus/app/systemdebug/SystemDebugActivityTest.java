/*
 * Covers the system screen on the demo peer. The first test reaches it through the About item and
 * the settings list's System row, waits for the product name, rotates, then clears the log and
 * follows the send flow to a chooser. The chooser's mail intent carries one content URI, and the
 * archive behind it is read from the cache and unzipped to check both logs. The second test reads
 * HomeState's private listeners list by reflection and checks that recreating and then destroying
 * the screen leaves no SystemInfoFragment listener behind.
 */
package com.obronex.cumulus.app.systemdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import app.climate.Diagnostics;
import app.climate.HomeState;
import app.support.SystemInfoFragment;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The system screen, reached from the main menu's About item and the settings "System" row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SystemDebugActivityTest {

    @Test
    public void showsTheDemoAndMailsBothLogsAfterAClear() throws Exception {
        MainActivity main = DemoApp.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                DemoApp.clickMenuItem(main, MainMenuController.aboutItem)).setup().get();
        android.widget.ListView rows = settings.findViewById(R.id.settings_list);
        int row = -1;
        // Starts at the last row and walks upward until a title equals the System string; the loop
        // has no lower bound, so it depends on that row being present.
        for (int i = rows.getAdapter().getCount() - 1; row < 0; i--) {
            if (rows.getAdapter().getView(i, null, rows).<TextView>findViewById(R.id.row_title).getText()
                    .toString().equals(settings.getString(R.string.settings_system))) {
                row = i;
            }
        }
        rows.performItemClick(null, row, row);
        Intent intent = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(SystemDebugActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SystemDebugActivity> controller = Robolectric.buildActivity(SystemDebugActivity.class, intent).setup();
        SystemDebugActivity screen = controller.get();

        waitFor(() -> "Demo".equals(screen.<TextView>findViewById(R.id.product_name).getText().toString()));
        // A rotation keeps the shown screen.
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals("Demo", controller.get().<TextView>findViewById(R.id.product_name).getText().toString());
        assertEquals(HomeState.getInstance().getSystemInfo().getVersion(),
                screen.<TextView>findViewById(R.id.sysinfo_version).getText().toString());

        // The line logged before the clear must be missing from systemlog.txt and the one logged
        // after must be present, which shows the clear emptied the system log.
        Diagnostics.logMessage("before the clear");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.system_debug_clear_log));
        Diagnostics.logMessage("after the clear");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.system_debug_send_log));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sending asks for confirmation first, and only the positive button leads on to the
        // chooser.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Cumulus logs Android 1.3.9 (11549)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both logs travel in a single content URI, which points at one zip archive.
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        // The log provider serves the archive (its fd cannot be opened under Java 17, so the
        // file it names is read from the app's cache).
        String name;
        long size;
        // The provider's cursor gives the file name in column 0 and its size in column 1.
        try (Cursor c = screen.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            name = c.getString(0);
            size = c.getLong(1);
        }
        // The external cache is tried first, then the internal one, and the file's length must
        // match the size the cursor reported.
        File file = new File(screen.getExternalCacheDir(), name);
        if (!file.isFile()) {
            file = new File(screen.getCacheDir(), name);
        }
        assertEquals(size, file.length());
        Map<String, String> logs = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            // Each entry is read whole and decoded as UTF-8 into a map keyed by entry name, so two
            // entries give two keys.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                logs.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, logs.size());
        assertTrue(logs.containsKey("jsoncommlog.txt"));
        assertTrue(logs.get("systemlog.txt").contains("after the clear"));
        assertFalse(logs.get("systemlog.txt").contains("before the clear"));
    }

    /** Brought back from saved state (as after the process was ended), the screen shows the demo again; left, it leaves no listener. */
    @Test
    public void comesBackFromSavedStateAndLeavesNoListenerWhenClosed() throws Exception {
        DemoApp.start();
        // listeners is private, so it is read by reflection; the same list object is filtered
        // again after destroy.
        Field field = HomeState.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(HomeState.getInstance());
        // Counts listeners whose class is nested in SystemInfoFragment; the count after destroy
        // must equal this one, so the screen removes what it added.
        long before = listeners.stream().filter(l -> l.getClass().getEnclosingClass() == SystemInfoFragment.class).count();
        ActivityController<SystemDebugActivity> controller = Robolectric.buildActivity(SystemDebugActivity.class).setup();
        // recreate saves instance state and builds a new activity from it, as after the process
        // was ended.
        controller.recreate();
        waitFor(() -> "Demo".equals(controller.get().<TextView>findViewById(R.id.product_name).getText().toString()));
        controller.pause().stop().destroy();
        assertEquals(before, listeners.stream().filter(l -> l.getClass().getEnclosingClass() == SystemInfoFragment.class).count());
    }
}
