package dev.galrafen.lightoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;

class CustomMobAITest extends ServerTest {

    /**
     * A zombie at height 64 in the main world, cast to LivingEntity so its AI flag can be read.
     */
    private LivingEntity zombie(double x, double z) {
        return (LivingEntity) spawn(EntityType.ZOMBIE, x, z);
    }

    @Test
    void disabledMobAiFreezesSpawnsButBossesAndTheTaskTurnsItBackOn() throws Exception {
        // With disable-mobai on, a spawned mob is expected to lose both its AI and its gravity.
        start("config.yml", "disable-mobai: false", "disable-mobai: true");
        StandInEntity.Living zombie = (StandInEntity.Living) zombie(5, 5);
        assertFalse(zombie.hasAI() || zombie.gravity);
        // The boss is created outside the world's spawn path and named before its spawn event is
        // fired by hand, so the listener already sees the name; it must keep its AI.
        StandInEntity boss = StandInEntity.create(EntityType.ZOMBIE, new Location(world, 6, 64, 6));
        boss.setCustomName("The Boss");
        Bukkit.getPluginManager().callEvent(new EntitySpawnEvent(boss));
        assertTrue(((LivingEntity) boss).hasAI());
        EntityTargetEvent target = new EntityTargetEvent(boss);
        Bukkit.getPluginManager().callEvent(target);
        assertTrue(target.isCancelled());
        // With start's two ticks, 201 ticks have now passed, after which the plug-in's task is
        // expected to have given the frozen zombie its AI back.
        ticks(199);
        assertTrue(zombie.hasAI());
    }

    @Test
    void proximityDamageAndSpecialAttackListeners() throws Exception {
        // Three switches in custommobai.yml; start fails if any of the texts to replace is not in
        // the file.
        start("custommobai.yml", "proximity-based-ai-activation: false", "proximity-based-ai-activation: true",
                "custommobai.yml", "event-triggered-ai: false", "event-triggered-ai: true",
                "custommobai.yml", "special-attacks: false", "special-attacks: true");
        // After one tick the zombie at 10, 10 is expected to be within activation range and the
        // one at 40, 40 outside it.
        LivingEntity near = zombie(10, 10);
        LivingEntity far = zombie(40, 40);
        ticks(1);
        assertTrue(near.hasAI());
        assertFalse(far.hasAI());
        // Taking damage alone should wake the far zombie.
        Bukkit.getPluginManager().callEvent(new EntityDamageEvent(far));
        assertTrue(far.hasAI());
        // One player move is expected to strike lightning exactly once, at the near zombie's
        // location.
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player));
        assertEquals(1, world.lightningStrikes.size());
        assertEquals(near.getLocation(), world.lightningStrikes.get(0));
    }

    @Test
    void chunkBasedAndIdleListeners() throws Exception {
        start("custommobai.yml", "chunk-based-mob-ai-control: false", "chunk-based-mob-ai-control: true",
                "custommobai.yml", "idle-ai-management: false", "idle-ai-management: true");
        // Both zombies at 20 and 21 fall in chunk 1, 1 (20 >> 4 and 21 >> 4 are 1), so each has
        // company and keeps its AI, while the one at 80, 80 sits alone in chunk 5, 5 and is off.
        StandInEntity.Living near = (StandInEntity.Living) zombie(20, 20);
        LivingEntity despawned = zombie(21, 20);
        LivingEntity lonely = zombie(80, 80);
        assertTrue(near.hasAI());
        assertFalse(lonely.hasAI());
        // One tick later, idle management is expected to switch both close zombies off.
        ticks(1);
        assertFalse(near.hasAI() || despawned.hasAI());
        // Leaving the ground should count as activity. The other zombie is removed, and both are
        // expected to have their AI back within 40 ticks.
        near.onGround = false;
        despawned.remove();
        ticks(40);
        assertTrue(near.hasAI() && despawned.hasAI());
    }
}
