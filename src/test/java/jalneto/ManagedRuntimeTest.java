package jalneto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import mono.android.Runtime;

/** The two Java peers hand their calls to the managed runtime (its stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class ManagedRuntimeTest {

    @Test
    public void tachoDelegateHandsABroadcastToItsOnReceiveHandler() {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new TachoDelegate(), new IntentFilter("tacho.READ"), Context.RECEIVER_EXPORTED);
        Intent intent = new Intent("tacho.READ");
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs onReceive
        // before the assertions, and without it Runtime.calls would not yet hold the call.
        context.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // calls is static and never cleared here, so the call is read from the end of the list.
        Runtime.Call call = Runtime.calls.get(Runtime.calls.size() - 1);
        assertEquals("TruckControllerXamarin.Droid.Readers.Tacho.TachoDelegate, TruckControllerXamarin.Android", call.managedType);
        assertEquals("GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler", call.handler);
        // Index 1 holds the Intent because n_onReceive passes the context first and the intent
        // second.
        assertEquals("tacho.READ", ((Intent) call.arguments[1]).getAction());
    }

    @Test
    public void readingThreadHandsRunToItsRunHandler() throws InterruptedException {
        ReaderUtils_ReadingThread thread = new ReaderUtils_ReadingThread();
        thread.start();
        // join waits for run to finish, so its call is recorded before the list is read.
        thread.join();

        Runtime.Call call = Runtime.calls.get(Runtime.calls.size() - 1);
        assertEquals("TruckControllerXamarin.Droid.Readers.Tacho.ReaderUtils+ReadingThread, TruckControllerXamarin.Android", call.managedType);
        assertEquals("GetRunHandler", call.handler);
        // run takes no arguments, so invoke's varargs arrive as an empty array.
        assertEquals(0, call.arguments.length);
    }
}
