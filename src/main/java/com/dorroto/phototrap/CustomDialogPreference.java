/*
 * Runs a settings dialog where the user switches custom STUN and TURN servers on or off and enters
 * the server addresses and TURN credentials, all kept in the default shared preferences. The
 * constructor picks the turnsettings layout when the XML key attribute is "turn". onBindDialogView
 * then loads the stored values into the fields and wires the two switches to enable, fill or hide
 * the matching inputs. onDialogClosed writes the fields back only when OK is pressed and rebuilds
 * the summary of the "turn" preference from what was saved. The view references captured at bind
 * time are the ones read at close.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public class CustomDialogPreference extends DialogPreference {
    Context context;
    /**
     * Default shared preferences, read when the dialog is bound, written when it closes and
     * re-read by the switch listeners.
     */
    SharedPreferences preferences;
    /**
     * Set in onBindDialogView and read in onDialogClosed, so they refer to the views of the dialog
     * currently open.
     */
    private Switch stunSwitch;
    private Switch turnSwitch;
    private EditText stunServerField;
    private EditText turnServerField;
    private EditText turnUsernameField;
    private EditText turnPasswordField;

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogIcon(null);
        // Scans the raw XML attributes for one named exactly "key" with the value "turn" (for
        // example android:key="turn"); the first match sets the layout and stops the loop.
        for(int i=0; i< attrs.getAttributeCount(); i++) {
            if((attrs.getAttributeName(i).equals("key"))&&(attrs.getAttributeValue(i).equals("turn"))) {
                setDialogLayoutResource(R.layout.turnsettings);
                break;
            }
        }
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        // Cached here because onDialogClosed reads these views after the dialog's own view is gone
        // from this method's scope.
        stunSwitch=view.findViewById(R.id.switch3);
        turnSwitch=view.findViewById(R.id.switch4);
        stunServerField=view.findViewById(R.id.editText5);
        turnServerField=view.findViewById(R.id.editText6);
        turnUsernameField=view.findViewById(R.id.editText7);
        turnPasswordField=view.findViewById(R.id.editText8);
        // With STUN off, the field is disabled and shows a placeholder; onDialogClosed checks the
        // switch before reading the text, so the placeholder is never stored as a server.
        if(preferences.getBoolean("stun",false)) {
            stunSwitch.setChecked(true);
            ((EditText) view.findViewById(R.id.editText5)).setText(preferences.getString("stunserver", ""));
        }
        else {
            stunSwitch.setChecked(false);
            ((EditText) view.findViewById(R.id.editText5)).setText("Default server is used");
            view.findViewById(R.id.editText5).setEnabled(false);
        }
        // Toggling refills the field from the stored "stunserver" value, so text typed earlier in
        // the same dialog is replaced rather than kept.
        stunSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.findViewById(R.id.editText5).setEnabled(isChecked);
                if(isChecked) ((EditText) view.findViewById(R.id.editText5)).setText(preferences.getString("stunserver",""));
                else ((EditText) view.findViewById(R.id.editText5)).setText("Default server is used");
            }
        });
        // With TURN off, the server field is disabled with a placeholder and the username and
        // password fields are hidden, along with the two text views beside them.
        if(preferences.getBoolean("turn",false)) {
            turnSwitch.setChecked(true);
            ((EditText) view.findViewById(R.id.editText6)).setText(preferences.getString("turnserver",""));
            ((EditText) view.findViewById(R.id.editText7)).setText(preferences.getString("turnusername",""));
            ((EditText) view.findViewById(R.id.editText8)).setText(preferences.getString("turnuserpwd",""));
        }
        else {
            turnSwitch.setChecked(false);
            view.findViewById(R.id.editText6).setEnabled(false);
            ((EditText) view.findViewById(R.id.editText6)).setText("Default server is used");
            view.findViewById(R.id.editText7).setVisibility(View.GONE);
            view.findViewById(R.id.editText8).setVisibility(View.GONE);
            view.findViewById(R.id.textView33).setVisibility(View.GONE);
            view.findViewById(R.id.textView39).setVisibility(View.GONE);
        }
        // Mirrors the initial TURN state on every toggle: on restores the stored server and shows
        // the credential rows, off puts back the placeholder and hides them.
        turnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.findViewById(R.id.editText6).setEnabled(isChecked);
                if(isChecked) {
                    ((EditText) view.findViewById(R.id.editText6)).setText(preferences.getString("turnserver",""));
                    view.findViewById(R.id.editText7).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.editText8).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textView33).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textView39).setVisibility(View.VISIBLE);
                }
                else {
                    ((EditText) view.findViewById(R.id.editText6)).setText("Default server is used");
                    view.findViewById(R.id.editText7).setVisibility(View.GONE);
                    view.findViewById(R.id.editText8).setVisibility(View.GONE);
                    view.findViewById(R.id.textView33).setVisibility(View.GONE);
                    view.findViewById(R.id.textView39).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only OK persists anything; cancelling leaves every stored key and the summary untouched.
        if(positiveResult) {
            // STUN counts as on only with the switch on and a non-empty field; for example switch
            // on with an empty field stores stun=false, keeps the old "stunserver" and shows
            // "STUN: default".
            if(stunSwitch.isChecked() & (stunServerField.getText().toString().length()>0)) {
                preferences.edit().putBoolean("stun", true).apply();
                preferences.edit().putString("stunserver", stunServerField.getText().toString()).apply();
                // The summary is replaced here, and the TURN line is appended to it below, so the
                // STUN step must run first.
                this.findPreferenceInHierarchy("turn").setSummary("STUN: "+stunServerField.getText().toString());
            }
            else {
                preferences.edit().putBoolean("stun", false).apply();
                this.findPreferenceInHierarchy("turn").setSummary("STUN: default");
            }
            // With the switch on, all three TURN strings are saved even if some are empty, but
            // "turn" becomes true only when all three are filled. For example, server and username
            // filled with an empty password saves them, stores turn=false and appends "TURN:
            // default".
            if(turnSwitch.isChecked()) {
                preferences.edit().putString("turnserver", turnServerField.getText().toString()).apply();
                preferences.edit().putString("turnusername", turnUsernameField.getText().toString()).apply();
                preferences.edit().putString("turnuserpwd", turnPasswordField.getText().toString()).apply();
                if((turnServerField.getText().toString().length()>0)&(turnUsernameField.getText().toString().length()>0)&(turnPasswordField.getText().toString().length()>0)) {
                    preferences.edit().putBoolean("turn", true).apply();
                    // Appends to the STUN summary set above, giving two lines such as "STUN:
                    // default" and "TURN: <server>".
                    this.findPreferenceInHierarchy("turn").setSummary(this.findPreferenceInHierarchy("turn").getSummary()+"\nTURN: "+turnServerField.getText().toString());
                }
                else {
                    preferences.edit().putBoolean("turn", false).apply();
                    this.findPreferenceInHierarchy("turn").setSummary(this.findPreferenceInHierarchy("turn").getSummary()+"\nTURN: default");
                }
            }
            else {
                preferences.edit().putBoolean("turn", false).apply();
                this.findPreferenceInHierarchy("turn").setSummary(this.findPreferenceInHierarchy("turn").getSummary()+"\nTURN: default");
            }
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
    }
}
