/*
 * Stateless helpers that format a temperature into a TextView and colour the three standard
 * AlertDialog buttons.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.text.NumberFormat;

/**
 * Static helpers that show values and dialog texts in the app's style.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * Shows a temperature with at most one decimal and the unit, for example "21.5 ºC".
     */
    public static void setTemperature(TextView view, double temperature) {
        // The default-locale number format is used, so the decimal separator follows the device
        // locale. With at most one fraction digit, 21.0 shows as "21".
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        view.setText(format.format(temperature) + " \u00baC");
    }

    /**
     * Colours the buttons of a dialog. Call it after show(), when the buttons exist.
     */
    public static void applyDialogTextStyle(AlertDialog dialog, Resources resources) {
        int color = resources.getColor(R.color.dialog_button_text);
        int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL };
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            // A dialog returns no button for a kind it was not given, so those kinds are skipped.
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
