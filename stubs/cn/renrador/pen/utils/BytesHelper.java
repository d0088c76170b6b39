/*
 * Stand-in for the pen maker's SDK (no registry serves it): reads offline data as UTF-8 text.
 */
package cn.renrador.pen.utils;

import java.nio.charset.StandardCharsets;

public class BytesHelper {
    public String bytes2Str(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
