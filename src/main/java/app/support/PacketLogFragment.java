/*
 * Lists diagnostics server events as chat-like rows: incoming events on the left with a received
 * time, others on the right with a sent time. An event listener, registered once in onCreateView,
 * adds each event on the UI thread, sorts the list by id and reloads the adapter from it. An
 * incoming row is coloured red when the adapter holds no outgoing event with the same id. Tapping
 * a row's text toggles the event's acknowledged flag, and that flag also decides whether the text
 * is shown in full.
 */
package app.support;

import app.climate.Diagnostics;
import app.climate.Diagnostics.EventListener;
import app.climate.Diagnostics.ServerEvent;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PacketLogFragment extends ListFragment
{

    public class MessageAdapter extends ArrayAdapter<ServerEvent>
    {
        /**
         * One listener is shared by all rows; the event comes from the view's tag, which getView
         * sets.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v instanceof ElidingTextView)
                {
                    ServerEvent event = (ServerEvent) v.getTag();
                    event.acknowledged = !event.acknowledged;
                    ((ElidingTextView) v).setExpanded(event.acknowledged);
                }
            }
        };

        public MessageAdapter(Context context, List<ServerEvent> events)
        {
            super(context, R.layout.mdgmessage_item, events);
        }

        /**
         * Searches the adapter linearly for an outgoing event with the candidate's id and returns
         * null when there is none.
         */
        private ServerEvent findMatching(ServerEvent candidate)
        {
            ServerEvent event;
            for (int i = 0; i < getCount(); i++)
            {
                event = getItem(i);
                if (!event.incoming
                        && event.id == candidate.id)
                    return event;
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // convertView is a row recycled by the list, so every field below is set again for
            // each position.
            View rowView = convertView;
            // reuse views
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.mdgmessage_item, parent,
                        false);
            }
            LinearLayout container = (LinearLayout) rowView
                    .findViewById(R.id.message_container);
            ServerEvent item = getItem(position);
            ElidingTextView descView = (ElidingTextView) rowView
                    .findViewById(R.id.desc);
            // setExpanded is applied before setText, and setText redisplays in that mode, so a
            // recycled row does not keep the previous event's state.
            descView.setExpanded(item.acknowledged);
            descView.setTag(item);
            descView.setOnClickListener(clickListener);
            descView.setText(item.id + ":" + item.payload);
            container.setGravity(item.incoming ? Gravity.LEFT : Gravity.RIGHT);

            TextView sentView = (TextView) rowView
                    .findViewById(R.id.timestamp_sent);
            TextView receivedView = (TextView) rowView
                    .findViewById(R.id.timestamp_received);

            sentView.setVisibility(item.incoming ? View.GONE : View.VISIBLE);
            receivedView
                    .setVisibility(item.incoming ? View.VISIBLE : View.GONE);

            TextView timeView = item.incoming ? receivedView : sentView;
            timeView.setText(TIME_FORMAT.format(item.timestamp));
            // E.g. an incoming event with id 7 stays black only if an outgoing event with id 7 is
            // present.
            int resourceId = R.color.black;
            if (item.incoming && findMatching(item) == null)
                resourceId = R.color.delivery_failure_red;

            descView.setTextColor(getResources().getColor(resourceId));
            return rowView;
        }
    }

    /**
     * Incoming events are labelled REQUEST and the rest RESPONSE, e.g. "REQUEST 7 - 12:00:01.250
     * ", then a newline, the payload and a blank line.
     */
    public static String formatEntries(List<ServerEvent> entries)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++)
        {
            ServerEvent event = entries.get(i);
            sb.append(event.incoming ? "REQUEST " : "RESPONSE ");
            sb.append(event.id);
            sb.append(" - ");
            sb.append(TIME_FORMAT.format(event.timestamp));
            sb.append(" ");
            sb.append("\n");
            sb.append(event.payload);
            sb.append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Shared by the rows and formatEntries; it formats time of day with milliseconds.
     */
    public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US); 
    private MessageAdapter adapter;
    private ListView listView;
    private EventListener eventListener;
    /**
     * Every event received since the listener was added, kept sorted by id; the list is changed
     * only inside the UI-thread runnable.
     */
    private List<ServerEvent> entries = new ArrayList<Diagnostics.ServerEvent>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The adapter, the list view and the listener are created once. Later calls return the
        // same view. The listener is removed in onDestroy.
        if (adapter == null)
        {
            adapter = new MessageAdapter(getActivity(), new ArrayList<ServerEvent>());
            setListAdapter(adapter);
            listView = (ListView) inflater.inflate(R.layout.fragment_packetlog,
                    container, false);

            eventListener = new EventListener()
            {

                @Override
                public void onEvent(final ServerEvent event)
                {
                    // When the fragment has no activity, the event is dropped and never reaches
                    // entries.
                    final Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                entries.add(event);
                                // Collections.sort is stable, so events with equal ids keep their
                                // arrival order; e.g. id 5 sorts before id 9 because 5 - 9 is
                                // negative.
                                Collections.sort(entries, new Comparator<ServerEvent>(){

                                    public int compareById(ServerEvent lhs, ServerEvent rhs)
                                    {
                                        return lhs.id - rhs.id;
                                    }

                                    @Override
                                    public int compare(ServerEvent lhs,
                                            ServerEvent rhs)
                                    {
                                        return compareById(lhs,rhs);
                                    }}
                                    );
                                // The adapter keeps its own list, so it is refilled from entries
                                // after each change.
                                adapter.clear();
                                adapter.addAll(entries);
                            }
                        });
                }

            };
            Diagnostics.addEventListener(eventListener);

        }
        return listView;
    }

    @Override
    public void onDestroy()
    {
        // Removes the listener so that Diagnostics stops posting events to this fragment.
        Diagnostics.removeEventListener(eventListener);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Relies on onCreateView having created adapter and listView; it reloads from entries and
        // selects the last, highest-id row.
        adapter.clear();
        adapter.addAll(entries);
        listView.setSelection(adapter.getCount() - 1); 
    }
}
