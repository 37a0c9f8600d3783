package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jalneto.ReaderUtils_ReadingThread;
import mono.android.Runtime;

/** Binds ReaderUtils_ReadingThread's native n_run to the managed-runtime stand-in under Robolectric. */
@Implements(ReaderUtils_ReadingThread.class)
public class ShadowReadingThread {

    @RealObject
    private ReaderUtils_ReadingThread peer;

    /**
     * No managed code runs here; the call is only recorded.
     */
    @Implementation
    protected void n_run() {
        Runtime.invoke(peer, "n_run");
    }
}
