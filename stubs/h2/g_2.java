// Stand-in for the Google Mobile Ads SDK's AdSize (obfuscated name h2.g_2; the ads SDK is not served); a(context, width) is the anchored adaptive banner size.
package h2;

import android.content.Context;
import android.util.DisplayMetrics;

public final class g_2 {
    private final int width;
    private final int height;

    public g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Width in dp as given; height 15% of the screen height, kept between 50 and 90 dp.
     */
    public static g_2 a(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        return new g_2(width, Math.max(50, Math.min(90, screenHeightDp * 15 / 100)));
    }
}
