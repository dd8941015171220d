package app.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.comm.ConnectionManager;
import app.comm.PeerController;

import com.obronex.cumulus.app.DemoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoHomeStateTest {

    @Test
    public void demoPeerStateArrivesInHomeState() throws Exception {
        HomeState home = HomeState.getInstance();
        ConnectionManager.getInstance().connectToPeerId("DEMO_PEER_ID");
        DemoApp.waitFor(home::isWorldLoaded);
        assertTrue(PeerController.isUsingOfflineClient());
        assertEquals(9, home.getRooms().size());
        assertEquals("Demo", home.getSystemInfo().getName());
        assertNotEquals(OperatingMode.Off, home.getMode());
    }
}
