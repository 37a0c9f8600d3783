/*
 * Thread whose run body is native: run calls n_run, which the mono.android runtime binds to the
 * managed handler registered in the static block. refList holds Java references for that runtime,
 * keeping the objects reachable until monodroidClearReferences empties it.
 */
package jalneto;

public class ReaderUtils_ReadingThread
	extends java.lang.Thread
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	
	public ReaderUtils_ReadingThread ()
	{
		super ();
		// Only an exact instance of this class is activated as a managed peer; subclasses skip
		// this step.
		if (getClass () == ReaderUtils_ReadingThread.class)
			mono.android.TypeManager.Activate ("TruckControllerXamarin.Droid.Readers.Tacho.ReaderUtils+ReadingThread, TruckControllerXamarin.Android", "", this, new java.lang.Object[] {  });
	}

	public void run ()
	{
		n_run ();
	}

	private native void n_run ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}


	static {
		__md_methods = 
			"n_run:()V:GetRunHandler\n" +
			"";
		mono.android.Runtime.register ("TruckControllerXamarin.Droid.Readers.Tacho.ReaderUtils+ReadingThread, TruckControllerXamarin.Android", ReaderUtils_ReadingThread.class, __md_methods);
	}
}
