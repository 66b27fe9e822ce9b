/*
 * Runs an activity that sets no content of its own and only shows an about dialog, finishing when
 * that dialog is closed, cancelled or dismissed. onCreate reads two community-group links from
 * AuthManager's remote config, falling back to fixed links, and fills the dialog with the app
 * version. It then chooses by device language which group link to offer, and whether to open it
 * through an installed social app or any viewer. Other handlers open an update-check toggle, a USB
 * host capability check, a support email chooser and the privacy policy screen. onDestroy
 * dismisses whichever of the two dialogs is still showing.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;

import app.services.AuthManager;

public class HelpDialog extends AppCompatActivity {
    /**
     * Start empty so that a missing remote config falls through to the fixed links in onCreate.
     */
    String facebookUrl="";
    String vkUrl="";
    /**
     * Kept as fields so onDestroy can dismiss them; checkUsbDialog stays null until the USB check
     * is first opened.
     */
    private Dialog aboutDialog,checkUsbDialog;
    private String versionName;

    /**
     * Asks the package manager which activities can view the URL and returns true only if one of
     * them belongs to either of the two package names checked below; browsers and other handlers
     * do not count, and entries without activityInfo are skipped.
     */
    private boolean isHandledBySocialApp(String url) {
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list= getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            if(info.activityInfo==null) continue;
            if (info.activityInfo.packageName.equals("com.vkontakte.android")) {
                return true;
            }
            else if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null config leaves both links empty, and so does a config that returns an empty
        // string; either way the fallback links below take over.
        if(AuthManager.remoteConfig!=null) {
            facebookUrl = AuthManager.remoteConfig.getString("phototrapfacebookgroup");
            vkUrl = AuthManager.remoteConfig.getString("phototrapvkgroup");
        }
        if(facebookUrl.equals("")) facebookUrl="https://www.facebook.com/groups/examplegroup/";
        if(vkUrl.equals("")) vkUrl="https://vk.com/examplegroup";
        // On lookup failure versionName becomes empty, so the about message and the email subject
        // can still be built.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName="";
        }
        aboutDialog=new Dialog(this, R.style.DialogRoundedCornersNoTitle);
        final View view=getLayoutInflater().inflate(R.layout.about, null);
        aboutDialog.setContentView(view);
        // Sizes the dialog window to its content rather than the theme's default width.
        aboutDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) view.findViewById(R.id.textView89)).setText(getString(R.string.aboutmessage, versionName));
        // Tapping the about text opens an alert with one checkbox bound to "checkUpdates", which
        // defaults to true. Each toggle is written at once, which is why the OK button has nothing
        // left to do.
        view.findViewById(R.id.textView89).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(HelpDialog.this,R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.information).setMultiChoiceItems(new CharSequence[]{getString(R.string.checkupdate)},
                        new boolean[]{PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).getBoolean("checkUpdates",true)}, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                                if(isChecked) PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).edit().putBoolean("checkUpdates", true).apply();
                                else PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).edit().putBoolean("checkUpdates", false).apply();
                            }
                        }
                ).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        // For device language "ru" or "be", vkUrl is tried first and facebookUrl second, each
        // opened through its social app when one handles it. If neither app handles its link, the
        // text button opens vkUrl in any viewer.
        if(Locale.getDefault().getLanguage().equals("ru")||(Locale.getDefault().getLanguage().equals("be"))) {
            if(!vkUrl.equals("")) {
                if(isHandledBySocialApp(vkUrl)) {
                    // The text button is hidden but keeps its space (INVISIBLE), and the icon
                    // shown in its place launches the app.
                    view.findViewById(R.id.button115).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.imageViewBK).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.imageViewBK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl));
                            // Restricting the intent to this package makes the social app open the
                            // link instead of a chooser or browser.
                            intent.setPackage("com.vkontakte.android");
                            startActivity(intent);
                        }
                    });
                }
                else if(!facebookUrl.equals("")) {
                    if(isHandledBySocialApp(facebookUrl)) {
                        view.findViewById(R.id.button115).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.imageViewFacebook).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.imageViewFacebook).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                                intent.setPackage("com.facebook.katana");
                                startActivity(intent);
                            }
                        });
                    }
                    else {
                        ((Button) view.findViewById(R.id.button115)).setText("\u0413\u0440\u0443\u043f\u043f\u0430 B\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435");
                        // Without an app handling the link, a plain view intent lets any installed
                        // handler open vkUrl.
                        view.findViewById(R.id.button115).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl)));
                            }
                        });
                    }
                }
                else {
                    ((Button) view.findViewById(R.id.button115)).setText("\u0413\u0440\u0443\u043f\u043f\u0430 B\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435");
                    view.findViewById(R.id.button115).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl)));
                        }
                    });
                }
            }
        }
        else {
            // Other languages offer only facebookUrl, opened through the app when it handles the
            // link, otherwise through any viewer.
            if(!facebookUrl.equals("")) {
                if(isHandledBySocialApp(facebookUrl)) {
                    view.findViewById(R.id.button115).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.imageViewFacebook).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.imageViewFacebook).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                            intent.setPackage("com.facebook.katana");
                            startActivity(intent);
                        }
                    });
                }
                else {
                    ((Button) view.findViewById(R.id.button115)).setText("Facebook group");
                    view.findViewById(R.id.button115).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                        }
                    });
                }
            }
            else {
                // With no link at all, the whole link area is removed from the layout.
                view.findViewById(R.id.frameLayout2).setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.llcheckusb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap and replaces the field, so onDestroy only
                // sees the most recently opened one.
                checkUsbDialog=new Dialog(HelpDialog.this, R.style.DialogRoundedCornersNoTitle);
                View view=getLayoutInflater().inflate(R.layout.checkusb, null);
                checkUsbDialog.setContentView(view);
                // With USB host support, the tick and the cable image are shown, plus one more
                // image and text only when the SDK is exactly Android Q. Without it, the red cross
                // and the matching message are shown.
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                    checkUsbDialog.findViewById(R.id.greentik).setVisibility(View.VISIBLE);
                    ((TextView) checkUsbDialog.findViewById(R.id.hasusbtxt)).setText(R.string.hasusb);
                    checkUsbDialog.findViewById(R.id.otgcableimg).setVisibility(View.VISIBLE);
                    if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q) {
                        checkUsbDialog.findViewById(R.id.imageView39).setVisibility(View.VISIBLE);
                        checkUsbDialog.findViewById(R.id.textView57).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    checkUsbDialog.findViewById(R.id.redcross).setVisibility(View.VISIBLE);
                    ((TextView) checkUsbDialog.findViewById(R.id.hasusbtxt)).setText(R.string.nousb);
                }
                // In this layout btnSendMode only closes the USB dialog, whereas the same id in
                // the about layout finishes the activity.
                view.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkUsbDialog.dismiss();
                    }
                });
                checkUsbDialog.show();
            }
        });
        view.findViewById(R.id.button14).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare "mailto:" limits the choice to email apps; the subject
                // carries the app name and version.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" "+versionName).putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                // The chooser is wrapped so that a launch failure is only logged instead of
                // crashing the activity.
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.writetosupport)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.button13).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpDialog.this, PrivacyPolicy.class));
            }
        });
        // The close button, cancelling (back or outside tap) and any dismissal all finish the
        // activity, so it never stays open without its dialog.
        aboutDialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        aboutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Shown only after every handler is attached, so no control is live without its listener.
        aboutDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still on screen while the activity is destroyed, so no dialog
        // window outlives the activity that owns it.
        if((aboutDialog!=null)&&(aboutDialog.isShowing())) aboutDialog.dismiss();
        if((checkUsbDialog!=null)&&(checkUsbDialog.isShowing())) checkUsbDialog.dismiss();
    }

}
