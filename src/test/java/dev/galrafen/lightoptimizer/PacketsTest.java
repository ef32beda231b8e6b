package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import dev.galrafen.lightoptimizer.Optimizer.BadPacketControl;
import dev.galrafen.lightoptimizer.Optimizer.FpsHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** ProtocolLib is there, with a manager of the test's own; its packet objects need a live server, so events are mocks. */
class PacketsTest extends ServerTest {

    /**
     * Runs before each test, so start finds a non-null protocolManager, sets it as
     * ProtocolLibrary's manager and registers a plug-in named ProtocolLib.
     */
    @BeforeEach
    void withProtocolLib() {
        protocolManager = mock(ProtocolManager.class);
    }

    /**
     * Captures every listener added so far and keeps the last whose class is nested directly in
     * the given component, so after a reload it gives the newest one. With none, orElseThrow
     * throws NoSuchElementException.
     */
    private PacketListener listenerOf(Class<?> component) {
        ArgumentCaptor<PacketListener> added = ArgumentCaptor.forClass(PacketListener.class);
        verify(protocolManager, atLeastOnce()).addPacketListener(added.capture());
        return added.getAllValues().stream().filter(l -> l.getClass().getEnclosingClass() == component).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * The container takes its text and integer fields directly, and every event comes from the op
     * player made by start.
     */
    private PacketEvent packet(PacketType type, String text, Integer... integers) {
        PacketEvent event = mock(PacketEvent.class);
        when(event.getPacketType()).thenReturn(type);
        when(event.getPacket()).thenReturn(new PacketContainer(text, integers));
        when(event.getPlayer()).thenReturn(player);
        return event;
    }

    @Test
    void badPacketControlWarnsPastTheRatePerElapsedSecond() throws Exception {
        start();
        PacketListener listener = listenerOf(BadPacketControl.class);
        PacketEvent event = packet(PacketType.Play.Client.POSITION, null);
        // The same packet arrives 101 times, then more than two seconds pass before the check, and
        // no warning is expected.
        for (int i = 0; i < 101; i++) {
            listener.onPacketReceiving(event);
        }
        Thread.sleep(2000);
        ticks(20);
        assertEquals("", player.inbox.text());
        // Fifty-one more packets with only about one further second elapsed are expected to trip
        // the warning, so the count is weighed against elapsed time.
        for (int i = 0; i < 51; i++) {
            listener.onPacketReceiving(event);
        }
        Thread.sleep(1000);
        ticks(20);
        assertEquals("You are sending too many packets, please slow down!", player.inbox.text());
    }

    @Test
    void fpsHelperCancelsHeavyPacketsAsConfigured() throws Exception {
        start("config.yml", "block-low-resolution-maps: false", "block-low-resolution-maps: true",
                "config.yml", "block-fps-dropping-tiles: false", "block-fps-dropping-tiles: true",
                "config.yml", "block-intensive-particles: false", "block-intensive-particles: true");
        PacketListener listener = listenerOf(FpsHelper.class);
        // Each cancelled packet sits just past the bound that its kept twin holds at: a map of 5
        // against 4, a skull of 11 against 10, a chunk at 11, 0 against 10, -10, and particles of
        // 501 against 500. A banner with the same 11 as the skull is kept, so the tile type is
        // checked too.
        List<PacketEvent> cancelled = List.of(
                packet(PacketType.Play.Server.MAP, null, 5),
                packet(PacketType.Play.Server.TILE_ENTITY_DATA, "SKULL", 0, 11),
                packet(PacketType.Play.Server.MAP_CHUNK, null, 11, 0),
                packet(PacketType.Play.Server.WORLD_PARTICLES, null, 0, 501));
        List<PacketEvent> kept = List.of(
                packet(PacketType.Play.Server.MAP, null, 4),
                packet(PacketType.Play.Server.TILE_ENTITY_DATA, "SKULL", 0, 10),
                packet(PacketType.Play.Server.TILE_ENTITY_DATA, "BANNER", 0, 11),
                packet(PacketType.Play.Server.MAP_CHUNK, null, 10, -10),
                packet(PacketType.Play.Server.WORLD_PARTICLES, null, 0, 500));
        cancelled.forEach(listener::onPacketSending);
        kept.forEach(listener::onPacketSending);
        // Cancelling may happen after onPacketSending returns, so cancelled events get up to two
        // seconds. Kept events are watched for 200 ms to make sure no cancel arrives late.
        cancelled.forEach(event -> verify(event, timeout(2000)).setCancelled(true));
        kept.forEach(event -> verify(event, after(200).never()).setCancelled(true));
    }

    @Test
    void fpsHelperKeepsOneListenerAcrossReloadsAndStopsOnDisable() throws Exception {
        start();
        PacketListener first = listenerOf(FpsHelper.class);
        // A reload must remove the first FpsHelper listener and register a new instance, leaving
        // one active.
        run("lightoptimizer reload");
        verify(protocolManager).removePacketListener(first);
        PacketListener second = listenerOf(FpsHelper.class);
        assertFalse(first == second);
        // A read of the packet shows that the new listener is the one acting.
        PacketEvent map = packet(PacketType.Play.Server.MAP, null, 5);
        second.onPacketSending(map);
        verify(map, timeout(2000)).getPacket();
        // Disabling here and clearing plugin stops stop() from disabling a second time. The
        // plug-in is expected to drop all of its ProtocolLib listeners in one call.
        server.disable(plugin);
        plugin = null;
        verify(protocolManager).removePacketListeners(server.getPluginManager().getPlugin("LightOptimizer"));
    }
}
