/*
 * Broadcast receiver whose onReceive passes the context and intent to the native n_onReceive. The
 * static block binds that method at class load to a managed handler, under the type name in the
 * registration string. refList keeps objects referenced for that runtime until
 * monodroidClearReferences clears it.
 */
package jalneto;

public class TachoDelegate
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	
	public TachoDelegate ()
	{
		super ();
		if (getClass () == TachoDelegate.class)
			mono.android.TypeManager.Activate ("TruckControllerXamarin.Droid.Readers.Tacho.TachoDelegate, TruckControllerXamarin.Android", "", this, new java.lang.Object[] {  });
	}

	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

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
		// Each entry holds the method name, JNI signature and handler name, separated by colons,
		// one entry per line.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("TruckControllerXamarin.Droid.Readers.Tacho.TachoDelegate, TruckControllerXamarin.Android", TachoDelegate.class, __md_methods);
	}
}
