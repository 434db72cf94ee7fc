// Stand-in for ARC's bridge library: Java strings as mojo's UTF-16 strings.
package org.chromium.arc.bridge;

import org.chromium.mojo_base.mojom.String16;

public final class MojoStringUtils {
    private MojoStringUtils() {}

    public static String16 valueOf(String s) {
        String16 result = new String16();
        result.data = new short[s.length()];
        for (int i = 0; i < s.length(); i++) {
            result.data[i] = (short) s.charAt(i);
        }
        return result;
    }
}
