/*
 * Builds one onboarding pager page, either by inflating a layout resource or, when no layout is
 * set, by centring a large text view inside a full-size linear layout. The static factories create
 * an instance and set its resource ids and optional binder. onCreateView then chooses the branch
 * and hands the finished view to that binder.
 */
package ui.onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.cumulus.R;

public final class PageFragment extends Fragment {

    /**
     * Receives the page's root view right after it is built, so the caller can look up child views
     * and attach listeners to them.
     */
    public interface ViewBinder {
        void bind(View v);
    }

    static public Fragment newTextPage(int textId) {
        PageFragment pf = new PageFragment();
        pf.textRes = textId;
        return pf;
    }

    static public Fragment newLayoutPage(int layoutId) {
        return newLayoutPageWithCallback(layoutId, null);
    }

    static public Fragment newLayoutPageWithCallback(int layoutId, ViewBinder callback) {
        PageFragment pf = new PageFragment();
        pf.layoutRes = layoutId;
        pf.callback = callback;
        return pf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;

        // A layout id takes priority over a text id, and a fragment from newTextPage has layoutRes
        // zero, so it takes the text branch.
        if (layoutRes != 0) {
            v = inflater.inflate(layoutRes, container, false);
        } else {

            TextView tv = new TextView(getActivity());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(30);
            tv.setTextColor(getResources().getColor(R.color.button_text));

            // If both ids are zero, the text view is left empty.
            if (textRes != 0) {
                tv.setText(textRes);
            }

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(tv);

            v = linearLayout;
        }

        // This runs for either branch, and factories that pass a null binder, such as
        // newLayoutPage, skip binding.
        if (callback != null) {
            callback.bind(v);
        }

        return v;
    }

    // Deliberately does not call super.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("Android4Bug", true);
    }

    private int textRes;
    private int layoutRes;
    private ViewBinder callback;
}
