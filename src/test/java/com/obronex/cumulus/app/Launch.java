/*
 * Runs the app once with native graphics and dumps what it shows. It starts MainActivity and waits
 * up to 20 s for the demo home, then runs three more seconds of looper time. It then prints every
 * visible non-empty text, depth first, and renders the decor view and the navigation view's first
 * child to PNG files under target.
 */
package com.obronex.cumulus.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.climate.HomeState;

import com.obronex.cumulus.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: hosts MainActivity as Android would, waits for the demo peer's replies,
 * prints the texts on the screen and writes the screen to target/screen.png (and its three
 * sections side by side to target/screen-sections.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is not checked: if the home never loads, the screen is still printed and
        // written as it stands after the wait.
        DemoApp.idleUntil(() -> HomeState.getInstance().isWorldLoaded());
        // Three seconds of looper time let animations and delayed posts finish before the drawing.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        write(root, "target/screen.png");
        // The menu, circle and rooms sections side by side, as the user scrolls through them.
        write(((ViewGroup) activity.findViewById(R.id.root_navigation_view)).getChildAt(0), "target/screen-sections.png");
    }

    private static void write(View view, String file) throws Exception {
        // The bitmap takes the view's laid-out size; a view with zero width or height makes this
        // call throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
