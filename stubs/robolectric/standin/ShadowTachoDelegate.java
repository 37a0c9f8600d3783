package standin;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import jalneto.TachoDelegate;
import mono.android.Runtime;

/** Binds TachoDelegate's native n_onReceive to the managed-runtime stand-in under Robolectric. */
@Implements(TachoDelegate.class)
public class ShadowTachoDelegate extends ShadowBroadcastReceiver {

    @RealObject
    private TachoDelegate peer;

    /**
     * No managed receiver runs here: the context and intent are only recorded with the call.
     */
    @Implementation
    protected void n_onReceive(Context context, Intent intent) {
        Runtime.invoke(peer, "n_onReceive", context, intent);
    }
}
