// Test double of ProtocolLib's PacketContainer, whose real class cannot load without a live server: it
// shadows that class on the test classpath and holds the packet fields that a test gives it.
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.Collections;

import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    private final String text;
    private final Integer[] integers;

    /**
     * Any number of integers may be given; index 0 is the first one passed.
     */
    public PacketContainer(String text, Integer... integers) {
        this.text = text;
        this.integers = integers;
    }

    public StructureModifier<Integer> getIntegers() {
        return new StructureModifier<>(Arrays.asList(integers));
    }

    /**
     * The strings modifier always holds exactly the one text, even when it is null.
     */
    public StructureModifier<String> getStrings() {
        return new StructureModifier<>(Collections.singletonList(text));
    }
}
