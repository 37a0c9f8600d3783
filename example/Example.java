/*
 * Runs the library the way its caller does: a CcidReader holding a T=1 card with file 0x0501 is
 * attached, SCardWraper lists it, checks the card, sends a SELECT and a READ BINARY and prints
 * each result. Then TachoDelegate gets a broadcast, ReaderUtils_ReadingThread runs to its end, and
 * every call that Runtime.calls holds afterwards is printed.
 */
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.branetix.gureidentivlib.SCardWraper;
import com.zaldalio.libs.SCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import jalneto.ReaderUtils_ReadingThread;
import jalneto.TachoDelegate;
import mono.android.Runtime;
import standin.CcidReader;

/**
 * The library as its caller uses it, on a stand-in USB reader with a card, and the two Java peers
 * as the managed runtime (its stand-in) loads them. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] file = "Hello from file 0501".getBytes();
        // The file holds the 20 bytes of the string, and the ATR is the same T=1 one that the
        // wrapper tests use without negotiation.
        CcidReader.attach(context, "Stand-in reader").insert(
                new byte[]{0x3B, (byte) 0x80, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x8B}, Map.of(0x0501, file));

        SCard sCard = new SCard();
        SCardWraper wraper = new SCardWraper();
        List<String> readers = wraper.ListReaders(context, sCard);
        System.out.println("ListReaders: " + readers);
        System.out.println("IsConectedCard: " + wraper.IsConectedCard(sCard, readers.get(0)));
        byte[] select = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x05, 0x01};
        System.out.println("TransmitJson SELECT 0501: " + wraper.TransmitJson(sCard, select, select.length));
        // Le is the file's length, 20, so the read asks for the whole file at once.
        byte[] read = {0x00, (byte) 0xB0, 0x00, 0x00, (byte) file.length};
        System.out.println("TransmitJson READ BINARY: " + wraper.TransmitJson(sCard, read, read.length));

        context.registerReceiver(new TachoDelegate(), new IntentFilter("example.TACHO"), Context.RECEIVER_EXPORTED);
        context.sendBroadcast(new Intent("example.TACHO"));
        // Runs the queued broadcast on the main looper so the delegate has been called before the
        // thread starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ReaderUtils_ReadingThread thread = new ReaderUtils_ReadingThread();
        thread.start();
        // join makes sure the thread's calls are in Runtime.calls before the loop prints them.
        thread.join();
        for (Runtime.Call call : Runtime.calls) {
            // arguments[1] is printed only for calls that carry more than one argument.
            System.out.println("Runtime received: " + call.handler + " for " + call.managedType
                    + (call.arguments.length > 1 ? " with " + call.arguments[1] : ""));
        }
    }
}
