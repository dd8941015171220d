/*
 * Covers the connection troubleshooting screens. The main menu's connection item starts
 * TroubleShootActivity with a failure cause in its extras. Its network button opens
 * TroubleShootTextActivity, and both screens derive their header and text from that cause. The
 * first test follows this path and finishes both screens with their done buttons. The second puts
 * causes straight into intents with putCause and checks that causes neither screen handles fall
 * back to the general title and detail.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.comm.ConnectionManager;
import app.comm.ConnectionManager.ConnectionListener.Status;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TroubleShootActivityTest {

    /**
     * Reads the current text of a view; this throws if the id is absent from the layout or is not
     * a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectionItemOpensTroubleshooting() throws Exception {
        // The network check runs every 5 s; both screens choose their texts from it.
        MainActivity main = DemoApp.start(() -> MainMenuController.connectionItem.enabled
                && ConnectionManager.getInstance().hasNetwork());
        Intent started = DemoApp.clickMenuItem(main, MainMenuController.connectionItem);
        assertEquals(TroubleShootActivity.class.getName(), started.getComponent().getClassName());
        // The cause travels as the ConnectionFailedCause extra; which value it holds is left to
        // the screen.
        assertTrue(started.hasExtra("ConnectionFailedCause"));

        TroubleShootActivity trouble = Robolectric.buildActivity(TroubleShootActivity.class, started)
                .setup().get();
        assertTrue(text(trouble, R.id.header_text).length() > 0);
        // The container holds exactly one explanation view for the cause.
        assertEquals(1, ((ViewGroup) trouble.findViewById(R.id.container)).getChildCount());

        trouble.findViewById(R.id.button_show_network).performClick();
        Intent details = Shadows.shadowOf(trouble).getNextStartedActivity();
        assertEquals(TroubleShootTextActivity.class.getName(), details.getComponent().getClassName());
        TroubleShootTextActivity text = Robolectric.buildActivity(TroubleShootTextActivity.class, details)
                .setup().get();
        // The text screen is built from the intent the button started, so it sees the same cause
        // and must show the same header.
        assertEquals(text(trouble, R.id.header_text), text(text, R.id.header_text));
        assertTrue(text(text, R.id.cause_text).length() > 0);

        text.findViewById(R.id.button_done).performClick();
        trouble.findViewById(R.id.button_done).performClick();
        // Each done button finishes only its own screen, so both are checked after both clicks.
        assertTrue(text.isFinishing());
        assertTrue(trouble.isFinishing());
    }

    /**
     * With a network present, NO_NETWORK (older than the last network check) and NO_PEER are not
     * handled by either screen: both show the general text instead of crashing.
     */
    @Test
    public void unhandledCausesShowTheGeneralText() throws Exception {
        ConnectionManager.getInstance().connectToPeerId("DEMO_PEER_ID");
        // Building the main activity starts the network check that hasNetwork waits on.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ConnectionManager.getInstance().hasNetwork());

        // These are the general title and detail the fallback must show.
        String title = RuntimeEnvironment.getApplication().getString(R.string.trouble_wiz_title_none);
        String detail = RuntimeEnvironment.getApplication().getString(R.string.trouble_wiz_detail_none);
        Intent withCause = new Intent(RuntimeEnvironment.getApplication(), TroubleShootActivity.class);
        TroubleShootActivity.putCause(withCause, Status.NO_NETWORK);
        Intent noPeer = new Intent(RuntimeEnvironment.getApplication(), TroubleShootActivity.class);
        TroubleShootActivity.putCause(noPeer, Status.NO_PEER);
        for (Intent intent : new Intent[] {withCause, noPeer}) {
            TroubleShootActivity trouble = Robolectric.buildActivity(TroubleShootActivity.class, intent)
                    .setup().get();
            assertEquals(title, text(trouble, R.id.header_text));
            ViewGroup container = trouble.findViewById(R.id.container);
            assertEquals(detail, ((TextView) container.getChildAt(0)).getText().toString());

            TroubleShootTextActivity text = Robolectric.buildActivity(TroubleShootTextActivity.class,
                    new Intent(intent).setClass(trouble, TroubleShootTextActivity.class)).setup().get();
            assertEquals(title, text(text, R.id.header_text));
            assertEquals(detail, text(text, R.id.cause_text));
        }
    }
}
