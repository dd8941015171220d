/*
 * Robolectric tests of the controller link. A request registered with CommHandler must receive the
 * parsed response whose id matches. A ConnectionManager that is mid-connect must move to deep
 * sleep when asked.
 */
package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.comm.req.GetSystemInfoRequest;
import com.obronex.cumulus.comm.req.GetSystemInfoResponse;
import com.obronex.cumulus.comm.req.GetSystemStatusRequest;
import com.obronex.cumulus.comm.req.GetSystemStatusResponse;

import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link to the controller: its replies reach their requests, and the background parks it. */
@RunWith(RobolectricTestRunner.class)
public class ControllerLinkTest {

    static {
        // The phone is not on UTC (set before the app reads a timestamp).
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    /** Sends the request as CommThread does and answers it as the controller's packet does; returns what its caller got. */
    private static Object answer(ControllerRequest request, String data) throws Exception {
        // Starts as a marker string so that a callback which never runs can be told apart from one
        // that receives null; the array lets the lambda write to it.
        Object[] got = {"no answer"};
        request.setCallback((req, res) -> got[0] = res);
        int id = CommHandler.instance.addPending(request);
        // addPending gives the id that the reply must carry. The result is read right after
        // onResponse returns, so the callback is expected to run inside that call.
        CommHandler.instance.onResponse(new JSONObject("{\"id\":" + id + ",\"data\":" + data + "}"), SystemClock.elapsedRealtime());
        return got[0];
    }

    private static String content(String json) {
        // Wraps a JSON body in a JsonWebResponse envelope with status 200, the shape the response
        // classes read here.
        return "{\"type\":\"JsonWebResponse\",\"data\":{\"status\":200,\"content\":" + json + "}}";
    }

    @Test
    public void repliesReachTheirRequests() throws Exception {
        // a reply without its data still answers the request, with nothing
        assertNull(answer(new GetSystemStatusRequest(), "{}"));
        // a status without a current state
        GetSystemStatusResponse status = (GetSystemStatusResponse) answer(new GetSystemStatusRequest(), content("{\"schedule\":[]}"));
        assertNotNull(status);
        assertNull(status.getCurrentState());
        // the first timestamp is in UTC
        GetSystemInfoResponse info = (GetSystemInfoResponse) answer(new GetSystemInfoRequest(), content("{\"name\":\"Home\",\"systemTime\":\"2026-12-15T10:00:00Z\"}"));
        // With the default zone moved off UTC, a Z suffix must still give the same epoch
        // milliseconds as Instant.parse.
        assertEquals(Instant.parse("2026-12-15T10:00:00Z").toEpochMilli(), info.getSystemTime().getTime());
    }

    @Test
    public void goingToTheBackgroundDuringAConnectAttemptParksTheLink() throws Exception {
        ConnectionManager link = ConnectionManager.getInstance();
        link.connectToPeerId("DEMO_PEER_ID");
        // the demo peer takes 300 ms to connect
        DemoApp.waitFor("connecting", () -> link.getState() == ConnectionManager.State.PERFORM_CONNECT_ATTEMPT);
        // Asked to sleep while the attempt is still running, the manager must end in DEEP_SLEEP,
        // which waitFor polls for.
        link.requestDeepSleep();
        DemoApp.waitFor("parked", () -> link.getState() == ConnectionManager.State.DEEP_SLEEP);
    }
}
