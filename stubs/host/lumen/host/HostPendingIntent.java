/*
 * Host stand-in, not app code: sending a pending result made by HostActivity.createPendingResult
 * delivers it to that activity; every other PendingIntent is sent as Robolectric sends it.
 */
package lumen.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class HostPendingIntent extends ShadowPendingIntent {
    @Override
    @Implementation
    protected void send(Context context, int code, Intent intent)
            throws PendingIntent.CanceledException {
        if (isCanceled()) {
            throw new PendingIntent.CanceledException();
        }
        if (!HostActivity.deliver(getSavedIntent(), code, intent,
                (getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0)) {
            super.send(context, code, intent);
        }
    }
}
