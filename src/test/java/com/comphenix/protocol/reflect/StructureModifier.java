// Test double of ProtocolLib's StructureModifier, whose real class cannot load without a live server: it
// shadows that class on the test classpath and reads the fields of a test's PacketContainer.
package com.comphenix.protocol.reflect;

import java.util.List;

public class StructureModifier<T> {
    private final List<T> values;

    public StructureModifier(List<T> values) {
        this.values = values;
    }

    public T readSafely(int index) {
        // An index past the last value gives null instead of throwing, so a test can leave
        // trailing fields out.
        return index < values.size() ? values.get(index) : null;
    }
}
