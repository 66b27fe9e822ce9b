/*
 * Robolectric tests of the forcedUpdate activity, opened with the action "forced" or "update" and
 * an "address" extra as the update check opens it. prompt clears the static exitRequested flag and
 * builds the activity. The tests read the dialog it shows and check what cancelling it or pressing
 * its buttons does to the flag, the services, the activities started and the activity itself.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {
    private static final String ADDRESS = "https://example.org/updates/app-2.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the prompt the way the trap's update check does. */
    private forcedUpdate prompt(String action) {
        // exitRequested is static and a forced cancel sets it, so it is cleared before each
        // prompt.
        MainActivity.exitRequested = false;
        return Robolectric.buildActivity(forcedUpdate.class,
                new Intent(app, forcedUpdate.class).setAction(action).putExtra("address", ADDRESS)).setup().get();
    }

    private static void idle() {
        // The dialog's handlers take effect through posted main-looper work, which runs only when
        // the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forcedUpdateHasNoCancelAndLeavingItEndsTheApp() {
        forcedUpdate activity = prompt("forced");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.forcedupdatetext), shadowOf(dialog).getMessage().toString());
        // With the negative button gone, cancelling the dialog is the only way out other than
        // updating.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Cancelling is expected to request the app's exit, stop HeadSetService and finish the
        // activity.
        dialog.cancel();
        idle();
        assertTrue(MainActivity.exitRequested);
        assertEquals(HeadSetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateOpensTheAddressOrJustCloses() {
        forcedUpdate activity = prompt("update");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.notforcedupdatetext), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button is expected to start a chooser that wraps a view intent on the
        // address.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ADDRESS, install.getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.exitRequested);

        activity = prompt("update");
        // In the optional case the negative button only finishes the activity: nothing is started
        // and no exit is requested.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MainActivity.exitRequested);
    }
}
