/*
 * Host stand-in, not app code: Activity.createPendingResult, which Robolectric leaves returning
 * null. The pending result is a PendingIntent that, when sent (see HostPendingIntent), reaches the
 * creating activity's onActivityResult with the sender's code and the filled-in reply, as Android
 * delivers it.
 */
package lumen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    static final String RESULT_ACTION = "lumen.host.PENDING_RESULT";
    static final String RESULT_TOKEN = "lumen.host.pendingResultToken";
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static final Map<Integer, PendingResult> RESULTS = new ConcurrentHashMap<>();

    @RealObject
    private Activity activity;

    /** Where a pending result goes: the activity, its request code and the reply to fill in. */
    private static final class PendingResult {
        final Activity activity;
        final int requestCode;
        final Intent reply;

        PendingResult(Activity activity, int requestCode, Intent reply) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.reply = reply;
        }
    }

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        int token = TOKENS.incrementAndGet();
        RESULTS.put(token, new PendingResult(activity, requestCode, new Intent(data)));
        return PendingIntent.getBroadcast(activity, token,
                new Intent(RESULT_ACTION).setPackage(activity.getPackageName())
                        .putExtra(RESULT_TOKEN, token), flags);
    }

    /** Delivers a sent pending result on the activity's thread; false when the intent is not one. */
    static boolean deliver(Intent sent, int code, Intent fillIn, boolean oneShot) {
        if (sent == null || !RESULT_ACTION.equals(sent.getAction())) {
            return false;
        }
        int token = sent.getIntExtra(RESULT_TOKEN, 0);
        PendingResult target = oneShot ? RESULTS.remove(token) : RESULTS.get(token);
        if (target != null) {
            Intent reply = new Intent(target.reply);
            if (fillIn != null) {
                reply.fillIn(fillIn, 0);
            }
            target.activity.runOnUiThread(() -> shadowOf(target.activity)
                    .callOnActivityResult(target.requestCode, code, reply));
        }
        return true;
    }
}
