/*
 * Builds the home screen's parts from views inside the RootNavigationView and connects them.
 * HomeState changes flow through onUpdate into MainScreenAnimation. Each tap opens a circle panel,
 * moves the navigation view to a section, or starts another activity. The controller registers
 * with the HomeState singleton in its constructor and unregisters only in onDestroy, so the owner
 * must call onDestroy. The owner must also forward onPause and onResume, so the circle pauses and
 * then redraws. Troubleshooting intents carry a cause read from ConnectionManager at the moment of
 * the tap.
 */
package app.home;

import app.climate.HomeState;
import app.comm.ConnectionManager;
import app.ui.MainMenuController;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.OnOffDeviceListActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.TroubleShootActivity;
import com.obronex.cumulus.app.settings.AddNewLocationActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.cumulus.view.RoomListController;
import com.obronex.cumulus.view.RootNavigationView;

/**
 * Runs the start screen of MainActivity. It creates the home circle (MainScreenAnimation), the
 * rooms list and the side menu, forwards HomeState updates to the circle, and wires the mode
 * buttons, the navigation buttons and the menu items to their panels and screens.
 */
public class HomeScreenController implements HomeState.Listener {
    public static final String TAG = "HomeScreenController";

    private final MainActivity activity;
    private final RootNavigationView navigationView;
    private final MainScreenAnimation mainScreenAnimation;
    private final RoomListController roomListController;
    private final MainMenuController mainMenuController;
    /**
     * Shown or hidden by setOfflineBannerVisible; a click on it opens troubleshooting.
     */
    private final View offlineBanner;
    /**
     * Whether the rooms list was last told it may edit; null before the first scroll.
     */
    private Boolean roomsEditing;

    /**
     * The bind methods use the findViewById results at once. Every id they look up must therefore
     * exist in the navigation view, or setting a listener on the null result throws.
     */
    public HomeScreenController(MainActivity activity, RootNavigationView navigationView) {
        this.activity = activity;
        this.navigationView = navigationView;

        mainScreenAnimation = new MainScreenAnimation(navigationView);
        roomListController = new RoomListController(activity, navigationView);
        mainMenuController = new MainMenuController((LinearLayout) navigationView.findViewById(R.id.main_menu));
        offlineBanner = navigationView.findViewById(R.id.offline_banner);

        // From here until onDestroy, HomeState may call onUpdate on this object.
        HomeState.getInstance().addListener(this);

        bindModeButtons();
        bindNavigation();
        bindMenu();
    }

    /**
     * Each mode button only asks MainScreenAnimation to show the matching panel, passing the
     * activity along.
     */
    private void bindModeButtons() {
        navigationView.findViewById(R.id.btn_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainScreenAnimation.showAutoPanel(activity);
            }
        });
        navigationView.findViewById(R.id.btn_away).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainScreenAnimation.showAwayPanel(activity);
            }
        });
        navigationView.findViewById(R.id.btn_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainScreenAnimation.showBoostPanel(activity);
            }
        });
    }

    /**
     * The rooms and menu buttons move the navigation view to their sections, and the side menu's
     * back button returns it to the circle.
     */
    private void bindNavigation() {
        navigationView.findViewById(R.id.main_room_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationView.navigateTo(RootNavigationView.Section.ROOMS, true);
            }
        });
        navigationView.findViewById(R.id.main_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationView.navigateTo(RootNavigationView.Section.MENU, true);
            }
        });
        navigationView.findViewById(R.id.side_menu_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationView.navigateTo(RootNavigationView.Section.CIRCLE, true);
            }
        });
        // While the connection is down, the banner leads to troubleshooting for its cause.
        offlineBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(troubleshootingIntent());
            }
        });
        navigationView.findViewById(R.id.current_peer_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });
        // The rooms list may edit, and animates its heating icons, only while ROOMS is shown.
        navigationView.setOnScrollChangeListener(new Runnable() {
            @Override
            public void run() {
                boolean editing = navigationView.getActive() == RootNavigationView.Section.ROOMS;
                // roomsEditing starts as null, so the first scroll always sets the list's state.
                // After that, setEditingEnabled runs only when the active section changes to or
                // from ROOMS, not on every scroll event.
                if (roomsEditing == null || roomsEditing != editing) {
                    roomsEditing = editing;
                    roomListController.setEditingEnabled(editing);
                }
            }
        });
    }

    private void bindMenu() {
        // After a menu selection, this runnable returns the navigation view to the circle.
        mainMenuController.setOnSelected(new Runnable() {
            @Override
            public void run() {
                navigationView.navigateTo(RootNavigationView.Section.CIRCLE, true);
            }
        });
        // The home item comes first only for the offline client, so taps are told apart by item,
        // not by position.
        mainMenuController.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are compared by identity with the static items of MainMenuController.
                Object item = parent.getItemAtPosition(position);
                Intent intent = null;
                if (item == MainMenuController.homeItem) {
                    intent = new Intent(activity, AddNewLocationActivity.class);
                } else if (item == MainMenuController.systemInfoItem) {
                    intent = new Intent(activity, StatusActivity.class);
                } else if (item == MainMenuController.connectionItem) {
                    intent = troubleshootingIntent();
                } else if (item == MainMenuController.scheduleItem) {
                    intent = new Intent(activity, OnOffDeviceListActivity.class);
                } else if (item == MainMenuController.reportItem) {
                    intent = new Intent(activity, SystemDebugActivity.class);
                } else if (item == MainMenuController.aboutItem) {
                    intent = new Intent(activity, SettingsActivity.class);
                }
                // An item that matches none of the known items leaves intent null, and nothing
                // starts.
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * The cause is computed when the intent is built, so each tap reflects the connection state of
     * that moment.
     */
    private Intent troubleshootingIntent() {
        Intent intent = new Intent(activity, TroubleShootActivity.class);
        TroubleShootActivity.putCause(intent, currentCause());
        return intent;
    }

    /**
     * The last reported connection problem; without one, no network or no connection to the
     * controller.
     */
    private ConnectionManager.ConnectionListener.Status currentCause() {
        ConnectionManager manager = ConnectionManager.getInstance();
        ConnectionManager.ConnectionListener.Status status = manager.getConnectionStatus();
        // If the reported status is not one that TroubleShootActivity counts as a connection
        // error, the cause is chosen from whether any network exists. With a network the cause is
        // NO_CONNECTION_TO_CC; without one it is NO_NETWORK.
        if (!TroubleShootActivity.isConnectionError(status)) {
            status = manager.hasNetwork()
                    ? ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_CC
                    : ConnectionManager.ConnectionListener.Status.NO_NETWORK;
        }
        return status;
    }

    @Override
    public void onUpdate(UpdateType updateType) {
        // The update type is passed through unchanged.
        mainScreenAnimation.onModelUpdated(updateType);
    }

    public void setOfflineBannerVisible(boolean visible) {
        offlineBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The menu list is collapsed here, so it is closed when the screen comes back.
     */
    public void onPause() {
        mainScreenAnimation.onPause();
        mainMenuController.collapseList();
    }

    /**
     * Updates that came while paused were dropped by the circle, so it catches up here.
     */
    public void onResume() {
        mainScreenAnimation.onResume();
        // A SystemSchedule update is sent as if HomeState had just reported one.
        mainScreenAnimation.onModelUpdated(HomeState.Listener.UpdateType.SystemSchedule);
    }

    /**
     * Unregisters from HomeState first, so that no update reaches onUpdate while the room list and
     * menu are being torn down.
     */
    public void onDestroy() {
        HomeState.getInstance().removeListener(this);
        roomListController.onDestroy();
        mainMenuController.onDestroy();
    }
}
