/*
 * Drives the navigation menu: a list of MenuEntry rows and a header showing the selected peer,
 * which expands into a peer list. The constructor wires click handling and registers with
 * HomeState; onUpdate calls refreshMenu, which updates badges, enabled flags and header
 * visibility, then rebuilds the rows. Picking a peer connects to it, renames the header and
 * collapses the list. The entries are static, so their enabled and badge fields are shared by
 * every instance, and onDestroy must be called to drop the HomeState registration.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsSession;
import app.api.MdgClientApi.PairingEntry;
import app.climate.HomeState;
import app.climate.HomeState.Listener.UpdateType;
import app.climate.PeerRegistry;
import app.comm.ConnectionManager;
import app.comm.PeerController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MainMenuController implements HomeState.Listener {
	private String logTag = "MainMenuController";
	private final LinearLayout container;
	private final ListView menuList;
	private final TextView selectedText;
	private final View separator;
	private final MenuAdapter menuAdapter;
	private final LayoutInflater inflater;
	/**
	 * Receives clicks only for enabled entries, with the position in the current rows, which
	 * shifts by one when homeItem is shown first.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	private int animDuration;

	/**
	 * Shared, mutable entries: refreshMenu changes their enabled and badgeCount fields in place
	 * for every controller.
	 */
	public static final MenuEntry 
			homeItem = new MenuEntry(R.drawable.module_icon_house, R.string.statusBarHome),
			systemInfoItem = new MenuEntry(R.drawable.icon_menu_loop, R.string.menuSystemInfo),
			connectionItem = new MenuEntry(R.drawable.icon_menu_connection, R.string.menuConnectionState),
			scheduleItem = new MenuEntry(R.drawable.icon_menu_pen, R.string.titleSchedule),
			reportItem = new MenuEntry(R.drawable.icon_menu_chart, R.string.menuReports),
			helpItem = new MenuEntry(R.drawable.icon_menu_info, R.string.menuHelp),
			aboutItem = new MenuEntry(R.drawable.icon_menu_info, R.string.menuAbout);

	/**
	 * Built in code rather than taken from the layout; it is in the container only while expanded
	 * is true.
	 */
	private ListView peerList;
	private boolean expanded = false;
	/**
	 * Snapshot taken by sortPeers on each expansion; click positions index into this list, so it
	 * must not change while the list is shown.
	 */
	private List peers = Collections.emptyList();
	private Runnable onSelected;

    public MainMenuController(LinearLayout container) {
        this.container = container;
        menuList = (ListView) container.findViewById(R.id.menu_listView);

        // Used as the delay before swapping the header arrow after a toggle.
        animDuration = container.getResources().getInteger(android.R.integer.config_shortAnimTime);
        peerList = new ListView(container.getContext(), null);
        peerList.setPadding(0, 0, 0, (int) container.getResources().getDimension(R.dimen.gap_medium));
        peerList.setAdapter(new PeerListAdapter());
        peerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                String selectedId = ((PairingEntry) peers.get(position)).deviceId;
                // Read before connecting so a switch between offline and online clients can be
                // detected afterwards.
                boolean isOffline = PeerController.isUsingOfflineClient();

                // Tapping the peer that is already connected skips reconnecting but still runs
                // onSelected and collapses.
                if (!selectedId.equals(PeerController.getConnectedPeerId())) {
                    ConnectionManager.getInstance().connectToPeerId(selectedId);
                    updateSelectedText(selectedId);

                    // The analytics session is restarted only when the connection changed the
                    // client mode.
                    if (isOffline != PeerController.isUsingOfflineClient()) {
                        AnalyticsSession.endSession();
                        AnalyticsSession.startSession();
                    }
                }

                if (onSelected != null)
                    onSelected.run();
                // The list is showing when a row is clicked, so this toggle collapses it.
                toggleList(true);
            }
        });

        separator = container.findViewById(R.id.menu_textSeparator);
        selectedText = (TextView) container.findViewById(R.id.menu_textSelectedPeer);
        selectedText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleList(true);
            }
        });

        menuAdapter = new MenuAdapter(buildMenuItems());
        inflater = (LayoutInflater) menuList.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        HomeState.getInstance().addListener(this);
        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MenuEntry item = menuAdapter.getItem(position);
                // Taps on disabled rows are ignored entirely, including the activated highlight.
                if (item.enabled) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                    // createMenuItemView clears this state on rebind, so the highlight lasts until
                    // the row is bound again.
                    view.setActivated(true);
                }
            }
        });

        // Starts in the disconnected state until HomeState reports SystemInfo.
        refreshMenu(false);
	}

    /**
     * Rows in order: homeItem only for the offline client, then system info, connection, schedule,
     * report and about.
     */
    private List buildMenuItems() {
        List items = new ArrayList();
        CumulusApplication.isTestBuild();
        boolean offlineMode = PeerController.isUsingOfflineClient();
        if (offlineMode) {
            items.add(homeItem);
        }
        
        items.add(systemInfoItem);
        items.add(connectionItem);
        items.add(scheduleItem);
        items.add(reportItem);

        items.add(aboutItem);
        return items;
    }

    /**
     * Holds a list that setItems swaps out whole; every id is 0, so the list cannot track rows by
     * id.
     */
    private class MenuAdapter extends BaseAdapter {
        private List items;

        public MenuAdapter(List items) {
            this.items = items;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuEntry getItem(int position) {
            return (MenuEntry) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuEntry menuData = getItem(position);
			return createMenuItemView(menuData, convertView, parent);
		}

    }

	/**
	 * Icon and title are fixed; enabled and badgeCount are set by refreshMenu and read when a row
	 * is bound.
	 */
	public static class MenuEntry {
		public final int iconRes;
		public final int titleRes;
		public boolean enabled = true;
		public int badgeCount = 0;
	
		public MenuEntry(int iconRes, int titleRes) {
			super();
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}
	}

	private class PeerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return peers.size();
		}

		@Override
		public Object getItem(int position) {
			return peers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as is, since every peer row uses the same layout.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.menu_item_text2, parent, false);
			}

			PairingEntry entry = (PairingEntry) peers.get(position);
			String peerName = peerDisplayName(entry);

			TextView name = (TextView) convertView
					.findViewById(R.id.item_textTitle);
			name.setText(peerName);

			return convertView;
		}
	}

    /**
     * A locally entered name takes priority over the device name stored in the pairing.
     */
    private String peerDisplayName(PairingEntry entry) {
        String localName = PeerRegistry.getLocalName(entry.deviceId);
        return localName == null ? entry.deviceName : localName;
    }

    private View createMenuItemView(MenuEntry menuData,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.menu_item_icon, parent, false);
		}

		TextView title = (TextView) convertView
				.findViewById(R.id.menu_textTitle);
		ImageView icon = (ImageView) convertView
				.findViewById(R.id.menu_imageIcon);
		TextView badge = (TextView) convertView.findViewById(R.id.menu_badge);

		title.setText(menuData.titleRes);
		icon.setImageResource(menuData.iconRes);

		// A badge count of zero or less hides the badge rather than showing a number.
		if (menuData.badgeCount > 0) {
			badge.setText("" + menuData.badgeCount);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
		
		View homeRing = convertView.findViewById(R.id.menu_imageHomeIcon);
		// The home row is found by matching both its title and its icon; both branches set the
		// background because recycled views may carry the other style.
		if (menuData.titleRes == R.string.statusBarHome && menuData.iconRes == R.drawable.module_icon_house) {
			homeRing.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.home_background));
		}
		else {
			homeRing.setVisibility(View.GONE);
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.dark_bg_light));
		}
		
		// never select items by default
		convertView.setActivated(false);
		// Disabled entries stay in the list but are drawn in their disabled look.
		title.setEnabled(menuData.enabled);
		icon.setEnabled(menuData.enabled);

		return convertView;
	}

	public void collapseList() {
		if (expanded) {
			toggleList(false);
		}
	}

	/**
	 * The caller passes the connection state; alert count, pairings and client mode are read fresh
	 * on every call.
	 */
	public void refreshMenu(boolean connected) {
	    
		int numAlerts = HomeState.getInstance().getAlertCount();
		systemInfoItem.badgeCount = numAlerts;

        // With one pairing online the header is hidden, since there is no other peer to switch to;
        // with one pairing on the offline client it is shown.
        boolean hasDevices = PeerController.getPairings().size() > 1;
        boolean hasReports = PeerController.isUsingOfflineClient() ? PeerController.getPairings().size() > 0 : false;
		
		if (hasDevices || hasReports) {
			selectedText.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		} else {
			selectedText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		
		// Matches buildMenuItems, which adds homeItem only in the same case.
		homeItem.enabled = PeerController.isUsingOfflineClient();
		systemInfoItem.enabled = connected;
		connectionItem.enabled = connected;
		reportItem.enabled = connected;
		
		// The rows are rebuilt instead of only redrawn because the client mode, and with it
		// homeItem's presence, may have changed.
		menuAdapter.setItems(buildMenuItems());
		updateSelectedText(HomeState.getInstance().getPeerId());
	}

    /**
     * Name lookup order: local name, then the controller's peer name, then a fixed placeholder
     * text.
     */
    private void updateSelectedText(String peerId) {
        String deviceName = PeerRegistry.getLocalName(peerId);
        if (deviceName == null) {
            deviceName = PeerController.getPeerName(peerId);
            if (deviceName == null) {
                Log.w(logTag, "MainMenuController: no name entered for selected peer " + peerId);
                deviceName = "(No name)";
            }
        }

        selectedText.setText(deviceName);
    }

    /**
     * Removes or inserts the peer list and flips expanded; the arrow icon changes only for
     * animated toggles, after animDuration, so collapseList leaves it as it was.
     */
    private void toggleList(boolean animated) {
        if (expanded) {
            container.removeView(peerList);
            if (animated) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        selectedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.arrow_down_white, 0);
                    }
                };
                selectedText.postDelayed(r, animDuration);
            }
        } else {
            sortPeers();
            // Inserted as the container's second child, just below its first.
            container.addView(peerList, 1);
            if (animated) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        selectedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.arrow_up_white, 0);
                    }
                };
                selectedText.postDelayed(r, animDuration);
            }
        }
        expanded = !expanded;
    }

    /**
     * Copies the pairings so removing the current peer leaves PeerController's list untouched;
     * names are compared ignoring case, so "beta" and "Alpha" sort as Alpha, beta.
     */
    private void sortPeers() {
        peers = new ArrayList(PeerController.getPairings());
        Collections.sort(peers, new Comparator<PairingEntry>() {

            private String nameOf(PairingEntry p) {
                return peerDisplayName(p);
            }

            @Override
            public int compare(PairingEntry p1, PairingEntry p2) {
                return nameOf(p1).compareToIgnoreCase(nameOf(p2));
            }
        });

        // remove active from list
        for (Iterator it = peers.iterator(); it.hasNext();) {
            // The current peer is matched by HomeState's id, since it is already shown in the
            // header.
            if (((PairingEntry)it.next()).deviceId.equals(HomeState.getInstance().getPeerId()))
                it.remove();
        }
    }

	/**
	 * Runs after any peer-row tap, before the list collapses.
	 */
	public void setOnSelected(Runnable onSelected) {
        this.onSelected = onSelected;
    }

	@Override
	public void onUpdate(UpdateType type) {
		// Update types other than these two leave the menu unchanged.
		if (type == UpdateType.NO_CONNECTION) {
			refreshMenu(false);
		}
		else if (type == UpdateType.SystemInfo) {
			refreshMenu(true);
		}
	}

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Stops the HomeState updates added by the constructor.
     */
    public void onDestroy() {
        HomeState.getInstance().removeListener(this);
    }

}
