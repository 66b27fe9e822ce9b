/*
 * Robolectric tests for the HelpDialog activity. Each test builds the activity from an intent and
 * takes the dialog it shows on start as the about dialog. It then clicks views in that dialog and
 * checks what follows: the dialogs that open, the preferences written and the intents started. The
 * activity field holds the activity built by the last about() call, so about() must run before
 * anything reads it.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {
    /**
     * This is the Robolectric application shared with the activity, so the default preferences
     * read here are the same ones the dialogs write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HelpDialog activity;

    /** Opens HelpDialog as the trap's menu does and returns its about dialog. */
    private Dialog about() {
        // setup() drives the activity through its start-up lifecycle, so any dialog shown while it
        // starts is already up when the latest dialog is read.
        activity = Robolectric.buildActivity(HelpDialog.class, new Intent(app, HelpDialog.class)).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aboutShowsVersionAndItsTextTogglesTheUpdateCheck() {
        Dialog about = about();
        assertTrue(about.isShowing());
        // textView89 is the about text: aboutmessage formatted with the version name, which is 1.0
        // in this test build.
        TextView text = about.findViewById(R.id.textView89);
        assertEquals(app.getString(R.string.aboutmessage, "1.0"), text.getText().toString());

        text.performClick();
        AlertDialog updates = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{app.getString(R.string.checkupdate)}, shadowOf(updates).getItems());
        // populateItems makes the list view build its rows, so the checked state of item 0 can be
        // read; it is checked while checkUpdates is still unset.
        shadowOf(updates.getListView()).populateItems();
        assertTrue(updates.getListView().isItemChecked(0));
        // Each click on the single item flips checkUpdates: the first stores false, the second
        // true again. The reads use the opposite default each time, so they only pass if the value
        // was really written.
        shadowOf(updates).clickOnItem(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkUpdates", true));
        shadowOf(updates).clickOnItem(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkUpdates", false));
    }

    @Test
    public void usbCheckTellsWhetherThePhoneHostsUsb() {
        Dialog about = about();
        about.findViewById(R.id.llcheckusb).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        // Robolectric reports no USB host feature by default, so the first check shows the red
        // cross and the nousb text.
        assertEquals(View.VISIBLE, check.findViewById(R.id.redcross).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.greentik).getVisibility());
        assertEquals(app.getString(R.string.nousb), ((TextView) check.findViewById(R.id.hasusbtxt)).getText().toString());
        // btnSendMode closes only the check dialog; the about dialog stays up for the second
        // check.
        check.findViewById(R.id.btnSendMode).performClick();
        assertFalse(check.isShowing());
        assertTrue(about.isShowing());

        // With the feature switched on, a fresh click builds a new check dialog, which is read
        // again as the latest.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        about.findViewById(R.id.llcheckusb).performClick();
        check = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, check.findViewById(R.id.greentik).getVisibility());
        assertEquals(View.VISIBLE, check.findViewById(R.id.otgcableimg).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.redcross).getVisibility());
        // The extra hint is for Android 10 only.
        assertEquals(View.GONE, check.findViewById(R.id.textView57).getVisibility());
        assertEquals(app.getString(R.string.hasusb), ((TextView) check.findViewById(R.id.hasusbtxt)).getText().toString());
    }

    @Test
    public void buttonsMailSupportOpenPrivacyAndClose() {
        Dialog about = about();
        about.findViewById(R.id.button14).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call reads the intent
        // started after it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT. The mailto: data carries no address;
        // the recipient travels in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Phototrap 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        about.findViewById(R.id.button13).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), privacy.getComponent().getClassName());
        // The privacy intent is replayed into a real PrivacyPolicy activity to check that its
        // window shows settings_privacytext.
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, privacy).setup().get();
        assertTrue(shadowOf(policy.getWindow().getDecorView()).innerText().contains(app.getString(R.string.settings_privacytext)));

        about.findViewById(R.id.btnSendMode).performClick();
        // The looper is idled so callbacks queued by the close click run before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
