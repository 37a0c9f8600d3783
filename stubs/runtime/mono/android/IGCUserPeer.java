package mono.android;

/**
 * Stand-in for the managed runtime's IGCUserPeer (a host program, not rebuilt here): what a Java
 * peer of a managed object implements.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
