/*
 * Robolectric tests that drive each ad forwarder through Binder.transact, as a remote caller
 * would, and check from a shared log which listener calls came and in what order. call writes the
 * interface token and one argument and returns the reply, or null for a refused code; callAll
 * steps through codes 1..n and checks that code n + 1 is refused. The last two tests check
 * AdMetadataListenerStub.asInterface and that AdListenerProxy forwards only to its current
 * listener.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzdd;
import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.ads.internal.client.zzs;
import com.google.android.gms.dynamic.IObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;

/** Each forwarder reached as a binder: transact -> its stub's A(...) -> the listener. */
@RunWith(RobolectricTestRunner.class)
public class AdBinderStubsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Logged through error(...) as "3 no fill".
     */
    private static final zze ERROR = new zze(3, "no fill", "ads");

    /** Sends one call with its interface token and argument (int, boolean, parcelable or none); returns the reply. */
    private static Parcel call(IBinder binder, int code, Object arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        // Booleans go as 1 or 0, a parcelable after a 1 marking it non-null, and a null argument
        // writes nothing after the token.
        if (arg instanceof Integer) {
            data.writeInt((Integer) arg);
        } else if (arg instanceof Boolean) {
            data.writeInt((Boolean) arg ? 1 : 0);
        } else if (arg instanceof Parcelable) {
            data.writeInt(1);
            ((Parcelable) arg).writeToParcel(data, 0);
        }
        // A false result means the stub did not handle the code.
        if (!binder.transact(code, data, reply, 0)) {
            return null;
        }
        // Rethrows any exception the stub wrote into the reply, failing the test.
        reply.readException();
        return reply;
    }

    /** Calls codes 1..n (args[i] for code i + 1), checks code n + 1 is refused. */
    private static void callAll(IBinder binder, Object... args) throws Exception {
        // With 9 arguments codes 1 to 9 must be handled and code 10 refused.
        for (int i = 0; i < args.length; i++) {
            assertTrue(call(binder, i + 1, args[i]) != null);
        }
        assertNull(call(binder, args.length + 1, null));
    }

    private String error(AdError e) {
        return e.getCode() + " " + e.getMessage();
    }

    private final AdListener adListener = new AdListener() {
        @Override public void onAdClicked() { log.add("clicked"); }
        @Override public void onAdClosed() { log.add("closed"); }
        @Override public void onAdFailedToLoad(LoadAdError e) { log.add("failed " + error(e)); }
        @Override public void onAdImpression() { log.add("impression"); }
        @Override public void onAdLoaded() { log.add("loaded"); }
        @Override public void onAdOpened() { log.add("opened"); }
        @Override public void onAdSwipeGestureClicked() { log.add("swipe"); }
    };

    @Test
    public void adListenerForwarderMapsCodes1To9AndSkipsANullListener() throws Exception {
        // Code 3 takes an int and code 4 the error; 9 codes are handled but only 7 entries are
        // logged.
        callAll(new AdListenerForwarder(adListener), null, null, 5, ERROR, null, null, null, null, null);
        assertEquals(Arrays.asList("clicked", "closed", "failed 3 no fill", "impression", "loaded", "opened", "swipe"), log);
        // With a null listener every code is still handled and the log stays at 7 entries.
        callAll(new AdListenerForwarder(null), null, null, 5, ERROR, null, null, null, null, null);
        assertEquals(7, log.size());
    }

    @Test
    public void adLoadForwarderReportsFailureAlwaysAndSuccessOnlyWithALoadedObject() throws Exception {
        AdLoadCallback callback = new AdLoadCallback() {
            @Override public void onAdFailedToLoad(LoadAdError e) { log.add("failed " + error(e)); }
            @Override public void onAdLoaded(Object ad) { log.add("loaded " + ad); }
        };
        callAll(new AdLoadForwarder(callback, "banner"), ERROR, null);
        // A null loaded object logs the failure but no success.
        callAll(new AdLoadForwarder(callback, null), ERROR, null);
        // A null callback logs nothing for either code.
        callAll(new AdLoadForwarder(null, "banner"), ERROR, null);
        assertEquals(Arrays.asList("failed 3 no fill", "loaded banner", "failed 3 no fill"), log);
    }

    @Test
    public void videoForwardersMapTheirCodesAndLifecycleForwarderSkipsANullCallback() throws Exception {
        callAll(new VideoControllerListenerForwarder(new VideoController.VideoLifecycleCallbacks() {
            @Override public void onVideoEnd() { log.add("end"); }
            @Override public void onVideoMute(boolean muted) { log.add("mute " + muted); }
            @Override public void onVideoPause() { log.add("pause"); }
            @Override public void onVideoPlay() { log.add("play"); }
            @Override public void onVideoStart() { log.add("start"); }
        }), null, true, null, null, null);
        FullScreenContentCallback fullScreen = new FullScreenContentCallback() {
            @Override public void onAdClicked() { log.add("clicked"); }
            @Override public void onAdDismissedFullScreenContent() { log.add("dismissed"); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { log.add("not shown " + error(e)); }
            @Override public void onAdImpression() { log.add("impression"); }
            @Override public void onAdShowedFullScreenContent() { log.add("showed"); }
        };
        // Code 3 carries the error; the other four codes take no argument.
        callAll(new VideoLifecycleForwarder(fullScreen), null, null, ERROR, null, null);
        callAll(new VideoLifecycleForwarder(null), null, null, ERROR, null, null);
        assertEquals(Arrays.asList("end", "mute true", "pause", "play", "start",
                "clicked", "dismissed", "not shown 3 no fill", "impression", "showed"), log);
    }

    @Test
    public void clickPaidAndOutOfContextStubsReadTheirArgumentsAndReply() throws Exception {
        callAll(new AdClickForwarder(() -> log.add("clicked")), (Object) null);

        // Code 1 takes a parcelable that the listener receives as precision, currency and micros.
        PaidEventForwarder paid = new PaidEventForwarder(v -> log.add(v.getPrecisionType() + " " + v.getCurrencyCode() + " " + v.getValueMicros()));
        call(paid, 1, new zzs(2, "EUR", 1500L));
        // Code 2 replies 0 when a listener is set and 1 when it is null.
        assertEquals(0, call(paid, 2, null).readInt());
        PaidEventForwarder unheard = new PaidEventForwarder(null);
        call(unheard, 1, new zzs(2, "EUR", 1500L));
        assertEquals(1, call(unheard, 2, null).readInt());

        OutOfContextTesterStub tester = new OutOfContextTesterStub() {
            @Override public void zze(String value, IObjectWrapper wrapper, IObjectWrapper other) { log.add(value + " " + wrapper + " " + other); }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(tester.getInterfaceDescriptor());
        data.writeString("ctx");
        // Null binders arrive as null wrappers, logged as "null null".
        data.writeStrongBinder(null);
        data.writeStrongBinder(null);
        assertTrue(tester.transact(1, data, Parcel.obtain(), 0));
        // The same parcel is reused; only code 1 is handled.
        assertFalse(tester.transact(2, data, Parcel.obtain(), 0));
        assertEquals(Arrays.asList("clicked", "2 EUR 1500", "ctx null null"), log);
    }

    @Test
    public void adMetadataAsInterfaceGivesTheLocalStubOrAProxyOfTheBinder() {
        AdMetadataListenerStub local = new AdMetadataListenerStub() { };
        // A local stub is returned as it is, another binder is wrapped in a proxy, and null gives
        // null.
        assertSame(local, AdMetadataListenerStub.asInterface(local));
        Binder remote = new Binder();
        zzdd proxy = AdMetadataListenerStub.asInterface(remote);
        assertTrue(proxy instanceof AdMetadataListenerProxy);
        assertSame(remote, proxy.asBinder());
        assertNull(AdMetadataListenerStub.asInterface(null));
    }

    @Test
    public void adListenerProxyForwardsToTheCurrentListenerOnly() {
        AdListenerProxy proxy = new AdListenerProxy();
        Runnable fire = () -> {
            proxy.onAdClicked();
            proxy.onAdClosed();
            proxy.onAdFailedToLoad(ERROR.g());
            proxy.onAdImpression();
            proxy.onAdLoaded();
            proxy.onAdOpened();
        };
        // Before a listener is set the six calls log nothing.
        fire.run();
        proxy.setListener(adListener);
        fire.run();
        // A copy is kept because the log is cleared next.
        List<String> first = new ArrayList<>(log);
        log.clear();
        proxy.setListener(new AdListener() {
            @Override public void onAdLoaded() { log.add("second loaded"); }
        });
        // Only the overridden onAdLoaded logs; the other calls reach AdListener's empty defaults.
        fire.run();
        proxy.setListener(null);
        fire.run();
        assertEquals(Arrays.asList("clicked", "closed", "failed 3 no fill", "impression", "loaded", "opened"), first);
        assertEquals(Arrays.asList("second loaded"), log);
    }
}
