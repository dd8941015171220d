/*
 * Shows text cut to trimLength characters plus "..." while trimmed, or in full when expanded.
 * setText and setTrimLength recompute the short form and redisplay it; setExpanded only switches
 * which stored form is shown.
 */
package app.support;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class ElidingTextView extends TextView
{

    private boolean trimmed = true;
    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    private int trimLength = 20;

    public ElidingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void refreshText()
    {
        // Calls TextView's own setText, so the override below is not entered again.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText()
    {
        return trimmed ? trimmedText : originalText;
    }


    public CharSequence computeTrimmed(CharSequence in)
    {
        // Works on originalText, which setText assigns before calling this; text that is null or
        // no longer than trimLength is returned unchanged.
        if (originalText == null || originalText.length() <= trimLength)
        {
            return originalText;
        }
        // Example: with trimLength 20, a 30-character text becomes its first 20 characters plus
        // "...", 23 in all.
        SpannableStringBuilder builder = new SpannableStringBuilder(originalText, 0, trimLength);
        builder.append("...");
        return builder;
    }

    public CharSequence getOriginalText()
    {
        return originalText;
    }

    public int getTrimLength()
    {
        return trimLength;
    }
    

    public void setExpanded(boolean expand)
    {
        this.trimmed = !expand;
        refreshText();
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        originalText = text;
        trimmedText = computeTrimmed(text);
        // The type is stored so that refreshText can pass it on at every later redisplay.
        bufferType = type;
        refreshText();
    }

    public void setTrimLength(int trimLength)
    {
        this.trimLength = trimLength;
        trimmedText = computeTrimmed(originalText);
        refreshText();
    }

}
