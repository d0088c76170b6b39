/*
 * Holds only a log tag constant and has no behaviour.
 */
package cn.renrador.pen;

public class Test {

    private static final String TAG = "pentest";

}
