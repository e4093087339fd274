/*
 * A singleton key handler whose press, release, channel-step and SOS methods all take a source
 * string and ignore it.
 */
package il.lansafen.moked.ptt;

/**
 * Stub singleton: all key handlers are no-ops.
 */
public final class PttKeyManager {

    /**
     * The sole instance; the constructor is private.
     */
    public static final PttKeyManager INSTANCE = new PttKeyManager();

    private PttKeyManager() { }

    public final void down(String source) { }
    public final void up(String source) { }
    public final void channelUp(String source) { }
    public final void channelDown(String source) { }
    public final void sosDown(String source) { }
    public final void sosUp(String source) { }
}
