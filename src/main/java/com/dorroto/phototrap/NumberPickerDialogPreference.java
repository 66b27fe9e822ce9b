/*
 * Dialog-based preference whose layout and behaviour are chosen from its XML "key" attribute:
 * delay, video_length, interval, sense, zoomPhoto/zoomVideo, archivesize, focusmodephoto or
 * focusmodevideo. The constructor sets at most one mode flag plus the dialog layout; "delay" sets
 * no flag. onBindDialogView fills the pickers or radio buttons from default shared preferences.
 * When OK is pressed, onDialogClosed writes the chosen values back in one editor batch. The
 * pickers, focusModeGroup and whileMotion are assigned during binding and read on close, so
 * binding must run first. Per-camera settings append MyPreferenceCat.cameraIndex to the key name.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class NumberPickerDialogPreference extends DialogPreference {
    /**
     * Set only in the constructor. onBindDialogView and onDialogClosed test the flags in the same
     * order, and when none is set both fall through to the delay handling.
     */
    boolean videoLengthMode = false, intervalMode = false, senseMode = false, zoomMode = false;
    /**
     * sensePicker is shared by the video length, sense, zoom and delay modes, all of which bind it
     * to the npSense view.
     */
    NumberPicker sensePicker, minutePicker, secondPicker, archiveUnitPicker, archiveValuePicker;
    private String[] whileMotionValues = { getContext().getString(R.string.whilemotion2), "5", "6", "7", "8","9", "10", "15", "20", "25", "30"};
    private RadioGroup focusModeGroup;
    /**
     * Mirrors the while-motion switch while the dialog is open. onDialogClosed reads it to choose
     * which length key receives the picker value.
     */
    private boolean whileMotion;
    SharedPreferences.Editor editor;
    boolean archiveMode, focusPhotoMode, focusVideoMode;
    /**
     * Comma-separated zoom ratios stored per camera. Entry 0 is the base that the other ratios are
     * divided by or multiplied from.
     */
    List<String> zoomRatios;
    /**
     * Field initializers run after super(context, attrs) returns, so getContext() already has the
     * context here.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogIcon(null);

        // Looks for the attribute named "key"; its value picks the mode and the layout. The first
        // five checks break out of the loop. The archive and focus checks do not, but one value
        // can match only one of them.
        for(int i=0; i<attrs.getAttributeCount();i++) {
            if (attrs.getAttributeName(i).equals("key")) {
                if (attrs.getAttributeValue(i).equals("delay")) {
                    setDialogLayoutResource(R.layout.setvideolength);
                    break;
                }
                if (attrs.getAttributeValue(i).equals("video_length")) {
                    videoLengthMode = true;
                    setDialogLayoutResource(R.layout.setvideolength);
                    break;
                }
                if (attrs.getAttributeValue(i).equals("interval")) {
                    intervalMode = true;
                    setDialogLayoutResource(R.layout.interval);
                    break;
                }
                if (attrs.getAttributeValue(i).equals("sense")) {
                    senseMode = true;
                    setDialogLayoutResource(R.layout.setvideolength);
                    break;
                }
                if (attrs.getAttributeValue(i).equals("zoomPhoto")||attrs.getAttributeValue(i).equals("zoomVideo")) {
                    // This list uses the camera id in "CurrentCamId". onBindDialogView reloads it
                    // with MyPreferenceCat.cameraIndex before it is ever read.
                    zoomRatios = Arrays.asList(prefs.getString("zoomRatio" + prefs.getInt("CurrentCamId", 0), "").split(","));
                    zoomMode = true;
                    setDialogLayoutResource(R.layout.setvideolength);
                    break;
                }
                if (attrs.getAttributeValue(i).equals("archivesize")) {
                    archiveMode = true;
                    setDialogLayoutResource(R.layout.archivesize);
                }
                if (attrs.getAttributeValue(i).equals("focusmodephoto"))
                {
                    focusPhotoMode = true;
                    setDialogLayoutResource(R.layout.focusmode);
                }
                if (attrs.getAttributeValue(i).equals("focusmodevideo"))
                {
                    focusVideoMode = true;
                    setDialogLayoutResource(R.layout.focusmode);
                }
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if(videoLengthMode){
            sensePicker = (NumberPicker) view.findViewById(R.id.npSense);
            sensePicker.setMinValue(0);
            // Picker indexes 0..9 stand for these ten lengths. The stored length is converted to
            // an index below, and back to a length in onDialogClosed.
            String[] displayedValues  = new String[] { "5", "6", "7",
                    "8","9", "10", "15", "20", "25", "30"};
            sensePicker.setDisplayedValues(displayedValues);
            sensePicker.setMaxValue(9);
            sensePicker.setEnabled(true);
            view.findViewById(R.id.textView60).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textView59).setVisibility(View.VISIBLE);

            SwitchCompat chbxWhileMotion = (SwitchCompat) view.findViewById(R.id.chbxwhilemotion);
            chbxWhileMotion.setVisibility(View.VISIBLE);
            ColorStateList thumbColorStateList = ContextCompat.getColorStateList(getContext(), R.color.switch_colors);
            ColorStateList trackColorStateList = ContextCompat.getColorStateList(getContext(), R.color.switch_track_colors);
            chbxWhileMotion.setThumbTintList(thumbColorStateList);
            chbxWhileMotion.setTrackTintList(trackColorStateList);

            if (prefs.getString("video_mode", "definedlength").equals("whilemotion")) {
                chbxWhileMotion.setChecked(true);
                whileMotion = true;
                view.findViewById(R.id.txtwhilemotion).setVisibility(View.VISIBLE);
                int initialValue;
                // Length-to-index mapping: 5..9 become indexes 0..4, and 10 or more become
                // value/5+3. So 10 maps to 5, 15 to 6 and 30 to 9. Anything under 5 falls back to
                // index 0. The else branch and the switch listener repeat the same mapping.
                if(prefs.getInt("whilemotion_length", 5)>=5 && prefs.getInt("whilemotion_length", 5)<10)
                    initialValue = prefs.getInt("whilemotion_length", 5) - 5;
                else if(prefs.getInt("whilemotion_length", 5)>=10)
                    initialValue = prefs.getInt("whilemotion_length", 5) / 5 + 3;
                else
                    initialValue = 0;
                sensePicker.setValue(initialValue);
            }
            else {
                whileMotion = false;
                int initialValue;
                if(prefs.getInt("video_length", 5)>=5 && prefs.getInt("video_length", 5)<10)
                    initialValue = prefs.getInt("video_length", 5) - 5;
                else if(prefs.getInt("video_length", 5)>=10)
                    initialValue = prefs.getInt("video_length", 5) / 5 + 3;
                else
                    initialValue = 0;
                sensePicker.setValue(initialValue);
            }

            // Toggling the switch reloads the picker from the stored length of the newly chosen
            // mode. Picker changes made in the other mode but not yet saved are discarded.
            chbxWhileMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        whileMotion = true;
                        view.findViewById(R.id.txtwhilemotion).setVisibility(View.VISIBLE);
                        sensePicker.setValue(prefs.getInt("whilemotion_length", 5));
                        int value;
                        if(prefs.getInt("whilemotion_length", 5)>=5 && prefs.getInt("whilemotion_length", 5)<10)
                            value = prefs.getInt("whilemotion_length", 5) - 5;
                        else if(prefs.getInt("whilemotion_length", 5)>=10)
                            value =  prefs.getInt("whilemotion_length", 5) / 5 + 3;
                        else
                            value = 0;
                        sensePicker.setValue (value);
                    } else {
                        whileMotion = false;
                        view.findViewById(R.id.txtwhilemotion).setVisibility(View.GONE);
                        int value;
                        if(prefs.getInt("video_length", 5)>=5 && prefs.getInt("video_length", 5)<10)
                            value = prefs.getInt("video_length", 5) - 5;
                        else if(prefs.getInt("video_length", 5)>=10)
                            value =  prefs.getInt("video_length", 5) / 5 + 3;
                        else
                            value = 0;
                        sensePicker.setValue (value);
                    }

                }
            });
        }
        else if(intervalMode){
            minutePicker = (NumberPicker) view.findViewById(R.id.npM);
            secondPicker = (NumberPicker) view.findViewById(R.id.npS);

            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
            minutePicker.setEnabled(true);
            // "interval" holds a total in seconds, split into minutes and seconds. 75 shows as 1
            // and 15, and the default 15 shows as 0 and 15.
            minutePicker.setValue(prefs.getInt("interval", 15)/60);

            secondPicker.setMinValue(0);
            secondPicker.setMaxValue(59);
            secondPicker.setEnabled(true);
            secondPicker.setValue(prefs.getInt("interval", 15)%60);

        }
        else if(senseMode){
            sensePicker = (NumberPicker) view.findViewById(R.id.npSense);
            sensePicker.setMinValue(1);
            sensePicker.setMaxValue(10);
            sensePicker.setEnabled(true);
            // Sensitivity is stored directly as the picker value in 1..10, with a default of 5.
            sensePicker.setValue(prefs.getInt("sense", 5));
        }
        else if(zoomMode) {
            // Reloaded with the camera chosen in MyPreferenceCat. An empty stored string splits
            // into a single empty entry, and parsing that entry throws NumberFormatException.
            zoomRatios = Arrays.asList(prefs.getString("zoomRatio" + MyPreferenceCat.cameraIndex, "").split(","));
            sensePicker = (NumberPicker) view.findViewById(R.id.npSense);
            // The largest whole-number zoom step is the last ratio divided by the first, rounded.
            // Ratios "100,200,400" give a maximum of 4.
            int maxRatio = Math.round(Float.parseFloat(zoomRatios.get(zoomRatios.size() - 1)) / Float.parseFloat(zoomRatios.get(0)));
            sensePicker.setMinValue(1);
            sensePicker.setMaxValue(maxRatio);
            sensePicker.setEnabled(true);


            // The "zoom" key stores an index into zoomRatios, not a ratio. With the ratios above,
            // index 2 shows as 400/100 = 4.
            int selectedZoomValue = Math.round(Float.parseFloat(zoomRatios.get(prefs.getInt("zoom" + MyPreferenceCat.cameraIndex, 0)))/Float.parseFloat(zoomRatios.get(0)));

            sensePicker.setValue(selectedZoomValue);
        }
        else if(archiveMode){
            archiveUnitPicker = (NumberPicker) view.findViewById(R.id.np1);
            archiveValuePicker = (NumberPicker) view.findViewById(R.id.np2);
            // The stored unit is the picker index: 0 is Days, 1 is No limit, 2 is Hours.
            String displayedValues[]={"Days","No limit","Hours"};
            archiveUnitPicker.setDisplayedValues(displayedValues);
            archiveUnitPicker.setMinValue(0);
            archiveUnitPicker.setMaxValue(2);
            // Choosing "No limit" disables the value picker. NumberPicker.setValue does not notify
            // this listener, so the stored unit is checked again separately right after it is
            // applied.
            archiveUnitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldval, int newVal){
                    if(newVal==1)
                        archiveValuePicker.setEnabled(false);
                    else
                        archiveValuePicker.setEnabled(true);
                }
            });
            // "archivesize" is stored as "unit;value". The default "1;24" means No limit with a
            // value of 24, which leaves the value picker disabled.
            archiveUnitPicker.setValue (Integer.parseInt(prefs.getString("archivesize", "1;24").split(";")[0]));
            if(archiveUnitPicker.getValue()==1)
                archiveValuePicker.setEnabled(false);

            // The 1..24 range is set before setValue because NumberPicker clamps a value to its
            // current range. The unset range is 0..0, which would turn any stored count into 0.
            archiveValuePicker.setMinValue(1);
            archiveValuePicker.setMaxValue(24);
            archiveValuePicker.setValue(Integer.parseInt(prefs.getString("archivesize", "1;24").split(";")[1]));
        }else if(focusPhotoMode){
            focusModeGroup = (RadioGroup) view.findViewById(R.id.rgfocusmode);
            // The stored mode string selects the matching radio button. An unrecognised string
            // leaves every button unchecked.
            switch(prefs.getString("focusModePhoto" + MyPreferenceCat.cameraIndex, "fixed")){
                case "fixed":
                    ((RadioButton) view.findViewById(R.id.fixed)).setChecked(true);
                    break;
                case "infinity":
                    ((RadioButton) view.findViewById(R.id.infinity)).setChecked(true);
                    break;
                case "macro":
                    ((RadioButton) view.findViewById(R.id.macro)).setChecked(true);
                    break;
                case "auto":
                    ((RadioButton) view.findViewById(R.id.auto)).setChecked(true);
                    break;

            }
            // Each option is enabled only when its name occurs in the camera's
            // "supportedFocusModes" string, using a substring test. "auto" is also enabled when
            // continuous-picture is listed.
            view.findViewById(R.id.fixed).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("fixed"));
            view.findViewById(R.id.infinity).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("infinity"));
            view.findViewById(R.id.auto).setEnabled( prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex,"").contains("auto") ||
                    prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex,"").contains("continuous-picture") );
            view.findViewById(R.id.macro).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("macro"));


        }else if(focusVideoMode){
            focusModeGroup = (RadioGroup) view.findViewById(R.id.rgfocusmode);
            switch(prefs.getString("focusModeVideo" + MyPreferenceCat.cameraIndex, "fixed")){
                case "fixed":
                    ((RadioButton) view.findViewById(R.id.fixed)).setChecked(true);
                    break;
                case "infinity":
                    ((RadioButton) view.findViewById(R.id.infinity)).setChecked(true);
                    break;
                case "macro":
                    ((RadioButton) view.findViewById(R.id.macro)).setChecked(true);
                    break;
                case "auto":
                    ((RadioButton) view.findViewById(R.id.auto)).setChecked(true);
                    break;

            }
            // Same enabling rule as for photos, except that "auto" is also enabled when
            // continuous-video is listed.
            view.findViewById(R.id.fixed).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("fixed"));
            view.findViewById(R.id.infinity).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("infinity"));
            view.findViewById(R.id.auto).setEnabled( prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex, "").contains("auto") ||
                    prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex,"").contains("continuous-video") );
            view.findViewById(R.id.macro).setEnabled(prefs.getString("supportedFocusModes"+ MyPreferenceCat.cameraIndex,"").contains("macro"));
        }
        else{
            // "delay" path: the picker range is 0..20 and holds the stored value directly, with a
            // default of 0.
            sensePicker = (NumberPicker) view.findViewById(R.id.npSense);
            sensePicker.setMinValue(0);
            sensePicker.setMaxValue(20);
            sensePicker.setEnabled(true);
            sensePicker.setValue(prefs.getInt("delay", 0));
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel or dismiss writes nothing. Every put goes into one editor that is committed by
        // the single apply() at the end.
        if (positiveResult) {
            editor = prefs.edit();
            if(videoLengthMode) {
                if (whileMotion) {
                    int value;
                    // Index back to length: 0..4 become 5..9, and 5..9 become (index-3)*5, so 5
                    // gives 10 and 9 gives 30. Over the 0..9 picker range this branch and the
                    // defined-length branch give the same results.
                    if(sensePicker.getValue()>=0 && sensePicker.getValue()<5)
                        value = sensePicker.getValue() + 5;
                    else if(sensePicker.getValue()>=5)
                        value = (sensePicker.getValue() - 3) * 5;
                    else
                        value = 0;
                    Log.d("88888", "whilemotion_length "+value);
                    editor.putInt("whilemotion_length", value);
                    editor.putString("video_mode", "whilemotion");
                    // Choosing while-motion also resets "video_length" to 0. In that mode only
                    // "whilemotion_length" carries a length.
                    editor.putInt("video_length", 0);
                }
                else {
                    int value;
                    if(sensePicker.getValue()>=0 && sensePicker.getValue()<=5)
                        value = sensePicker.getValue() + 5;
                    else if(sensePicker.getValue()>5)
                        value = (sensePicker.getValue() - 3) * 5;
                    else
                        value = 0;
                    Log.d("88888", "video_length "+value);
                    editor.putInt("video_length", value);
                    editor.putString("video_mode", "definedlength");
                }
            }
            else if(intervalMode){
                // Back to a total in seconds: 1 minute and 15 seconds is stored as 75. The largest
                // possible value is 59*60+59 = 3599.
                editor.putInt("interval", minutePicker.getValue()*60+secondPicker.getValue());
            }
            else if(senseMode){
                editor.putInt("sense", sensePicker.getValue());
            }
            else if(zoomMode){
                // The requested ratio is the picker value times the first ratio; for example, 3 ×
                // 100 gives 300.
                int zoomIndex = zoomRatios.indexOf(sensePicker.getValue()*Integer.parseInt(zoomRatios.get(0)));
                if(zoomIndex != -1)
                    editor.putInt("zoom" + MyPreferenceCat.cameraIndex, zoomIndex);
                else{
                    // pick the supported ratio closest to the requested one
                    int min = Math.abs((sensePicker.getValue()*Integer.parseInt(zoomRatios.get(0))-Integer.parseInt(zoomRatios.get(0))));

                    String selectedZoomRatio = zoomRatios.get(0);
                    for(String ratio:zoomRatios){
                        int difference = Math.abs((sensePicker.getValue()*Integer.parseInt(zoomRatios.get(0))-(Integer.parseInt(ratio))));
                        if(difference<min){
                            min = difference;
                            selectedZoomRatio = ratio;
                        }
                    }

                    // indexOf returns the first occurrence, so a duplicated ratio string always
                    // resolves to its earliest index.
                    editor.putInt("zoom" + MyPreferenceCat.cameraIndex, zoomRatios.indexOf(selectedZoomRatio));
                }
            }
            else if(archiveMode){
                // Saved in the same "unit;value" form that onBindDialogView parses, including the
                // value when the unit is No limit.
                editor.putString("archivesize", archiveUnitPicker.getValue()+";"+archiveValuePicker.getValue());
            }else if(focusPhotoMode){
                // The checked radio id maps back to the mode string. If no button is checked, no
                // focus key is written.
                switch(focusModeGroup.getCheckedRadioButtonId()){
                    case R.id.fixed:
                        editor.putString("focusModePhoto" + MyPreferenceCat.cameraIndex, "fixed");
                        break;
                    case R.id.macro:
                        editor.putString("focusModePhoto" + MyPreferenceCat.cameraIndex, "macro");
                        break;
                    case R.id.auto:
                        editor.putString("focusModePhoto" + MyPreferenceCat.cameraIndex, "auto");
                        break;
                    case R.id.infinity:
                        editor.putString("focusModePhoto" + MyPreferenceCat.cameraIndex, "infinity");
                }
            }else if(focusVideoMode){
                switch(focusModeGroup.getCheckedRadioButtonId()){
                    case R.id.fixed:
                        editor.putString("focusModeVideo" + MyPreferenceCat.cameraIndex, "fixed");
                        break;
                    case R.id.macro:
                        editor.putString("focusModeVideo" + MyPreferenceCat.cameraIndex, "macro");
                        break;
                    case R.id.auto:
                        editor.putString("focusModeVideo" + MyPreferenceCat.cameraIndex, "auto");
                        break;
                    case R.id.infinity:
                        editor.putString("focusModeVideo" + MyPreferenceCat.cameraIndex, "infinity");
                }
            }
            else {
                // "delay" stores the raw picker value, 0..20.
                editor.putInt("delay", sensePicker.getValue());
            }
            editor.apply();
        }
    }
    @Override
    protected void onClick() {
        super.onClick();
    }
}
