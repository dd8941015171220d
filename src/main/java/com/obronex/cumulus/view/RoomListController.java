/*
 * Shows the home's rooms in a ListView with an outdoor-temperature header at position 0, followed
 * by room rows and one section heading per room type, sorted so each heading comes before its
 * rooms. The edit button switches on an editing state that enables each room's ScrollSelectorView.
 * Scrolled values collect in pendingAdjustments and are sent through DeviceApi only when edit mode
 * is exited, either by the button or by a 2000 ms timer that restarts while a selector is
 * touch-scrolled. While editing, model updates do not rebuild the list, so rows being adjusted
 * keep their state. Call onDestroy to detach from HomeState and stop the icon cycler.
 */
package com.obronex.cumulus.view;

import app.comm.CommHandler;
import app.comm.DeviceApi;
import app.comm.ControllerRequest;
import app.comm.ControllerRequest.Callback;
import app.comm.ControllerResponse;

import app.climate.HeatingAction;
import app.climate.HomeState;
import app.climate.HomeState.Listener;
import app.climate.HomeState.Listener.UpdateType;
import app.climate.Room;
import app.climate.SetpointMode;

import app.ui.ImageCycler;
import app.ui.Collapsible;
import app.ui.PlaceholderAdapter;
import app.ui.RoomSelectorAdapter;
import app.ui.TextFormatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.IndividualRoomActivity;
import com.obronex.cumulus.app.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomListController implements Listener {

	private final Activity activity;
	private final ListView listView;
	private final RoomAdapter adapter;
	private final LayoutInflater inflater;
	private final ImageButton editButton;
	/**
	 * True only between enterEditMode and exitEditMode; read by touchListener, stateController
	 * (which gates selector enabling) and onUpdate.
	 */
	private boolean editing = false;
	private ImageCycler iconHelper;
	/**
	 * Maps each Room to the latest chosen Float target, so a second selection on the same room
	 * overwrites the first and only one request per room is sent.
	 */
	private Map pendingAdjustments = new HashMap();
	/**
	 * Number of selectors currently touch-scrolling; raised and lowered by each selector's scroll
	 * state listener and never below 0.
	 */
	private int adjustCount;
	
	/**
	 * Constructor
	 * @param activity			The activity
	 * @param rootView			The view
	 */
	public RoomListController(MainActivity activity, View rootView) {
		this.activity = activity;
		
		listView = (ListView)rootView.findViewById(R.id.listRooms);
		
		iconHelper = new ImageCycler();
		adapter = new RoomAdapter();
		listView.setAdapter(adapter);
		
		inflater = (LayoutInflater)listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HomeState.getInstance().addListener(this);
		
		editButton = (ImageButton)rootView.findViewById(R.id.imageRoomsEdit);
		editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_modify));
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignore the button while any selector is mid-scroll, so edit mode cannot end
				// before the scrolled value has been recorded.
				if ( adjustCount > 0 ){
					return;
				}

				if ( editing ){
					exitEditMode();
				} else {
					// Edit mode is entered only when CommHandler reports no monitored request
					// outstanding.
					if ( !CommHandler.instance.hasMonitoredRequest()){
						enterEditMode();
					}
				}
			}
		});
		
		// Editing is still false here, so this only cancels any pending auto-exit callback.
		exitEditMode();
		adapter.refresh();
	}
	
	private void enterEditMode(){
		editing = true;
		editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_accept));
		restartAutoExitTimer ();
		// Redrawing the rows makes each selector re-check isEnabled, which now returns true
		// through stateController.
		listView.invalidateViews();
	}
	
	private View buildHeaderView (int position, View convertView, ViewGroup parent){
		View v = null;
		// A recycled view is reused only when its root id shows it came from the same layout;
		// otherwise a new one is inflated.
		if ( convertView != null && convertView.getId() == R.id.headerItem ){
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.item_main_header, parent, false);
		}
		
		TextView value = (TextView)v.findViewById(R.id.textOutdoorValue);
		
		Double temperature = HomeState.getInstance().getOutdoorTemperature();
		// -500.0 marks a missing outdoor temperature
		if ( temperature.doubleValue() != -500.0){
			TextFormatter.setTemperature(value, temperature);
			
			// With a missing reading the whole header row is hidden, not just the value.
			v.setVisibility(View.VISIBLE);
			value.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
			value.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	private final View.OnClickListener roomClickListener = new View.OnClickListener() {
		
		// The tag holds the Room captured when the row was bound, so it is matched by id against
		// the current model list.
		private boolean hasRoom(Room room){
			List<Room> rooms = HomeState.getInstance().getRooms();
			if ( rooms != null){
				for (Room r : rooms) {
					if ( r.getId() == room.getId()){
						return true;
					}
				}
			}
			
			return false;
		}
		
		@Override
		public void onClick(View v) {
			Room originalRoom = (Room)v.getTag();
			
			// Only open rooms that are still present in the model
			if ( hasRoom(originalRoom) ) {
				Intent intent = new Intent(activity, IndividualRoomActivity.class);
				intent.putExtra("id", originalRoom.getId());
		        activity.startActivity(intent);
			}
		}
	};
	
	private View buildRoomView (Room room, View convertView, final ViewGroup parent){
		View v = null;
		if ( convertView != null && convertView.getId() == R.id.roomItem ){
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.item_main_room, parent, false);
		}
		
		// Read back by roomClickListener to find which room was tapped.
		v.setTag(room);
		
		ImageView thermoImage = (ImageView)v.findViewById(R.id.imageThermo);
		// Registers the thermometer image with the cycler each time the row is bound, whether or
		// not it is then shown.
		iconHelper.addView(thermoImage);

		if ( room.getAction() == HeatingAction.Heating ){
			thermoImage.setVisibility(View.VISIBLE);
			iconHelper.showFrame(thermoImage);
		} else {
			thermoImage.setVisibility(View.GONE);
		}
		
		final ScrollSelectorView selector = (ScrollSelectorView)v.findViewById(R.id.selectorTemp);
		selector.setGradientColor(activity.getResources().getColor(R.color.blue));

		// Off and Invalid rooms get a placeholder adapter, no selection listener and a disabled
		// selector; the row itself is disabled below.
		final boolean selectorDisabled = ( SetpointMode.Off ==  room.getSetpointMode() || SetpointMode.Invalid == room.getSetpointMode());
		if ( selectorDisabled ){
			selector.setAdapter(new PlaceholderAdapter());
			selector.setSelectionListener(null, 0);
			selector.setEnabled(false);
		} else {
			selector.setStateController(stateController);
			// Only Adjustable rooms get an enabled selector, and ScrollSelectorView.isEnabled
			// further requires editing via stateController.
			selector.setEnabled(SetpointMode.Adjustable == room.getSetpointMode());
			// The touch listener consumes touches outside editing, so the selector cannot be
			// scrolled then.
			selector.setOnTouchListener(touchListener);
			selector.setAdapter(new RoomSelectorAdapter());
			
			ScrollSelectorView.SelectionListener listener = new ScrollSelectorView.SelectionListener() {
				
				@Override
				public void onPositionSelected(int index) {
					Adapter adapter = selector.getAdapter();
					
					// A negative index, a missing adapter or an index past the end records
					// nothing.
					if ( index < 0 || adapter == null ){
						return;
					}
					
					if ( index <  adapter.getCount() ){
						Double adjust = (Double)adapter.getItem(index);
						if ( adjust != null){
							float temperature = adjust.floatValue();
							// Stored per room and sent later by exitEditMode.
							pendingAdjustments.put(room, temperature);
						}
					}
				}
			};

			selector.setScrollStateListener(new ScrollSelectorView.ScrollStateListener() {

				@Override
				public void onScrollingChanged(boolean scrolling) {
					if ( scrolling ){
						adjustCount++;
					} else {
						// The clamp keeps an unmatched scroll end from driving the count negative.
						adjustCount = Math.max(0, adjustCount - 1 );
					}
				}
			});

			// A delay of 0 posts the selection as soon as scrolling stops.
			selector.setSelectionListener(listener, 0);

			RoomSelectorAdapter adapter = (RoomSelectorAdapter)selector.getAdapter();
			// Adjustable rooms get the min..max range; any other mode gets a single-value range at
			// the offset, e.g. offset 1.5 gives 1.5..1.5.
			if ( SetpointMode.Adjustable == room.getSetpointMode()){
				adapter.setRange(room.getMinTemperature(), room.getMaxTemperature());
			} else {
				adapter.setRange(room.getOffset(), room.getOffset());
			}

			// Scrolls the selector to the room's current offset.
			selector.setSelection(adapter.getPositionForValue(room.getOffset()));
		}

		TextView textView = (TextView)v.findViewById(R.id.textName);
		textView.setText(room.getName());

		textView = (TextView)v.findViewById(R.id.textValue);
		if ( room.isTemperatureSet() ){
			TextFormatter.setTemperature(textView, room.getTemperature());
		} else {
			textView.setText("---");			
		}

		v.setOnClickListener(roomClickListener);	
		// Off and Invalid rows ignore clicks.
		v.setEnabled(!selectorDisabled);
		
		return v;
	}
	
	private class RoomAdapter extends BaseAdapter {
		/**
		 * Room items and section headings in display order, excluding the header row; list index
		 * is adapter position minus 1.
		 */
		List items = new ArrayList();
		
		/**
		 * Exactly one of sectionName and room is set; a non-null sectionName marks a heading.
		 */
		class ListItem {
			public ListItem(String sectionName) {
				this.sectionName = sectionName;
			}

			public ListItem(Room room) {
				this.room = room;
			}

			private String sectionName;
			private Room room;
		}
		
		/**
		 * Builds one heading per distinct room type in first-seen order, e.g. types Living, Bath,
		 * Living give two headings.
		 */
		private Collection buildSectionItems(List rooms) {
			List ret = new ArrayList();

			if ( rooms != null) {
				for (Room room : (List<Room>)rooms) {
					boolean found = false;
					for (ListItem item : (List<ListItem>)ret) {
						if ( item.sectionName != null && item.sectionName.equals(room.getType())){
							found = true;
						}
					}
					if ( ! found ){
						ret.add(new ListItem(room.getType()));
					}
				}
			}
			
			return ret;
		}

		private Collection buildRoomItems(List rooms) {
			List ret = new ArrayList();
			
			if ( rooms != null) {
				for (Room room : (List<Room>)rooms) {
					ret.add(new ListItem(room));
				}
			}
			
			return ret;
		}
		
		public void refresh(){
			items.clear();
			
			List rooms = Collections.unmodifiableList(HomeState.getInstance().getRooms());
			items.addAll(buildRoomItems(rooms));
			items.addAll(buildSectionItems(rooms));

			// Orders by type; a heading ties with its own rooms but is forced first (0 becomes -1
			// or 1); rooms of one type sort by ascending priority, e.g. priorities 3 and 1 give 1
			// - 3 = -2, so priority 1 comes first.
			Collections.sort(items, new Comparator() {
				
				@Override
				public int compare(Object object1, Object object2) {
					return compareItems((ListItem)object1, (ListItem)object2);
				}

				public int compareItems(ListItem o1, ListItem o2) {
					if ( o1.sectionName != null && o2.sectionName == null){
						int compare = o1.sectionName.compareTo(o2.room.getType());
						if ( compare == 0 ){
							compare = -1;
						}
						return compare;
					} else if ( o1.sectionName == null && o2.sectionName != null){
						int compare = o1.room.getType().compareTo(o2.sectionName);
						if ( compare == 0 ){
							compare = 1;
						}
						return compare;
					} else if ( o2.sectionName != null && o1.sectionName != null){
						return o1.sectionName.compareTo(o2.sectionName);
					} else {
						int compare = o1.room.getType().compareTo(o2.room.getType());
						if ( compare == 0 ){
							compare = o1.room.getPriority() - o2.room.getPriority();
						}
						return compare;
					}
				}
			});
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size() + 1; // Add one to account for the top header (outdoor temperature)
		}

		@Override
		public Object getItem(int position) {
			// Position 0 is the header and has no item; getView handles it before calling this.
			return items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not meaningful, matching hasStableIds returning false.
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ( position == 0){
				return buildHeaderView (position, convertView, parent);
			}
			
			ListItem item = (ListItem)getItem(position);
			if ( item.sectionName != null ){
				return buildSectionView(item.sectionName, convertView, parent);
			} else {
				return buildRoomView(item.room, convertView, parent);
			}
		}
	}
	
	private View buildSectionView(String type, View convertView, ViewGroup parent) {
		View v = null;
		// Only the type "Living" gets its own layout and text; every other type shares the generic
		// section layout and one common string.
		boolean living = "Living".equals(type);
		
		if ( living ){
			if ( convertView != null && convertView.getId() == R.id.sectionLivingItem ){
				v = convertView;
			} else {
				v = inflater.inflate(R.layout.item_main_section_living, parent, false);
			}
		} else {
			if ( convertView != null && convertView.getId() == R.id.sectionItem ){
				v = convertView;
			} else {
				v = inflater.inflate(R.layout.item_main_section, parent, false);
			}
		}

		TextView textView = (TextView)v.findViewById(R.id.textName);
		if ( living ){
			textView.setText(R.string.num_a);
		} else {
			textView.setText(R.string.balcony_bathroom);
		}

		return v;
	}
	
	private void restartAutoExitTimer () {
		// Removing the callback before posting keeps at most one exit pending, so each call pushes
		// the deadline 2000 ms from now.
		editButton.removeCallbacks(exitEditRunnable);
		editButton.postDelayed(exitEditRunnable, 2000);
	}

	@Override
	public void onUpdate(UpdateType type) {
		// While editing, header and room updates are dropped and the list is not rebuilt until a
		// later refresh.
		if ( type == UpdateType.OutdoorTemperature || type == UpdateType.Rooms ){
			if ( !editing ){
				adapter.refresh();
			} else {
				// Ignore update room silently if in adjust state
			}
		} else if ( type == UpdateType.NO_CONNECTION ){
			// reload discards unsent adjustments and leaves edit mode.
			reload();
		}
	}

	public final View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ( editing ){
				// Inform any parent not to handle any touch events when room list is in editing mode 
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false lets the selector handle the touch itself.
				return false;
			} else {
				// Consume the touch so the selector is not scrolled outside editing state
				return true;
			}
		}
	};
	
	private Collapsible stateController = new Collapsible() {

		@Override
		public void toggle() {
			// Called continuously while the list is touch-scrolled;
			// restarts the edit mode auto-exit time out.
			restartAutoExitTimer();
		}
		
		@Override
		public boolean isCollapsed() {
			// Returns the editing state, which ScrollSelectorView.isEnabled combines with its own
			// enabled flag.
			return editing;
		}
	};
	
	private Runnable exitEditRunnable = new Runnable() {
		
		@Override
		public void run() {
			exitEditMode ();
		}
	};

	private Callback requestCallback = new Callback() {
		
		@Override
		public void onResult(ControllerRequest request, ControllerResponse response) {
			// Applies the response to the model; the list is refreshed only once no monitored
			// request remains, and runOnUiThread keeps adapter access on the UI thread whichever
			// thread delivers the callback.
			HomeState.getInstance().handleResponseSafely(response);
			if ( !CommHandler.instance.hasMonitoredRequest() ){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						adapter.refresh();
					}
				});
			}
		}
	};
	
	public void exitEditMode (){
		// Cancel the auto-exit timer first so it cannot call this again later.
		editButton.removeCallbacks(exitEditRunnable);
		if ( editing ){
			if ( !pendingAdjustments.isEmpty()  ){
				for (Object room: pendingAdjustments.keySet()) {
					Float temperature = (Float)pendingAdjustments.get(room);
					// One request per adjusted room, each reporting back through requestCallback.
					DeviceApi.setRoomTargetWithCallback((Room)room, temperature, requestCallback);
				}
				// Clearing the map ensures the same adjustments are not sent on a later exit.
				pendingAdjustments.clear();
			} else {
				// Make sure we refresh anyway to avoid keeping selector widget staying in edit mode
				listView.invalidateViews();
			}
			
			editing = false;
			editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_modify));
		}
	}

	public void onDestroy() {
		HomeState.getInstance().removeListener(this);
		iconHelper.stop();
	}

	public void reload() {
		// Clearing before exitEditMode means no pending adjustment is sent.
		pendingAdjustments.clear();
		exitEditMode ();
		adapter.refresh();
	}

	public void setEditingEnabled(boolean enabled) {
		if ( !enabled ){
			exitEditMode();
		}
		// The heating icon cycler runs only while editing is enabled.
		iconHelper.setRunning(enabled);
	}
}
