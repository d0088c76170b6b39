/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the host that lists the packages the
 * app registers.
 */
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost {
    protected abstract List<ReactPackage> getPackages();
}
