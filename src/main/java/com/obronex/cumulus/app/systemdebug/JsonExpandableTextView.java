package com.obronex.cumulus.app.systemdebug;

import app.support.ElidingTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Expanding text view that extract some values from a Json string to be displayed in eliding mode */
public class JsonExpandableTextView extends ElidingTextView {

    public static final String TAG = JsonExpandableTextView.class.getName();

    public JsonExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static Pattern uriPattern = Pattern.compile(".*\"uri\": ?\"([^\"]+).*");
    static Pattern statusPattern= Pattern.compile(".*\"status\": ?([\\d]+).*");
    static Pattern prefixPattern = Pattern.compile("(\\d+):.*");

    
    /** Shows the "uri" or else the "status" value of the json text, prefixed by its leading number if there is one */
    @Override
    public CharSequence computeTrimmed(CharSequence text) {

        // Newlines are stripped because "." does not match line terminators, so the whole-string
        // patterns would fail on multi-line json.
        String input = text.toString().replace("\n", "");

        // The parent's trimmed text is kept when neither "uri" nor "status" matches, or when
        // matching throws.
        CharSequence trimmed = super.computeTrimmed(text);

        try {

            Matcher m = uriPattern.matcher(input);
            if (m.matches()) {
                trimmed = m.group(1);
            } else {
                Matcher mt = statusPattern.matcher(input);
                if (mt.matches()) {
                    trimmed = mt.group(1);
                }
            }

            // For example, "12: {\"uri\": \"/api/rooms\"}" becomes "12 - /api/rooms".
            Matcher mp = prefixPattern.matcher(input);
            if (mp.matches()) {
                trimmed = mp.group(1) + " - " + trimmed;
            }

        } catch (Throwable t) {
            Log.e(TAG, "unable to trim json text " + text, t);
        }
        return trimmed;
    }

}
