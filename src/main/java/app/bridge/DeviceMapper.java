package app.bridge;

import java.util.function.Function;

/**
 * Sort keys of the peer list: kind 0 puts named devices first, kind 1 is the name, or the address
 * for a device without one.
 */
public final class DeviceMapper implements Function {
    public final int kind;

    public DeviceMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object object) {
        DeviceEntry entry = (DeviceEntry) object;
        if (kind == 0) {
            return entry.name == null;
        }
        return entry.name == null ? entry.device.getAddress() : entry.name;
    }
}
