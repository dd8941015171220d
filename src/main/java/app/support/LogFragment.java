/*
 * Shows diagnostics log lines in a scrolling text view. A listener registered with Diagnostics on
 * the first view creation stores every line in entries. While the fragment is resumed, the
 * listener also appends the line on the UI thread and scrolls down only if the view was already at
 * the bottom. Lines that arrive while paused are kept, and onResume rebuilds the whole text from
 * entries. The listener's calling thread and the UI thread share entries, guarded by synchronizing
 * on the list.
 */
package app.support;

import app.climate.Diagnostics;
import app.climate.Diagnostics.LogLine;
import app.climate.Diagnostics.LogListener;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogFragment extends Fragment
{

    /**
     * True between onResume and onPause; it gates every write to the views.
     */
    private boolean resumed;
    private TextView logView;
    private List<LogLine> entries = new ArrayList<Diagnostics.LogLine>();
    private ScrollView scrollView;
    private LinearLayout container;
    private TextView emptyView;
    private LogListener logListener;
    static public final int INITIAL_INDEX = 0;
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "HH:mm:ss.SSS", Locale.US);

    /**
     * Writes one line as time, colon and text, e.g. "12:00:01.250: started".
     */
    private void appendIfResumed(LogLine line)
    {
        if (resumed)
        {
            hideEmptyHint();
            logView.append(TIME_FORMAT.format(line.timestamp) + ": " + line.text
                    + "\n");
        }
    }
    
    private void hideEmptyHint()
    {
      if (emptyView.getVisibility() == View.VISIBLE)
      {
          emptyView.setVisibility(View.GONE);
      }        
    }

    /** Forgets the lines kept and shown, so the page shows the empty hint again. */
    public void clear()
    {
        synchronized (entries)
        {
            entries.clear();
        }
        // logView is null until onCreateView has run; only then are the views reset.
        if (logView != null)
        {
            logView.setText("");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry becomes its time, a space and a newline, then the text, then a blank line.
     */
    public static String formatEntries(List<LogLine> entries)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = INITIAL_INDEX; i < entries.size(); i++)
        {
            LogLine event = entries.get(i);
            sb.append(TIME_FORMAT.format(event.timestamp));
            sb.append(" ");
            sb.append("\n");
            sb.append(event.text);
            sb.append("\n\n");
        }
        return sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_logs, container, false);
        // Views are looked up in each new layout; the listener is added only once per fragment
        // instance and removed in onDestroy.
        emptyView = (TextView) root.findViewById(R.id.empty_hint);
        logView = (TextView) root.findViewById(R.id.listView);
        scrollView = (ScrollView) root.findViewById(R.id.scroll);

        this.container = (LinearLayout) root.findViewById(R.id.container);

        if (logListener == null)
        {
            logListener = new LogListener()
            {
                @Override
                public void onLog(LogLine entry)
                {
                    synchronized (entries)
                    {
                        entries.add(entry);
                    }
                    // The line is kept even when paused or detached; it is shown here only when
                    // resumed and attached to an activity.
                    final Activity activity = getActivity();
                    if (resumed && activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            // At bottom when the visible part reaches the end of the text, e.g.
                            // scrollY 400 plus height 600 against a 1000-pixel log view.
                            private boolean isAtBottom()
                            {
                                return scrollView.getScrollY()
                                        + scrollView.getHeight() >= logView
                                        .getHeight();
                            }

                            private void scrollToBottom()
                            {
                                if (resumed)
                                {
                                    // Posted to the view so that the scroll runs after the new
                                    // line has been laid out.
                                    logView.post(new Runnable(){

                                        @Override
                                        public void run()
                                        {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);                                            
                                        }});
                                }
                            }

                            @Override
                            public void run()
                            {
                                hideEmptyHint();
                                // Checked before appending, because the appended line makes
                                // logView taller and would turn the test false.
                                boolean atBottom = isAtBottom();
                                appendIfResumed(entry);
                                if (atBottom)
                                {
                                    scrollToBottom();
                                }
                            }
                        });
                    }
                }
            };
            Diagnostics.addLogListener(logListener);
        }
        return root;
    }

    @Override
    public void onDestroy()
    {
        // Removes the listener added in onCreateView so that Diagnostics stops calling into this
        // fragment.
        Diagnostics.removeLogListener(logListener);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
        if (logView != null)
        {
            // Clears the view and replays all kept lines, including those that arrived while
            // paused, under the list lock so that the listener cannot add to the list meanwhile.
            logView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (entries)
                    {
                        logView.setText("");
                        for (LogLine entry : entries)
                        {
                            appendIfResumed(entry);
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only this flag is written; super.onSaveInstanceState is not called.
        outState.putBoolean("Android4Bug", true);
    }


}
