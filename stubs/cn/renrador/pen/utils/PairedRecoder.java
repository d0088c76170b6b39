/*
 * Stand-in for the pen maker's SDK (no registry serves it): the pens connected before, the latest
 * first and each once.
 */
package cn.renrador.pen.utils;

import java.util.ArrayList;
import java.util.List;

import cn.renrador.pen.model.DeviceDescriptor;

public class PairedRecoder {
    private static final List<DeviceDescriptor> history = new ArrayList<>();

    public static synchronized List<DeviceDescriptor> getPairedHistory() {
        return new ArrayList<>(history);
    }

    public static synchronized void record(DeviceDescriptor descriptor) {
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).getMac().equals(descriptor.getMac())) {
                history.remove(i);
            }
        }
        history.add(0, descriptor);
    }
}
