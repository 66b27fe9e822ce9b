/*
 * Opens MainActivity with the launcher's intent under Robolectric, prints its title, its visible
 * texts and its visible menu items to standard output, and saves a PNG of the whole window. The
 * steps run in order: the activity is set up and shown, print() walks the view tree, the options
 * menu is filled by hand, and then the decor view is drawn into a bitmap.
 */
package com.dorroto.phototrap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README: "Start the app"): launches the launcher activity as the
 * launcher does, prints what its screen shows and writes a PNG of it to target/screenshots/.
 * Not a test of its own: surefire's default includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (title: " + activity.getSupportActionBar().getTitle()
                + ", subtitle: " + activity.getSupportActionBar().getSubtitle() + ")");
        print(root);
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main-activity.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints the tree depth first; an invisible or gone view is skipped together with all of its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // The order of the checks matters because EditText and CompoundButton both extend
            // TextView and CompoundButton extends Button: a CheckBox checked first as a Button
            // would print as "button" instead of "checkbox: [x] label".
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "checkbox"
                    : view instanceof Button ? "button" : "text";
            String text = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            // Empty texts are dropped, but an empty field still prints as "field: ", and a
            // checkbox always prints because of its prefix.
            if (!text.isEmpty() || view instanceof EditText) System.out.println(kind + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
