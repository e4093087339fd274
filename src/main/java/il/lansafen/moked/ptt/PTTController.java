/*
 * A placeholder PTT controller: no channel is ever current or listed, because both queries return
 * null, and connecting to a channel does nothing.
 */
package il.lansafen.moked.ptt;

import java.util.List;

/**
 * Stub: every accessor returns null and connectDynamic does nothing.
 */
public final class PTTController {

    /**
     * A channel value type whose every getter returns null.
     */
    public static final class DynamicChannel {
        public final String getSlug() { return null; }
        public final String getDisplayName() { return null; }
        public final String getSharedFromTenantId() { return null; }
        public final String getSharedFromTenantName() { return null; }
        public final String getColor() { return null; }
    }

    public final DynamicChannel currentDynamic() { return null; }
    public final List<DynamicChannel> currentChannels() { return null; }
    public final void connectDynamic(DynamicChannel ch) { }
}
