/*
 * Sends a picture as an MMS from a started service. Each start gives onStart a recipient, a file
 * path or content URI, and a subject; the picture is decoded, re-encoded as JPEG, and handed
 * through sendMms to a SendTask on a pool thread. The SendTask builds the PDU with buildPdu and
 * addBodyPart, writes it to a cache file and passes that file to SmsManager. The result returns as
 * a broadcast to SentReceiver, whose handleSendResult deletes the file, shows a toast and stops
 * the service for that start id.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MMSPart;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * filePath, recipient, subject and parts hold the values of the latest start; handler posts toasts
 * to the main looper and is created in onStart, which must run before sendMms or handleSendResult
 * use it.
 */
public class MmsSender extends Service implements Thread.UncaughtExceptionHandler {
    String filePath;
    Handler handler;
    Boolean hiddenMode;
    String recipient;
    private Random random = new Random();
    private BroadcastReceiver receiver;
    private SharedPreferences prefs;
    MMSPart[] parts;
    private BroadcastReceiver sentReceiver;
    String subject;

    /**
     * Carries one send's recipient, parts and start id, so that a later start overwriting the
     * service fields does not change a send already queued.
     */
    public class SendTask implements Runnable {
        private final String recipient;
        private final MMSPart[] parts;
        private final int startId;
        /**
         * Read when the task is constructed in sendMms, so a later start that changes the
         * service's subject does not affect this send.
         */
        private final String subject = MmsSender.this.subject;

        SendTask(String recipient, MMSPart[] parts, int startId) {
            this.recipient = recipient;
            this.parts = parts;
            this.startId = startId;
        }

        public void run() {
            Uri attachmentUri = null;
            // A random number in the name keeps parallel sends from writing the same cache file.
            File attachmentFile = new File(getCacheDir(), "send." + String.valueOf(Math.abs(random.nextLong())) + ".dat");
            // The battery level is appended to the subject, so subject "Motion" at 50 percent
            // becomes "Motion, Battery: 50%".
            byte[] pdu = buildPdu(MmsSender.this, recipient, subject + ", Battery: " + getBatteryLevel(getApplicationContext()) + "%", "Phototrap message", parts);
            // The authority must match a FileProvider declared for this app that shares the cache
            // directory; otherwise getUriForFile throws.
            attachmentUri = FileProvider.getUriForFile(MmsSender.this, "com.dorroto.phototrapsms.fileprovider", attachmentFile);
            // The sent intent names this send's file and start id, so that a result deletes its own
            // file and stops the service only when no later start is pending.
            Intent sentIntent = new Intent("com.dorroto.phototrap.apis.os.MMS_SENT_ACTION").putExtra("file", attachmentFile.getPath()).putExtra("startId", startId);
            // Restricting the broadcast to this package matches the receiver registered as not
            // exported in sendMms.
            sentIntent.setPackage(getPackageName());
            // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. The start id as request
            // code keeps concurrent sends apart; FLAG_UPDATE_CURRENT replaces the extras of an
            // earlier PendingIntent with the same id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MmsSender.this, startId, sentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // If writing fails, the URI is dropped so that the branch below reports an error
            // instead of sending a partial file; other throwables still close the stream and
            // propagate.
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(attachmentFile);
                outputStream.write(pdu);
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
                attachmentUri = null;
            } catch (Throwable th) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
                throw th;
            }
            if (attachmentUri != null) {
                // The outcome arrives via pendingIntent at SentReceiver, which deletes the temp
                // file and stops the service for this start.
                SmsManager.getDefault().sendMultimediaMessage(getApplicationContext(), attachmentUri, null, null, pendingIntent);
                return;
            } else {
                // With no file sent, no sent broadcast will come, so this branch stops its own
                // start id itself.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MmsSender.this, getString(R.string.mmserror), Toast.LENGTH_SHORT).show();
                    }
                });
                stopSelf(startId);
                return;
            }
        }
    }

    /**
     * Registered once in sendMms; getResultCode holds the status that SmsManager set when it fired
     * the PendingIntent.
     */
    class SentReceiver extends BroadcastReceiver {
        SentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handleSendResult(getResultCode(), intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    /**
     * Inserts a SMIL presentation part at index 0, so it comes before the media part that
     * addBodyPart adds first.
     */
    private static void addSmilPart(PduBody pb, String smil) {
        PduPart part = new PduPart();
        part.setContentId("smil".getBytes());
        part.setContentLocation("smil.xml".getBytes());

        part.setContentType("application/smil".getBytes());
        part.setData(smil.getBytes());
        pb.addPart(0, part);
    }

    /**
     * Only parts[0] goes into the body; the return value is its data length in bytes, which
     * buildPdu uses as the message size, so a 250000-byte JPEG gives 250000. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int addBodyPart(PduBody pb, boolean smil, MMSPart[] parts) {
        PduPart part = new PduPart();
        part.setName(parts[0].Name.getBytes());
        part.setContentType(parts[0].MimeType.getBytes());
        part.setData(parts[0].Data);
        pb.addPart(part);

        if (smil) {
            // Under String.format, %% is a literal percent sign, so the region reads 100% and 0%;
            // %s becomes the text source name.
            addSmilPart(pb, String.format("<smil>" +
                            "<head>" +
                            "<layout>" +
                            "<root-layout/>" +
                            "<region height=\"100%%\" id=\"Text\" left=\"0%%\" top=\"0%%\" width=\"100%%\"/>" +
                            "</layout>" +
                            "</head>" +
                            "<body>" +
                            "<par dur=\"8000ms\">" +
                            "<text src=\"%s\" region=\"Text\"/>" +
                            "</par>" +
                            "</body>" +
                            "</smil>",
                    "text_0.txt"));
        }

        return part.getData().length;
    }

    /**
     * Builds a SendReq header and body and serializes it with PduComposer into the bytes that
     * SendTask writes to the cache file.
     */
    private byte[] buildPdu(Context context, String recipient, String subject, String body, MMSPart[] parts) {
        SendReq request = new SendReq();
        request.setFrom(new EncodedStringValue("PhotoTrap"));
        // Several recipients can be given separated by spaces; "111 222" yields two To entries.
        String[] recipients = recipient.split(" ");
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(recipients);
        // The To header is left out when encodeStrings returns null.
        if (encodedNumbers != null) {
            request.setTo(encodedNumbers);
        }
        if (!TextUtils.isEmpty(subject)) {
            request.setSubject(new EncodedStringValue(subject));
        }
        // MMS dates are in seconds, hence the division of the millisecond clock.
        request.setDate(System.currentTimeMillis() / 1000);
        PduBody pduBody = new PduBody();
        int size = addBodyPart(pduBody, true, parts);
        request.setBody(pduBody);
        request.setMessageSize(size);
        request.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        // Expiry is a relative time in seconds: 60*60*24 = 86400, which is one day.
        request.setExpiry(60 * 60 * 24);
        // A rejected header value throws InvalidHeaderValueException; it is ignored, and the
        // remaining headers in this block are then not set.
        try {
            request.setPriority(PduHeaders.PRIORITY_HIGH);
            request.setDeliveryReport(PduHeaders.VALUE_NO);
            request.setReadReport(PduHeaders.VALUE_NO);
        } catch (InvalidHeaderValueException e) {
        }
        return (new PduComposer(context, request)).make();
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, then scales level by
     * scale to a percent truncated by the int cast; level 50 with scale 100 gives 50.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int rawlevel = batteryIntent != null ? batteryIntent.getIntExtra("level", -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra("scale", -1) : -1;
        return (int) (((float) rawlevel) / scale * 100.0f);
    }

    /**
     * Runs once per sent broadcast; the temp file is deleted on both success and failure, before
     * the outcome is checked.
     */
    private void handleSendResult(int resultCode, Intent data) {
        new File(data.getStringExtra("file")).delete();
        // RESULT_OK is the success code for sendMultimediaMessage.
        if (resultCode == Activity.RESULT_OK) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MmsSender.this, getString(R.string.mmssent), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MmsSender.this, getString(R.string.mmserror), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // stopSelf with a start id stops the service only if that id is the most recent start, so
        // an earlier send finishing does not end a later one; a missing extra gives 0.
        stopSelf(data.getIntExtra("startId", 0));
    }

    /**
     * Called from onStart on the main thread; building the PDU and writing the file run on the
     * shared AsyncTask pool instead.
     */
    public void sendMms(String recipient, MMSPart[] parts, int startId) {
        int version = Build.VERSION.SDK_INT;
        // One receiver serves every send of this service; it is unregistered in onDestroy.
        if (this.sentReceiver == null) {
            this.sentReceiver = new SentReceiver();
            // API 33 added the flags argument; RECEIVER_NOT_EXPORTED limits the receiver to
            // broadcasts from this app or the system.
            if (version >= 33) {
                registerReceiver(this.sentReceiver, new IntentFilter("com.dorroto.phototrap.apis.os.MMS_SENT_ACTION"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.sentReceiver, new IntentFilter("com.dorroto.phototrap.apis.os.MMS_SENT_ACTION"));
            }
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new SendTask(recipient, parts, startId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notifies local listeners in the app that the service is ending, whatever the send
        // outcome was.
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("mms sent"));
        // unregisterReceiver throws for a receiver that is not registered, so each call is guarded
        // separately and one failure does not skip the other.
        try {
            unregisterReceiver(this.sentReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(this.receiver);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        System.gc();
    }

    /**
     * Each start id reaches stopSelf on whichever path ends that start: the no-picture branch
     * here, the file error in SendTask, or handleSendResult; a null intent does nothing.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            this.recipient = intent.getStringExtra("to");
            this.filePath = intent.getStringExtra("file");
            this.subject = intent.getStringExtra("subject");
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.hiddenMode = Boolean.valueOf(this.prefs.getBoolean("hiddenmode", false));
            this.handler = new Handler(Looper.getMainLooper());
            Bitmap bitmap;
            // A value starting with content is read through the ContentResolver; anything else is
            // decoded as a file path.
            if (this.filePath.startsWith("content")) {
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(this.filePath))) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            } else {
                bitmap = BitmapFactory.decodeFile(this.filePath);
            }
            if (bitmap != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(MmsSender.this, getString(R.string.mmssending), Toast.LENGTH_SHORT).show();
                    }
                });

                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // The bitmap is re-encoded as JPEG at quality 100, which matches the image/jpeg
                // MIME type set on the part.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
                byte[] imageData = outstr.toByteArray();

                this.parts = new MMSPart[1];
                this.parts[0] = new MMSPart();
                this.parts[0].Name = "Image";
                this.parts[0].MimeType = "image/jpeg";
                this.parts[0].Data = imageData;
                sendMms(this.recipient, this.parts, startId);
                return;
            }
            // Reached when decoding failed or the source could not be opened; no send was
            // scheduled, so this start is stopped here.
            this.handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MmsSender.this, "MSS error: no picture to send", Toast.LENGTH_SHORT).show();
                }
            });
            stopSelf(startId);
        }
    }

    /**
     * Logs the throwable and stops the service without a start id, so pending starts are ended
     * too.
     */
    public void uncaughtException(Thread thread, Throwable t) {
        t.printStackTrace();
        stopSelf();
    }
}
