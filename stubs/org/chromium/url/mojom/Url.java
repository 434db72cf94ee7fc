// Stand-in for the generated mojom bindings: a URL.
package org.chromium.url.mojom;

public final class Url {
    public String url;
}
