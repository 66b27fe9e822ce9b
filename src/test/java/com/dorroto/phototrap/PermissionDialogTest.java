/*
 * Drives the PermissionDialog activity under Robolectric, passing the kind of permission as a
 * "permission" extra, and checks the dialog it shows and what follows a tap. The helper ask builds
 * the activity through setup, so the dialog is already showing when a test reads
 * ShadowAlertDialog's latest dialog. After each button tap the main looper is idled, so work
 * posted by the click has run before the request and the finishing state are read. The first test
 * walks a table of kinds; the second covers an unrecognised kind and a missing extra.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * When permission is null the extra is left off entirely, which is how the second test reaches
     * the no-kind case rather than passing some sentinel string.
     */
    private PermissionDialog ask(String permission) {
        Intent intent = new Intent(app, PermissionDialog.class);
        if (permission != null) intent.putExtra("permission", permission);
        return Robolectric.buildActivity(PermissionDialog.class, intent).setup().get();
    }

    @Test
    public void eachKindExplainsAndRequestsItsPermissions() {
        // Each row is {extra value, expected message resource, expected request code, expected
        // permissions}; audiovideo is the only row asking for two, camera before audio, and
        // assertArrayEquals makes that order part of the check.
        Object[][] kinds = {
                {"phonestate", R.string.phonestatepermission, 99, new String[]{Manifest.permission.READ_PHONE_STATE}},
                {"readsms", R.string.readsmspermission, 94, new String[]{Manifest.permission.READ_SMS}},
                {"sendsms", R.string.sendsmspermission, 93, new String[]{Manifest.permission.SEND_SMS}},
                {"file", R.string.externalstoragepermission, 98, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}},
                {"audiovideo", R.string.audiovideopermission, 97, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}},
                {"audio", R.string.audiopermission, 96, new String[]{Manifest.permission.RECORD_AUDIO}},
                {"video", R.string.videopermission, 95, new String[]{Manifest.permission.CAMERA}},
        };
        for (Object[] kind : kinds) {
            PermissionDialog activity = ask((String) kind[0]);
            // Each pass opens a new activity, so the newest dialog in the process is that
            // activity's dialog.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString((Integer) kind[1]), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Without this idle the permission request made by the click would not yet be recorded
            // on the shadow activity.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The kind is the failure message, so a mismatch names its row, for example "file"
            // when the code is not 98.
            assertEquals((String) kind[0], kind[2], request.requestCode);
            assertArrayEquals((String[]) kind[3], request.requestedPermissions);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void unknownKindOnlyCancelsAndNoKindShowsNothing() {
        PermissionDialog activity = ask("contacts");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For an unknown kind a dialog still appears, but its positive button is gone, leaving
        // cancel as the only way out, and no request may follow.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Clears the remembered latest dialog, so the null check below proves the activity without
        // an extra shows none rather than finding the contacts dialog again.
        ShadowAlertDialog.reset();
        assertTrue(ask(null).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
