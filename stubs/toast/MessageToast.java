// Stands in for toast.MessageToast, a styled-toast helper: success, error and plain messages, each as a plain
// android.widget.Toast for the caller to show.
package toast;

import android.content.Context;
import android.widget.Toast;

public class MessageToast {
    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast makeText(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
