/*
 * Shows the alerts HomeState holds as a list grouped under severity headers, and lets the user
 * open an alert's details and switch its acknowledgement. When started from a notification,
 * readAlarmExtras reads the alarm code and controller serial from the intent, connects to that
 * peer if needed and acknowledges the alarm through DeviceApi. It must run before the adapter is
 * built, because its notificationAlarmId is passed to the adapter. The adapter flags the matching
 * alert so that its row is drawn with its details open once. HomeState updates arrive only between
 * onResume and onPause, and the ViewFlipper switches to its empty view when there are no alerts.
 */
package com.obronex.cumulus.app;

import app.comm.PeerController;
import app.comm.ConnectionManager;
import app.comm.DeviceApi;
import app.comm.FormatUtils;

import app.climate.Alert;
import app.climate.HomeState;
import app.climate.PeerRegistry;

import app.anim.ViewAnimations;

import com.obronex.cumulus.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StatusActivity extends Activity
                         implements HomeState.Listener
{
    private NotificationAdapter adapter;
    private ViewFlipper         flipper;
    /**
     * Stays 0 when the intent has no extras at all, and is -1 when extras exist without the key or
     * name a serial number that no known peer has.
     */
    private int                 notificationAlarmId;


    //
    // Private methods & activity overrides
    //

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Get the ListView from the given view.
            // The given view is inside the ListView so use the view's parent to find the ListView.
            int viewPosition = -1;
            // The clicked view is the row itself, so its parent is the ListView that can map it
            // back to an adapter position.
            ViewParent viewParent = view.getParent();
            // If the parent is not a ListView, viewPosition stays -1, which equals
            // ListView.INVALID_POSITION, so the click is dropped.
            if (viewParent instanceof ListView)
                viewPosition = ((ListView) viewParent).getPositionForView(view);

            // If the view's list-position is not valid, return.
            if (viewPosition == ListView.INVALID_POSITION)
                return;

            // Only alert rows get this listener, so the cast to Alert holds; header rows never
            // call it.
            Alert item = (Alert) adapter.getItem(viewPosition);

            // Set the status for this view.
            toggleDetails(view, item);
        }
    };

    /**
     * Opens or closes the details panel of one row. Opening also acknowledges the alert when that
     * is still needed.
     */
    private void toggleDetails(final View view, final Alert item)
    {
        final View    details    = view.findViewById(R.id.details);
        // Read before any animation starts, so that rotateIcon turns the icon according to the
        // state before the toggle.
        final boolean isExpanded = details.getVisibility() == View.VISIBLE;

        ViewAnimations.rotateIcon(view.findViewById(R.id.flipIcon), isExpanded);
        // Any state other than GONE, including INVISIBLE, counts as open and is collapsed.
        if (details.getVisibility() != View.GONE)
            ViewAnimations.collapse(details, R.anim.collapse);
        else
        {
            // Opening acknowledges a non-error alert that is not yet acknowledged, and any alert
            // that is flagged dismissed. An unacknowledged error that is not dismissed stays
            // unacknowledged when opened.
            if ((item.getSeverity() != Alert.Severity.Error && !item.isAcknowledged()) || item.isDismissed())
            {
                TextView title = (TextView) view.findViewById(R.id.alert_title);
                title.setTypeface(Typeface.DEFAULT);

                // The acknowledgement is sent through DeviceApi and also set on the local Alert,
                // so the row matches without waiting for a HomeState update.
                DeviceApi.setAlarm(item.getCode(), true);
                item.setAcknowledged(true);
                // Clearing dismissed means getNotificationView will not force this row open again
                // on a later bind.
                item.setDismissed(false);

                // The redraw applies the new state: the title loses its bold style and the switch
                // shows unchecked.
                adapter.notifyDataSetChanged();
            }

            ViewAnimations.expand(details);
        }
    }

    /**
     * Reads the notification extras into notificationAlarmId. It must run before the adapter is
     * constructed in onCreate.
     */
    private void readAlarmExtras()
    {
        if (getIntent().getExtras() == null)
            return;

        // A missing key gives -1, which later skips the connect and setAlarm step.
        notificationAlarmId   = getIntent().getIntExtra("notificationAlarmId", -1);
        String ccSerialNumber = getIntent().getStringExtra("ccSerialNumber");
        String peerId         = PeerController.getConnectedPeerId();
        String ccPeerId       = PeerRegistry.getPeerIdForSerial(ccSerialNumber);
        // An unknown serial is none of our peers: the current connection and alarms are left alone.
        if (ccPeerId == null)
            notificationAlarmId = -1;

        // Only a code from a known peer gets here; every other case has already become -1.
        if (notificationAlarmId != -1)
        {
            // Check whether we have to connect to another CC.
            if (peerId == null || !peerId.equalsIgnoreCase(ccPeerId))
                ConnectionManager.getInstance().connectToPeerId(ccPeerId);

            // Call SetAlarm for this notification.
            DeviceApi.setAlarm(notificationAlarmId, true);
        }
    }

    @Override
    public void onUpdate(HomeState.Listener.UpdateType type)
    {
        if (type != HomeState.Listener.UpdateType.Notifications)
            return;

        // Rebuilds the whole list, headers included, from the alerts HomeState currently holds.
        adapter.setNotifications(HomeState.getInstance().getAlarms());

        // Child 1 is shown for an empty list. For example, 0 alerts gives index 1 and 4 alerts
        // give index 0.
        int index = (adapter.getCount() == 0 ? 1 : 0);
        if (flipper.getDisplayedChild() != index)
            flipper.setDisplayedChild(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(R.string.navdrawer_status_title);

        if (getActionBar() != null)
        {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        readAlarmExtras();

        // Model-objects
        adapter = new NotificationAdapter(this, clickListener, notificationAlarmId);

        // UI-controls
        flipper = (ViewFlipper) findViewById(R.id.status_root);
        ListView listView = (ListView) findViewById(R.id.status_list);

        // UI-bindings
        listView.setAdapter(adapter);
        // Dividers are removed, so rows and headers sit directly against each other.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Homestate fill
        onUpdate(HomeState.Listener.UpdateType.Notifications);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregister home state listeners
        HomeState.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Register home state listeners
        HomeState.getInstance().addListener(this);
    }

    /**
     * Flattens sorted alerts and SeverityHeader markers into one list with two view types: 0 for
     * headers and 1 for alerts.
     */
    private static class NotificationAdapter extends BaseAdapter
    {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        private List items = new ArrayList();
        private final Context context;
        private final LayoutInflater inflater;
        private final int errorColor;
        private final int normalColor;
        private final View.OnClickListener clickListener;
        /**
         * Code of the alert requested by the notification. It is reset to 0 once that alert's row
         * has been shown open.
         */
        private int notificationAlarmId;


        void addNotification(Alert alert)
        {
            // A new header is built for each alert, but contains() uses SeverityHeader.equals,
            // which compares only severity. So each severity adds one header, placed before its
            // first alert. For example, sorted [Error a, Error b, Warning c] becomes
            // [Header(Error), a, b, Header(Warning), c].
            SeverityHeader severityHeader = new SeverityHeader(alert.getSeverity());
            if (!items.contains(severityHeader))
                items.add(severityHeader);

            // The requested alert is marked acknowledged and dismissed. The dismissed flag is what
            // getNotificationView uses to draw it open once.
            if (alert.getCode() == notificationAlarmId)
            {
                alert.setAcknowledged(true);
                alert.setDismissed(true);
            }

            items.add(alert);
        }

        void setNotifications(List notifications)
        {
            items.clear();

            // Add sections between errors / warnings / notices
            List itemSource = new ArrayList(notifications);
            Collections.sort(itemSource, Alert.ORDERING);
            for (Object notification : itemSource)
                addNotification((Alert)notification);

            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }

        /**
         * Two view types make ListView only offer a convertView of the same type, so the getTag
         * casts in the two view builders hold.
         */
        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) { return (getItem(position) instanceof SeverityHeader) ? 0 : 1; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            if (getItemViewType(position) == 0)
                view = getHeaderView(position, convertView, parent);
            else
                view = getNotificationView(position, convertView, parent);

            return view;
        }

        private View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            SeverityHeader header = (SeverityHeader) getItem(position);

            HeaderViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listitem_section_header, parent, false);

                holder = new HeaderViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.header);

                convertView.setTag(holder);
            }
            else
                holder = (HeaderViewHolder) convertView.getTag();

            // Error headers use the error color; every other severity uses the normal color.
            int textColor = normalColor;
            if (header.getSeverity() == Alert.Severity.Error)
                textColor = errorColor;

            holder.text.setText(header.getTitle());
            holder.text.setTextColor(textColor);

            return convertView;
        }

        private View getNotificationView(int position, View convertView, ViewGroup parent)
        {
            final Alert alert = (Alert) getItem(position);

            NotificationViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listitem2_notification, parent, false);

                holder = new NotificationViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.alert_title);
                holder.description = (TextView) convertView.findViewById(R.id.alert_description);
                holder.action = (TextView) convertView.findViewById(R.id.alert_action);
                holder.cause = (TextView) convertView.findViewById(R.id.alert_cause);
                holder.date = (TextView) convertView.findViewById(R.id.alert_date);
                holder.archiveButton = convertView.findViewById(R.id.alert_archive);
                holder.acknowledgeSwitch = (Switch) convertView.findViewById(R.id.alert_switch);

                convertView.setTag(holder);
            }
            else
                holder = (NotificationViewHolder) convertView.getTag();

            // A reused row may have been opened for another alert; it starts closed for this one.
            if (holder.code != alert.getCode())
            {
                holder.code = alert.getCode();
                convertView.findViewById(R.id.details).setVisibility(View.GONE);
                convertView.findViewById(R.id.flipIcon).clearAnimation();
            }

            // Unacknowledged alerts and errors are shown in bold.
            int textTypeface = alert.isAcknowledged() && alert.getSeverity() != Alert.Severity.Error ?
                               Typeface.NORMAL : Typeface.BOLD;


            int prettyColor = normalColor;
            if (alert.getSeverity() == Alert.Severity.Error)
                prettyColor = errorColor;

            // The archive button is only shown when severity != error.
            int archiveVisibility = alert.getSeverity() == Alert.Severity.Error ? View.GONE : View.VISIBLE;

            // Fill holder with the correct formatted content.
            holder.title.setText(FormatUtils.getStringByName(context, alert.getTitleTextId()));
            holder.title.setTextColor(prettyColor);
            holder.title.setTypeface(null, textTypeface);
            holder.archiveButton.setVisibility(archiveVisibility);

            holder.description.setText(FormatUtils.getStringByName(context, alert.getDescriptionTextId()));
            // The text argument is built even when the row part will be hidden, but it is only
            // applied when visible is true.
            setTextOrHide(holder.date, alert.getTimestamp() != null,
                    alert.getTimestamp() != null ? dateFormat.format(alert.getTimestamp()) : null);
            setTextOrHide(holder.cause, alert.getRoom()   != null && !alert.getRoom().isEmpty(),
                    String.format(Locale.getDefault(), "%s %s", context.getString(R.string.alert_system_cause), alert.getRoom()));

            setTextOrHide(holder.action, alert.getNode() != null && !alert.getNode().isEmpty(),
                    String.format(Locale.getDefault(), "%s %s", context.getString(R.string.alert_system_action), alert.getNode()));

            // Expand the item that was requested by the notification intent, once.
            convertView.setOnClickListener(clickListener);
            // A dismissed alert, meaning the one flagged in addNotification or one not yet opened
            // in toggleDetails, is shown open here. Setting notificationAlarmId to 0 stops the
            // next setNotifications from flagging it again, and clearing dismissed stops later
            // binds from reopening it.
            if (alert.isDismissed())
            {
                notificationAlarmId = 0;
                alert.setDismissed(false);
                convertView.findViewById(R.id.details).setVisibility(View.VISIBLE);
            }

            // The old listener is removed first. Otherwise setChecked on a recycled row would fire
            // the previous alert's listener and send a DeviceApi.setAlarm for that alert.
            holder.acknowledgeSwitch.setOnCheckedChangeListener(null);
            // The switch is checked while the alert is unacknowledged. Turning it off sends
            // setAlarm(code, true) and marks the alert acknowledged; turning it on does the
            // opposite.
            holder.acknowledgeSwitch.setChecked(!alert.isAcknowledged());
            holder.acknowledgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceApi.setAlarm(alert.getCode(), !isChecked);

                alert.setAcknowledged(!isChecked);
                notifyDataSetChanged();
            }});

            return convertView;
        }

        /**
         * Colors and the inflater are resolved once from the given context. requestedNotification
         * is the code read by readAlarmExtras.
         */
        private NotificationAdapter(Context context, View.OnClickListener onClickListener, int requestedNotification)
        {
            this.context  = context;
            this.inflater = LayoutInflater.from(context);

            errorColor  = context.getResources().getColor(R.color.warm_red);
            normalColor = context.getResources().getColor(R.color.color_clickable);
            clickListener = onClickListener;
            notificationAlarmId = requestedNotification;
        }

        /**
         * Sets text and shows the view, or hides the view and leaves its text unchanged.
         */
        private void setTextOrHide(TextView view, boolean visible, String text)
        {
            if (visible)
            {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
            else
                view.setVisibility(View.GONE);
        }


        //
        // Classes
        //

        private static class HeaderViewHolder
        {
            TextView text;
        }

        private static class NotificationViewHolder
        {
            TextView title;
            TextView description;
            TextView action;
            TextView cause;
            TextView date;
            View     archiveButton;
            Switch   acknowledgeSwitch;
            int      code;
        }

        /**
         * Inner class rather than static, so getTitle can reach the adapter's context for the
         * string lookup.
         */
        private class SeverityHeader
        {
            private final Alert.Severity severity;

            public String getTitle()
            {
                int resourceTitle;
                // Warning and Notice get their own titles; Error, and any other severity, uses the
                // errors title.
                switch (severity)
                {
                    case Warning:
                        resourceTitle = R.string.system_warnings;
                        break;
                    case Notice:
                        resourceTitle = R.string.system_notices;
                        break;
                    case Error:
                    default:
                        resourceTitle = R.string.system_errors;
                        break;
                }

                return NotificationAdapter.this.context.getString(resourceTitle);
            }

            public Alert.Severity getSeverity() { return severity; }

            @Override
            public boolean equals(Object obj)
            {
                // Equality by severity alone is what lets items.contains find the header that
                // already exists for a severity.
                return (obj instanceof SeverityHeader) && severity.equals(((SeverityHeader)obj).severity);
            }

            private SeverityHeader(Alert.Severity severity)
            {
                this.severity = severity;
            }
        }
    }
}
