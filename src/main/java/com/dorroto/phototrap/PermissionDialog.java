/*
 * Shows a rationale dialog for the runtime permission named by the "permission" string extra. If
 * the user agrees, it requests the matching Android permission. Each recognised name gets its own
 * message and request code: phonestate, readsms, sendsms, file, audiovideo, audio or video, with
 * codes 93 to 99. The activity finishes right after calling requestPermissions and does not
 * override onRequestPermissionsResult, so the outcome is not handled in this class. A missing
 * extra finishes the activity before any dialog is built.
 */
package com.dorroto.phototrap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PermissionDialog extends Activity{
    int permissionRequestCode=0;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String permission = intent.getStringExtra("permission");
        // Launching without the extra closes the activity immediately and shows nothing.
        if(permission==null) {
            finish();
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.warning);

            // Only exact, case-sensitive names match. An unrecognised name gets no message and no
            // grant button, so the dialog shows just the title and the cancel button.
            if(permission.equals("phonestate")){
                alertDialog.setMessage(getString(R.string.phonestatepermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each permission has its own request code, which keeps the requests
                        // distinguishable. finish() runs right after the request, so this activity
                        // does not stay open once the system prompt appears.
                        requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 99);
                        finish();
                    }
                });
            }else if(permission.equals("readsms")){
                alertDialog.setMessage(getString(R.string.readsmspermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.READ_SMS }, 94);
                        finish();
                    }
                });
            }
            else if(permission.equals("sendsms")){
                alertDialog.setMessage(getString(R.string.sendsmspermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.SEND_SMS }, 93);
                        finish();
                    }
                });
            }
            else if(permission.equals("file")){
                alertDialog.setMessage(getString(R.string.externalstoragepermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // WRITE_EXTERNAL_STORAGE is requested alone under code 98.
                        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 98);
                        finish();
                    }
                });
            }
            else if(permission.equals("audiovideo")){
                alertDialog.setMessage(getString(R.string.audiovideopermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Camera and microphone are requested together in a single system prompt
                        // under one code, 97. The "audio" and "video" names request them
                        // separately.
                        requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 97);
                        finish();
                    }
                });            }
            else if(permission.equals("audio")){
                alertDialog.setMessage(getString(R.string.audiopermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 96);
                        finish();
                    }
                });
            }
            else if(permission.equals("video")){
                alertDialog.setMessage(getString(R.string.videopermission));
                alertDialog.setPositiveButton(getString(R.string.grantpermission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.CAMERA }, 95);
                        finish();
                    }
                });
            }
        // Cancel, the back key or a touch outside only closes the activity, and no permission is
        // requested.
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });


        // The dialog is the activity's only UI; no content view is set. Every path out of it
        // (grant, cancel, back key or outside touch) ends in finish().
        alertDialog.create().show();
    }
}
