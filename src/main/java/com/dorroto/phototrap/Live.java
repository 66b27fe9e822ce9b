/*
 * An Android activity that plays a remote camera's live video in a WebView running a local WebRTC
 * page, with this activity acting as the calling side. It signs into a cloud account through
 * AuthManager, which reports back through publish(). Once the database connection is reported, the
 * page is reloaded with audio, video and TURN parameters. The SDP offer the page produces arrives
 * in JsBridge.sendSDP and is written to the user's "messages" node with a "caller" prefix, while
 * "callee" messages carry the answer or error notices back. Shared flags such as leaving,
 * answerReceived, calleeHungUp and interrupted let JsBridge.closeWindow choose the exit path after
 * the page hangs up, and snapshots and recordings come back as Base64 through saveBlob.
 */
package com.dorroto.phototrap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.services.AuthManager;
import app.services.EventListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Live extends AppCompatActivity implements EventListener {
    /**
     * leaving and leavingToRemoteControl tell closeWindow to navigate rather than show a dialog;
     * errorShown stops a second callee error dialog from stacking; interrupted marks a session
     * ended by the viewing time limit; connected is set only when a listener already existed in
     * onCreate and drives the menu icon; bridgeReady becomes true on the first resource load and
     * makes the exit paths hang up through the page instead of tearing the WebView down directly.
     */
    private boolean leaving, leavingToRemoteControl, errorShown, interrupted, connected, bridgeReady;
    /**
     * audioOn and videoOn go into the page URL; callerSentOffer gates acceptance of an answer;
     * sdpPending holds an offer until the database connects; firstBlob marks the first video
     * chunk, which is decoded whole; autoRotate remembers the system rotation setting so onDestroy
     * can restore sensor orientation.
     */
    boolean audioOn, videoOn, calleeHungUp, callerSentOffer, answerReceived, sdpPending, recording, firstBlob, pageLoaded, databaseConnected, authFailed, autoRotate;
    /**
     * Screen width in density-independent pixels, used to size both ad banners.
     */
    private int screenWidthDp;
    private SharedPreferences prefs;
    String photoDir, camName, pendingSdp, userId;
    WebView webView;
    private com.google.android.gms.ads.AdRequest adMobRequest;
    private AdView adMobView;
    private RelativeLayout adMobContainer;
    Menu menu;
    private BannerAdView yandexBanner;
    private AdRequest yandexRequest;
    AlertDialog alertDialog;
    AuthManager cloudHelper;
    TextView statusText, recordTimeView1, recordTimeView2, recordTimeView3, recordTimeView4;
    Timer recordTimer;
    /**
     * Accumulates decoded video chunks from saveBlob for one recording; record() replaces it each
     * time recording starts.
     */
    ByteArrayOutputStream recordBuffer;
    int recordSeconds;
    Toast toast;

    /**
     * Picks one ad network by device language: Russian or Belarusian get the Yandex banner, every
     * other language gets AdMob.
     */
    private void loadAds() {
        if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("be")) {
            loadYandexBanner();
        } else {
            loadAdMobBanner();
        }
    }

    private void openGallery() {
        // A SAF tree URI cannot be joined with the camera name as a path, so the gallery only gets
        // the camera name in that case; for a plain directory the camera subfolder path
        // photoDir/camName is passed as well.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("photoDirConsole", "").startsWith("content"))
            startActivity(new Intent(this, PhotogalleryView.class).putExtra("camname", camName));
        else startActivity(new Intent(this, PhotogalleryView.class).putExtra("camname", camName).putExtra("path", photoDir + "/" + camName));
    }

    private void openRemoteControl() {
        // Passes the console directory along so the remote control screen works on the same
        // storage location as this one.
        startActivity(new Intent(this, RemoteControl.class).putExtra("camname", camName).putExtra("consoleDir", photoDir));
    }

    public void capture(View view) {
        // Cancelling the previous toast keeps rapid taps from queueing one long toast after
        // another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, R.string.captured, Toast.LENGTH_LONG);
        toast.show();
        // Only triggers the shot in the page; on the Java side JsBridge.saveBlob with isVideo
        // false is where a picture is decoded and written.
        webView.loadUrl("javascript:takePicture()");
    }

    /**
     * Creates the AdMob banner in code, sized as an anchored adaptive banner for the current
     * orientation and screen width, and parks it in the adMobView container only once an ad has
     * loaded.
     */
    void loadAdMobBanner() {
        MobileAds.initialize(this);
        adMobRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adMobContainer = findViewById(R.id.adMobView);
        adMobView = new AdView(Live.this);

        // After a click the banner is hidden; this timer reloads it once adsFreezeTime has passed,
        // 3 * 60000 = 180000 ms (three minutes) by default, ticking every 1000 ms with no work per
        // tick.
        final CountDownTimer freezeTimer = new CountDownTimer(prefs.getLong("adsFreezeTime", 3* 60000), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                adMobView.loadAd(adMobRequest);
            }
        };
        // The ad size and unit ID are set before loadAd, which needs both to build the request.
        adMobView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp));
        adMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adMobView.loadAd(adMobRequest);
        adMobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // An ad can finish loading after the activity has started finishing or is being
                // recreated; attaching it then would touch a dead view hierarchy, so the view is
                // destroyed instead.
                if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                    // Clearing the container first keeps a reloaded ad from adding the same AdView
                    // a second time.
                    adMobContainer.removeAllViews();
                    adMobContainer.addView(adMobView);
                    adMobContainer.setVisibility(View.VISIBLE);
                } else {
                    adMobView.destroy();
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Starting the freeze timer and storing the click time work together: the timer
                // reloads within this instance, while adsClickTime lets onResume skip reloading
                // until the same freeze window has passed.
                freezeTimer.start();
                prefs.edit().putLong("adsClickTime", System.currentTimeMillis()).apply();
                adMobContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same pattern as the AdMob path, except the Yandex banner view comes from the layout instead
     * of being created in code, and its unit ID is read from preferences with a fallback.
     */
    void loadYandexBanner() {
        final CountDownTimer freezeTimer = new CountDownTimer(prefs.getLong("adsFreezeTime", 3* 60000), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                yandexBanner.loadAd(yandexRequest);
            }
        };

        com.yandex.mobile.ads.common.MobileAds.initialize(this, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
            }
        });

        yandexBanner = findViewById(R.id.yandexBanner);
        String unitId = prefs.getString("banner_yandex_unitId", "demo-banner-yandex");
        yandexBanner.setAdUnitId(unitId);
        // Inline size leaves a 4 dp margin on each side, e.g. a 411 dp wide screen gives a 403 dp
        // banner with at most 96 dp height.
        BannerAdSize adSize = BannerAdSize.inlineSize(this, screenWidthDp - 8, 96);

        yandexBanner.setAdSize(adSize);
        yandexBanner.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                // Same guard as the AdMob listener: show only while the activity is alive,
                // otherwise release the banner.
                if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                    yandexBanner.setVisibility(View.VISIBLE);
                } else {
                    yandexBanner.destroy();
                }
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
            }

            @Override
            public void onAdClicked() {
                // Hide first, then store the click time for onResume and start the in-activity
                // freeze timer.
                yandexBanner.setVisibility(View.GONE);
                prefs.edit().putLong("adsClickTime", System.currentTimeMillis()).apply();
                freezeTimer.start();
            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(ImpressionData impressionData) {
            }
        });
        // The request is kept in a field so onResume can reload the existing banner without
        // building it again.
        yandexRequest = new AdRequest.Builder().build();
        yandexBanner.loadAd(yandexRequest);
    }

    /**
     * Reloads the WebRTC page with its call parameters in a single query string that starts with
     * "C", comma-separated. With a user TURN server enabled for this camera, e.g. audioOn false
     * and videoOn true, the query becomes Caudio=false,video=true,<server>,<user>,<password>.
     * Otherwise the server slot is "disabled" and the credentials come from Firebase Remote
     * Config, or are left out entirely when the fetch fails.
     */
    public void startWebRtc() {
        if (getSharedPreferences(camName, MODE_PRIVATE).getBoolean("turn", false)) {
            webView.loadUrl("file:///android_asset/webrtc/index.html?Caudio=" + audioOn + ",video=" + videoOn + "," + getSharedPreferences(camName, MODE_PRIVATE).getString("turnserver", "") + "," + getSharedPreferences(camName, MODE_PRIVATE).getString("turnusername", "") + "," + getSharedPreferences(camName, MODE_PRIVATE).getString("turnuserpwd", ""));
        } else {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // A 60 second minimum fetch interval lets reconnects within a minute reuse the cached
            // config, and the XML defaults cover keys the server lacks.
            FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60).build();
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
            remoteConfig.setDefaultsAsync(R.xml.remoteconfig);
            // Passing the activity scopes the listener to its lifecycle, so a fetch that finishes
            // after the activity stops does not reload the page.
            remoteConfig.fetch().addOnCompleteListener(Live.this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        remoteConfig.activate();
                        webView.loadUrl("file:///android_asset/webrtc/index.html?Caudio=" + audioOn + ",video=" + videoOn + ",disabled," + remoteConfig.getString("turnusername") + "," + remoteConfig.getString("turncredential"));
                    } else {
                        webView.loadUrl("file:///android_asset/webrtc/index.html?Caudio=" + audioOn + ",video=" + videoOn + ",disabled");
                    }
                }
            });
        }
    }

    /**
     * Writes a finished recording to storage on a background AsyncTask so the file write stays off
     * the UI thread; the buffer is passed in as the task's single argument.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveVideo(ByteArrayOutputStream bos) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                File img;
                // Timestamp with second resolution, giving names like
                // LiveVideo_<yyyy-MM-dd_HH-mm-ss>.mp4.
                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                String photoDir = PreferenceManager.getDefaultSharedPreferences(Live.this).getString("photoDirConsole", "");
                // For a SAF tree the file is created inside the camera's subfolder of the tree,
                // which findFile looks up by camName; the plain-path branch builds
                // photoDir/camName directly.
                if (photoDir.startsWith("content")) {
                    DocumentFile tree = DocumentFile.fromTreeUri(Live.this, Uri.parse(photoDir));
                    tree = tree.findFile(camName);
                    tree = tree.createFile("*/*", "LiveVideo_" + time + ".mp4");
                    try {
                        OutputStream outputStream = getContentResolver().openOutputStream(tree.getUri());
                        outputStream.write(((ByteArrayOutputStream) objects[0]).toByteArray());
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    img = new File(Live.this.photoDir + "/" + camName + "/", "LiveVideo_" + time + ".mp4");
                    try {
                        FileOutputStream fos = new FileOutputStream(img);
                        fos.write(((ByteArrayOutputStream)objects[0]).toByteArray());
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        Log.e("save error", e.toString());
                    }
                }
                return null;
            }
        }.execute(bos);
    }

    /**
     * EventListener callback through which AuthManager reports its state; the event name selects
     * the handler and value's type depends on it, Boolean for the connection, a uid String for
     * authentication, a message String for dataChanged.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void publish(String event, Object value) {
        switch (event) {

            case "isConnectedToDatabase":
                // Only a connected database lets the offer be exchanged, so the page is reloaded
                // with real parameters here rather than in onCreate.
                if ((Boolean) value) {
                    databaseConnected = true;

                    startWebRtc();

                    // An offer the page produced before the connection existed was parked by
                    // sendSDP; sending it again now writes it to the node.
                    if (sdpPending) {
                        sdpPending = false;
                        new JsBridge(this).sendSDP(pendingSdp);
                    }
                } else {
                    databaseConnected = false;
                }
                break;

            case "isAuthenticated":
                String result = (String) value;
                // A non-empty value is the signed-in user's id; an empty string means
                // authentication failed.
                if (!result.equals("")) {
                    authFailed = false;
                    userId = result;
                    try {
                        // The menu field is only set after onPrepareOptionsMenu, so it can still
                        // be null here; the try keeps that from aborting the rest of this branch.
                        menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp).setVisible(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    statusText.setText(R.string.preparing);

                    // Stored in the static field so sendSDP and every hangup path can write to
                    // this user's node.
                    AuthManager.usersRef = cloudHelper.listenMessages(userId);

                    // The screen stays on for the call; onDestroy clears this flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // authFailed makes closeWindow simply finish, so hanging up from either dialog
                    // button closes the screen without further dialogs.
                    authFailed = true;
                    AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                    alert.setTitle(R.string.warning);
                    alert.setMessage(R.string.authfailed);
                    alert.setPositiveButton(R.string.checklogin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                            alert.setTitle(R.string.cloudtitle);
                            final View layout = getLayoutInflater().inflate(R.layout.adddialog, null);
                            alert.setView(layout);
                            ((EditText) layout.findViewById(R.id.editText4)).setText(getSharedPreferences(camName, MODE_PRIVATE).getString("cloudConsolelogin", ""));
                            ((EditText) layout.findViewById(R.id.etPassword)).setText(getSharedPreferences(camName, MODE_PRIVATE).getString("cloudConsolepwd", ""));

                            // Ok saves the edited login and password into this camera's
                            // preferences, and recreate() runs onCreate again, which signs in with
                            // the new values.
                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getSharedPreferences(camName, MODE_PRIVATE).edit().putString("cloudConsolelogin", ((EditText) layout.findViewById(R.id.editText4)).getText().toString()).apply();
                                    getSharedPreferences(camName, MODE_PRIVATE).edit().putString("cloudConsolepwd", ((EditText) layout.findViewById(R.id.etPassword)).getText().toString()).apply();
                                    recreate();
                                }
                            });
                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    webView.loadUrl("javascript:hangup()");
                                }
                            });
                            alertDialog = alert.create();
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.exit2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            webView.loadUrl("javascript:hangup()");
                        }
                    });
                    alertDialog = alert.create();
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "dataChanged":
                // Messages on the node carry a direction prefix: "callee" for what the camera side
                // wrote, "caller" for what this side wrote.
                String message = (String) value;
                if (message.startsWith("callee")) {
                    if (message.equals("calleehangup")) {
                        // A hangup is acted on only after an answer arrived, so a hangup left over
                        // from an earlier call does not end a call that is still being set up.
                        if (answerReceived) {
                            webView.loadUrl("javascript:hangup()");
                            calleeHungUp = true;
                        }
                    } else {
                        // Error messages have the form calleenotpaid:<text>; everything after the
                        // first colon goes into the dialog. Without a colon indexOf gives -1, so
                        // +1 gives 0 and the whole message is shown.
                        if (message.startsWith("calleenotpaid")) {
                            if (!errorShown) {
                                errorShown = true;
                                AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                                alert.setTitle(R.string.warningtitle);
                                alert.setMessage(getString(R.string.calleenotpaid, message.substring(message.indexOf(":") + 1)));
                                alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        webView.loadUrl("javascript:hangup()");
                                        // leaving makes the closeWindow call that follows the
                                        // hangup open the gallery instead of showing a connection
                                        // dialog.
                                        leaving = true;
                                    }
                                });
                                alert.show();
                            }
                        } else if (message.startsWith("calleenotsupported")) {
                            if (!errorShown) {
                                errorShown = true;
                                AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                                alert.setTitle(R.string.warningtitle);
                                alert.setMessage(getString(R.string.calleenotsupported, message.substring(message.indexOf(":") + 1)));
                                alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        webView.loadUrl("javascript:hangup()");
                                        leaving = true;
                                    }
                                });
                                alert.show();
                            }
                        } else if (callerSentOffer) {
                            // strip the "callee" prefix and pass the answer SDP on one line
                            message = message.substring(6);
                            // Replacing CRLF with ";" turns the multi-line SDP into one line, e.g.
                            // "v=0\r\no=..." becomes "v=0;o=...", and JSONObject.quote escapes it
                            // into a valid JavaScript string literal.
                            message = message.replaceAll("\r\n", ";");
                            webView.loadUrl("javascript:gottenAnswer(" + JSONObject.quote(message) + ")");
                            answerReceived = true;
                            statusText.setText(R.string.calleeanswergot);
                        }
                    }
                } else if (message.startsWith("caller")) {
                    // This side's own offer echoing back as a caller message confirms it reached
                    // the node; callerhangup is ignored so it does not reset the status.
                    if (!message.contains("hangup")) {
                        callerSentOffer = true;
                        statusText.setText(R.string.waitingcalleeresponse);
                    }
                }
                break;
        }
    }

    /**
     * Toggles audio in the page and stores the choice in this camera's "audio" preference;
     * onCreate still starts each session with audio off.
     */
    public void mic(View view) {

        if (audioOn) {
            webView.loadUrl("javascript:toggleControls(false)");
            audioOn = false;
            getSharedPreferences(camName, MODE_PRIVATE).edit().putBoolean("audio", false).apply();
        } else {
            webView.loadUrl("javascript:toggleControls(true)");
            audioOn = true;
            getSharedPreferences(camName, MODE_PRIVATE).edit().putBoolean("audio", true).apply();
        }
    }

    @Override
    public void onBackPressed() {
        // With no WebView, or after the time limit already hung up, there is no call to end.
        if (webView == null || interrupted) {
            super.onBackPressed();
        } else {
            leaving = true;
            // Once the page is running, hanging up through it leads to closeWindow, which sees
            // leaving and opens the gallery or remote control before finishing.
            if (bridgeReady) {
                webView.loadUrl("javascript:hangup()");
            } else {
                // Before the page is ready, the WebView is stopped and the camera side is told
                // directly with the same "callerhangup" value that sendSDP would write.
                webView.stopLoading();
                webView.onPause();
                webView.clearHistory();
                webView.clearCache(true);
                if (databaseConnected && AuthManager.usersRef != null) {
                    AuthManager.usersRef.child(userId).child("messages").setValue("callerhangup");
                }

                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        getSupportActionBar().setTitle(R.string.livetitle);

        // Stores whether system auto-rotate is on, because the orientation is locked below and
        // onDestroy only returns to sensor orientation in that case.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0 ) == 1) {
            autoRotate = true;
        } else {
            autoRotate = false;
        }
        // Locking to the current orientation keeps a rotation from recreating the activity and
        // dropping the call; landscape also hides the action bar to give the video more room.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().hide();
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx = displayMetrics.widthPixels;
        // Pixels divided by density, e.g. 1080 px at density 2.625 gives 411 dp.
        screenWidthDp = (int) (screenWidthPx / displayMetrics.density);

        statusText = findViewById(R.id.textView22);
        // Every instance, including one made by recreate(), starts with no connection, pending
        // offer, answer, recording or error dialog.
        databaseConnected = false;
        sdpPending = false;
        pageLoaded = false;
        calleeHungUp = false;
        answerReceived = false;
        recording = false;
        errorShown = false;
        interrupted = false;
        callerSentOffer = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        photoDir = prefs.getString("photoDirConsole", "");

        // The camera name must be supplied by the launching intent; it keys the per-camera
        // preferences and, with underscores shown as spaces, becomes the title.
        camName = getIntent().getStringExtra("camname");
        String login = getSharedPreferences(camName, MODE_PRIVATE).getString("cloudConsolelogin", "");
        String password = getSharedPreferences(camName, MODE_PRIVATE).getString("cloudConsolepwd", "");
        // An empty stored password falls back to the "cloudpwd" value from AuthManager's shared
        // Remote Config.
        if (password.equals("")) password = AuthManager.remoteConfig.getString("cloudpwd");

        // Each session starts with video on and audio off.
        videoOn = true;
        audioOn = false;

        getSupportActionBar().setTitle(camName.replace("_", " "));
        webView = findViewById(R.id.webViewLive);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Any resource load counts as the page being up; from then on the exit paths hang
                // up through JavaScript instead of stopping the WebView themselves.
                bridgeReady = true;
            }

            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                view.clearHistory();
                view.clearCache(true);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            // Need to accept permissions to use the camera
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                // Grants exactly the resources the page asked for, with no prompt to the user.
                request.grant( request.getResources() );
            }
        });
        // Exposed to the page as the JavaScript object "Android"; its methods run off the UI
        // thread, which is why view updates in JsBridge go through runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        // Initial load with no parameters after "C"; startWebRtc reloads with parameters once the
        // database connection is reported.
        webView.loadUrl("file:///android_asset/webrtc/index.html?C");

        connected = false;
        // usersRef is static and can outlive an instance; when it is null a fresh sign-in starts
        // and the rest waits for the isAuthenticated event, otherwise the stored uid is reused and
        // listening starts at once.
        if (AuthManager.usersRef == null) {
            cloudHelper = new AuthManager(this);
            cloudHelper.signIn(login, password);
            statusText.setText(R.string.connectingtocloud);
        } else {
            // In onCreate the menu is normally not prepared yet; setting connected lets
            // onCreateOptionsMenu pick the cloud icon instead.
            if (menu != null) {
                menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp);
            }
            userId = AuthManager.uid;
            connected = true;
            authFailed = false;
            statusText.setText(R.string.preparing);

            if (cloudHelper == null) cloudHelper = new AuthManager(this);
            AuthManager.usersRef = cloudHelper.listenMessages(userId);
        }

        // Routes AuthManager's events to publish() on this instance.
        cloudHelper.setListener(this);
    }

    /* Called to interact with JS */
    public class JsBridge {
        Context context;

        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void trace(String message) {
        }

        /**
         * Called when the page shuts down the call; the checks run in order: failed authentication
         * just finishes, a time limit or a camera hangup after an answer gets an explanatory
         * dialog, a dropped answered call not left by the user gets a reconnect dialog, a user
         * exit navigates, and anything else finishes.
         */
        @JavascriptInterface
        public void closeWindow() {
            if (authFailed) {
                finish();
            } else {
                if (Live.this.interrupted || (Live.this.calleeHungUp && Live.this.answerReceived)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Skips this dialog while another dialog is already showing, such as a
                            // callee error or pcfailed dialog.
                            if (Live.this.alertDialog == null || !Live.this.alertDialog.isShowing()) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                                alert.setTitle(R.string.warning);
                                if (interrupted) {
                                    alert.setMessage(R.string.videointerrupted);
                                    alert.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The upgrade action reuses an existing Console
                                            // instance if it is on top, and this screen finishes
                                            // behind it.
                                            startActivity(new Intent(Live.this, Console.class).setAction("upgrade").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                            finish();
                                        }
                                    });
                                } else {
                                    alert.setMessage(R.string.calleehangup);
                                    alert.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // recreate() reruns onCreate, which connects again
                                            // from scratch.
                                            recreate();
                                        }
                                    });
                                }
                                alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                Live.this.alertDialog = alert.create();
                                try {
                                    Live.this.alertDialog.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                } else if (answerReceived && !leaving) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                            alert.setTitle(R.string.warning);
                            alert.setMessage(R.string.connfailed);
                            alert.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    recreate();
                                }
                            });
                            alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            Live.this.alertDialog = alert.create();
                            try {
                                Live.this.alertDialog.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else if (leaving) {
                    // The destination was chosen by the button that set leaving: remote control
                    // or, by default, the gallery.
                    if (leavingToRemoteControl) openRemoteControl();
                    else openGallery();
                    finish();
                } else {
                    finish();
                }
            }
        }

        @JavascriptInterface
        public void gotLocalStream() {

        }

        /**
         * Called when the remote video starts; the status line is hidden and, unless
         * "liveVideoNonInterAllowed" is the string "true", a 30 second limit begins.
         */
        @JavascriptInterface
        public void gotStream() {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusText.setVisibility(View.GONE);
                    if (!prefs.getString("liveVideoNonInterAllowed", "false").equals("true")) {
                        // The 60 second tick interval exceeds the 30 second total, so only
                        // onFinish does any work: it hangs up and sets interrupted, which makes
                        // closeWindow show the upgrade dialog.
                        new CountDownTimer(30*1000, 60000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                // onDestroy nulls webView, so a timer still running after the
                                // activity closed does nothing.
                                if (webView != null) {
                                    webView.loadUrl("javascript:hangup()");
                                    interrupted = true;
                                }
                            }
                        }.start();
                    }
                }
            });

            // Capture and record are wired only after the stream arrives, so neither can run
            // before there is video.
            findViewById(R.id.capturebtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    capture(view);
                }
            });

            findViewById(R.id.recordbtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    record(view);
                }
            });
        }

        /**
         * Receives media from the page as Base64 text; isVideo selects between appending a
         * recording chunk and saving a single picture.
         */
        @JavascriptInterface
        public void saveBlob(final String data, boolean isVideo) {
            if (isVideo) {
                byte[] bytes;
                // The first chunk is decoded as it stands; later chunks are cut to the text from
                // their first comma on before decoding.
                if (firstBlob) {
                    bytes = Base64.decode(data, Base64.DEFAULT);
                    firstBlob = false;
                } else {
                    bytes = Base64.decode(data.substring(data.indexOf(",")), Base64.DEFAULT);
                }
                // A chunk that fails to write to the buffer is dropped silently.
                try {
                    recordBuffer.write(bytes);
                } catch (Exception e) {

                }

                // Once recording is switched off (with pageLoaded false), each arriving chunk
                // saves the whole buffer accumulated so far, which is how the chunk that follows
                // recordVideo(false) produces the file.
                if (!recording && !pageLoaded) {
                    saveVideo(recordBuffer);
                }
            } else {
                // Pictures are decoded to a Bitmap and re-encoded as JPEG at quality 100 into
                // LivePicture_<timestamp>.jpg inside the camera subfolder, through SAF or a plain
                // file depending on photoDir's prefix.
                Bitmap bmp;
                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                byte[] bytes = Base64.decode(data.substring(data.indexOf(",")), Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                File img;

                if (photoDir.startsWith("content")) {
                    DocumentFile tree = DocumentFile.fromTreeUri(Live.this, Uri.parse(photoDir));
                    tree = tree.findFile(camName);
                    tree = tree.createFile("image/jpeg", "LivePicture_" + time + ".jpg");
                    try {
                        OutputStream outputStream = getContentResolver().openOutputStream(tree.getUri());
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    img = new File(Live.this.photoDir + "/" + camName + "/", "LivePicture_" + time + ".jpg");
                    try {
                        FileOutputStream fos = new FileOutputStream(img);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        Log.e("Error", e.toString());
                    }
                }
            }
        }

        /**
         * Writes the page's offer, or "hangup", to the node as "caller" + sdp, e.g. "hangup"
         * becomes "callerhangup". Before the database connects only the latest value is kept in
         * pendingSdp, and publish sends it on connection.
         */
        @JavascriptInterface
        public void sendSDP(final String sdp) {
            if (databaseConnected) {
                if (AuthManager.usersRef != null) {
                    AuthManager.usersRef.child(userId).child("messages").setValue("caller" + sdp);
                }
            } else {
                sdpPending = true;
                pendingSdp = sdp;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The status line reflects what was sent: a hangup shows as disconnected,
                    // anything else as an offer being sent.
                    if (sdp.equals("hangup")) {
                        statusText.setText(R.string.disconnected);
                    } else {
                        statusText.setText(R.string.sendingoffer);
                    }
                }
            });
        }

        /**
         * Maps the page's connection log messages onto the status line; unknown messages are
         * ignored.
         */
        @JavascriptInterface
        public void connLog(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (message) {
                        case "startIceCollection":
                            statusText.setText(R.string.findingroutes);
                            break;
                        // A failed peer connection shows the status line again with a dialog:
                        // reconnect recreates the activity, close sets leaving and hangs up so
                        // closeWindow opens the gallery.
                        case "pcfailed":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.setText(R.string.connfailed);
                                    AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                                    alert.setTitle(R.string.warning);
                                    alert.setMessage(R.string.pcfailed);
                                    alert.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            recreate();
                                        }
                                    });
                                    alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            leaving = true;
                                            webView.loadUrl("javascript:hangup()");
                                        }
                                    });
                                    alertDialog = alert.create();
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank before destroy stops the page's scripts and media; nulling the field
        // makes later timer callbacks and exit paths see no WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
        // Clears the static connection reference and signs out, creating an AuthManager only for
        // the sign-out when this instance never made one.
        AuthManager.connectedRef = null;
        if (cloudHelper != null) {
            cloudHelper.signOut();
        } else {
            new AuthManager(Live.this).signOut();
        }
        // Returns to sensor orientation only when system auto-rotate was on, undoing the lock from
        // onCreate.
        if (autoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // Dismissing the dialog stops it from outliving the window it belongs to.
        if (alertDialog != null) alertDialog.dismiss();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Sets the cloud item's look from the connected flag and builds the STUN/TURN settings dialog
     * opened from the settings item.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live, menu);

        if (connected) {
            menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp);
        } else {
            menu.findItem(R.id.signin).setIcon(null);
            menu.findItem(R.id.signin).setTitle(R.string.signing);
        }

        menu.findItem(R.id.settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder alert = new AlertDialog.Builder(Live.this);
                alert.setTitle(R.string.turntitle);
                final View layout = getLayoutInflater().inflate(R.layout.turnsettings, null);
                alert.setView(layout);
                Switch stunSwitch = layout.findViewById(R.id.switch3);
                // This local shadows the default-preferences field: the dialog reads and writes
                // the camera's own preferences.
                SharedPreferences prefs = getSharedPreferences(camName, MODE_PRIVATE);
                // With STUN off the field shows a placeholder and is disabled; switching it on
                // loads the stored server back in.
                if (prefs.getBoolean("stun", false)) {
                    stunSwitch.setChecked(true);
                    ((EditText) layout.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));
                } else {
                    stunSwitch.setChecked(false);
                    ((EditText) layout.findViewById(R.id.editText5)).setText("Default server is used");
                    layout.findViewById(R.id.editText5).setEnabled(false);
                }
                stunSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        layout.findViewById(R.id.editText5).setEnabled(isChecked);
                        if (isChecked) {
                            ((EditText) layout.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));
                        } else {
                            ((EditText) layout.findViewById(R.id.editText5)).setText("Default server is used");
                        }
                    }
                });

                final Switch turnSwitch = layout.findViewById(R.id.switch4);
                // With TURN off only the server field stays visible, disabled with the
                // placeholder; the username, password and their labels are hidden until the switch
                // is turned on.
                if (prefs.getBoolean("turn", false)) {
                    turnSwitch.setChecked(true);
                    ((EditText)layout.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                    ((EditText)layout.findViewById(R.id.editText7)).setText(prefs.getString("turnusername", ""));
                    ((EditText)layout.findViewById(R.id.editText8)).setText(prefs.getString("turnuserpwd", ""));
                } else {
                    turnSwitch.setChecked(false);
                    layout.findViewById(R.id.editText6).setEnabled(false);
                    ((EditText) layout.findViewById(R.id.editText6)).setText("Default server is used");
                    layout.findViewById(R.id.editText7).setVisibility(View.GONE);
                    layout.findViewById(R.id.editText8).setVisibility(View.GONE);
                    layout.findViewById(R.id.textView33).setVisibility(View.GONE);
                    layout.findViewById(R.id.textView39).setVisibility(View.GONE);
                }
                turnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        layout.findViewById(R.id.editText6).setEnabled(isChecked);
                        if (isChecked) {
                            ((EditText)layout.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                            layout.findViewById(R.id.editText7).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.editText8).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.textView33).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.textView39).setVisibility(View.VISIBLE);
                        } else {
                            ((EditText)layout.findViewById(R.id.editText6)).setText("Default server is used");
                            layout.findViewById(R.id.editText7).setVisibility(View.GONE);
                            layout.findViewById(R.id.editText8).setVisibility(View.GONE);
                            layout.findViewById(R.id.textView33).setVisibility(View.GONE);
                            layout.findViewById(R.id.textView39).setVisibility(View.GONE);
                        }
                    }
                });

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // STUN is saved as enabled only when the switch is on and the field is not
                        // empty; spaces are stripped from the stored server.
                        if(stunSwitch.isChecked() & ((EditText) layout.findViewById(R.id.editText5)).getText().toString().length() > 0) {
                            prefs.edit().putBoolean("stun", true).apply();
                            prefs.edit().putString("stunserver", ((EditText)layout.findViewById(R.id.editText5)).getText().toString().replace(" ", "")).apply();
                        } else {
                            prefs.edit().putBoolean("stun", false).apply();
                        }
                        // TURN values are stored whenever the switch is on, but "turn" becomes
                        // true only if server, username and password are all non-empty; e.g.
                        // server and username filled with an empty password stores the values and
                        // leaves "turn" false, so startWebRtc uses Remote Config credentials
                        // instead.
                        if (turnSwitch.isChecked()) {
                            prefs.edit().putString("turnserver", ((EditText)layout.findViewById(R.id.editText6)).getText().toString().replace(" ", "")).apply();
                            prefs.edit().putString("turnusername", ((EditText)layout.findViewById(R.id.editText7)).getText().toString().replace(" ", "")).apply();
                            prefs.edit().putString("turnuserpwd", ((EditText)layout.findViewById(R.id.editText8)).getText().toString().replace(" ", "")).apply();

                            if (((EditText)layout.findViewById(R.id.editText6)).getText().toString().length() > 0 & ((EditText)layout.findViewById(R.id.editText7)).getText().toString().length() > 0 & ((EditText) layout.findViewById(R.id.editText8)).getText().toString().length() > 0) {
                                prefs.edit().putBoolean("turn", true).apply();

                            } else {
                                prefs.edit().putBoolean("turn", false).apply();
                            }
                        } else {
                            prefs.edit().putBoolean("turn", false).apply();
                        }

                        // recreate() restarts the call so startWebRtc reads the new settings.
                        recreate();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps a reference so publish can change the cloud icon after authentication.
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads load only for users not marked free, while "notpaid" and "canAds" (both true by
        // default) hold, and once the freeze window after the last click has passed: e.g. a click
        // at time t with the 180000 ms default allows a reload after t + 180000.
        if (!prefs.getBoolean("freeapp", false)) {
            if (prefs.getBoolean("notpaid", true) && prefs.getBoolean("canAds", true)){
                if (prefs.getLong("adsClickTime", 0) + prefs.getLong("adsFreezeTime", 3* 60000) < System.currentTimeMillis()) {
                    // An existing banner and request are reused; loadAds creates a banner only
                    // when neither network has one yet, as on the first resume.
                    if (yandexBanner != null && yandexRequest != null){
                        yandexBanner.loadAd(yandexRequest);
                    } else if (adMobView != null && adMobRequest != null) {
                        adMobView.loadAd(adMobRequest);
                    } else loadAds();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops an active recording when the screen goes out of view; the page's final chunk then
        // reaches saveBlob, which saves the file.
        if (recording) {
            recording = false;
            recordTimer.cancel();
            webView.loadUrl("javascript:recordVideo(false)");
        }
        super.onStop();
    }

    /**
     * Same leave sequence as the back button, ending in the gallery; with the page running,
     * closeWindow performs the navigation after the hangup.
     */
    public void photoGallery(View view) {
        if (webView != null && !interrupted) {
            leaving = true;
            if (bridgeReady) {
                webView.loadUrl("javascript:hangup()");
            } else {
                webView.stopLoading();
                webView.onPause();
                webView.clearHistory();
                webView.clearCache(true);
                if (databaseConnected && AuthManager.usersRef != null) {
                    AuthManager.usersRef.child(userId).child("messages").setValue("callerhangup");
                }
                openGallery();
                finish();
            }
        }
    }

    public void record(View view) {
        if (!recording) {
            // Each recording starts with an empty buffer, and firstBlob makes saveBlob decode the
            // first chunk whole.
            recordBuffer = new ByteArrayOutputStream();
            recording = true;
            recordSeconds = 0;
            firstBlob = true;

            ((ImageView)findViewById(R.id.recordbtn)).setImageResource(R.drawable.videorec_white);
            recordTimeView1 = findViewById(R.id.textView124);
            recordTimeView1.setVisibility(View.VISIBLE);
            recordTimeView2 = findViewById(R.id.textView136);
            recordTimeView2.setVisibility(View.VISIBLE);
            recordTimeView3 = findViewById(R.id.textView24);
            recordTimeView3.setVisibility(View.VISIBLE);
            recordTimeView4 = findViewById(R.id.textView36);
            recordTimeView4.setVisibility(View.VISIBLE);

            // The Timer runs on its own thread, so the counter and the text views are updated
            // through runOnUiThread.
            recordTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordSeconds++;
                            // Splits elapsed seconds into h:m:s, e.g. 3725 s gives hours 1,
                            // minutes 62 - 60 = 2, seconds 5.
                            int hours = recordSeconds / 3600;
                            int minutes = (recordSeconds / 60) - (60 * hours);
                            int secs = recordSeconds % 60;
                            recordTimeView1.setText(getString(R.string.digits, hours, minutes, secs));
                            recordTimeView3.setText(getString(R.string.digits, hours, minutes, secs));
                        }
                    });
                }
            };

            // First update after one second, then every second.
            recordTimer.scheduleAtFixedRate(task, 1000, 1000);

            webView.loadUrl("javascript:recordVideo(true)");
        } else {
            // Stopping only cancels the timer and hides the time views; the file itself is saved
            // when the page delivers the remaining chunk to saveBlob.
            recordTimer.cancel();
            recording = false;
            ((ImageView)findViewById(R.id.recordbtn)).setImageResource(R.drawable.video_white1);
            recordTimeView1.setVisibility(View.INVISIBLE);
            recordTimeView2.setVisibility(View.INVISIBLE);
            recordTimeView3.setVisibility(View.INVISIBLE);
            recordTimeView4.setVisibility(View.INVISIBLE);

            webView.loadUrl("javascript:recordVideo(false)");
        }
    }

    public void remoteControl(View view) {
        // Remote control needs cloud console enabled for this camera and at least a cloud login or
        // a phone number; without them a dialog offers to open the camera's edit screen.
        if (!getSharedPreferences(camName, MODE_PRIVATE).getBoolean("cloudConsole", false) || (getSharedPreferences(camName, MODE_PRIVATE).getString("cloudConsolelogin", "").equals("") & getSharedPreferences(camName, MODE_PRIVATE).getString("phone", "").equals(""))) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warningtitle);
            alert.setMessage(R.string.cannotremotecontrol);
            alert.setNegativeButton(R.string.set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Live.this, AddEditCamera.class).putExtra("action", "edit").putExtra("camname", camName).putExtra("consoleDir", photoDir));
                }
            });
            alert.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        } else {
            // Same leave sequence as photoGallery, with leavingToRemoteControl so closeWindow
            // opens RemoteControl instead of the gallery.
            if (webView != null && !interrupted) {
                leaving = true;
                leavingToRemoteControl = true;
                if (bridgeReady) {
                    webView.loadUrl("javascript:hangup()");
                } else {
                    webView.stopLoading();
                    webView.onPause();
                    webView.clearHistory();
                    webView.clearCache(true);
                    if (databaseConnected && AuthManager.usersRef != null) {
                        AuthManager.usersRef.child(userId).child("messages").setValue("callerhangup");
                    }

                    openRemoteControl();
                    finish();
                }
            }
        }
    }
}
