// Stand-in for the generated mojom bindings: what a media session shows on the debug page.
package org.chromium.media_session.mojom;

public final class MediaSessionDebugInfo {
    public String name;
    public String owner;
    public String state;
}
