package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.kode.standin.StandInPlayer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

class EventsTest extends ServerTest {

    private List<String> fired(final Runnable fire) {
        int before = server.output().size();
        fire.run();
        return server.output().subList(before, server.output().size());
    }

    @Test
    void hooksRunForTheServersEventsWithTheirVariables() throws Exception {
        config("auto-install-examples: false");
        script("hooks",
                "on player join:",
                "    send \"hi player.name\"",
                "on PlayerChat:",
                "    if $message == \"secret\":",
                "        cancel_event",
                "on EntityDamageByEntity:",
                "    log info hit entity.type by $attacker_name ($attacker_is_player) for $damage $cause",
                "on EntityDamage:",
                "    log info damage hook",
                "on PlayerTeleport:",
                "    log info from $from_x to $to_x by $cause",
                "on SignChange:",
                "    log info sign $line1/$line2");
        start();
        assertEquals(List.of("Steve joined the game", "[to Steve] hi Steve"), run("join Steve"));
        assertEquals(List.of("<Steve> open"), run("Steve: secret", "Steve: open"));

        StandInPlayer steve = server.join("Steve");
        Entity cow = server.world().spawnEntity(new Location(server.world(), 2, 64, 0), EntityType.COW);
        assertEquals(List.of("[Kode] hit cow by Steve (true) for 4 entity_attack"),
                fired(() -> server.callEvent(new EntityDamageByEntityEvent(steve, cow, DamageCause.ENTITY_ATTACK, 4))));
        Location from = steve.getLocation();
        Location to = new Location(server.world(), -7.5, 70, 3);
        assertEquals(List.of("[Kode] from 0 to -8 by ender_pearl"),
                fired(() -> server.callEvent(new PlayerTeleportEvent(steve, from, to, TeleportCause.ENDER_PEARL))));
        Block sign = server.world().getBlockAt(1, 64, 1);
        assertEquals(List.of("[Kode] sign Hello/"),
                fired(() -> server.callEvent(new SignChangeEvent(sign, steve, new String[]{"Hello", null}))));
    }

    @Test
    void entityFiltersAndEventInheritancePickTheHooks() throws Exception {
        config("auto-install-examples: false");
        script("deaths",
                "on EntityDeath[zombie]:",
                "    log info zombie died",
                "on EntityDeath:",
                "    log info something died",
                "on PlayerDeath:",
                "    log info player.name died",
                "on PlayerJoin[steve]:",
                "    log info a filter on an event without an entity never matches");
        start();
        assertEquals(List.of("Steve joined the game"), run("join Steve"));
        StandInPlayer steve = server.join("Steve");
        Entity zombie = server.world().spawnEntity(steve.getLocation(), EntityType.ZOMBIE);
        Entity cow = server.world().spawnEntity(steve.getLocation(), EntityType.COW);

        assertEquals(List.of("[Kode] zombie died", "[Kode] something died"),
                fired(() -> server.callEvent(new EntityDeathEvent((LivingEntity) zombie))));
        assertEquals(List.of("[Kode] something died"),
                fired(() -> server.callEvent(new EntityDeathEvent((LivingEntity) cow))));
        assertEquals(2, fired(() -> server.callEvent(new PlayerDeathEvent(steve))).stream()
                .filter(line -> line.equals("[Kode] something died") || line.equals("[Kode] Steve died")).count());
    }

    @Test
    void scriptCommandsGetTheirArgumentsAndTheTypedCommandIsCancelled() throws Exception {
        config("auto-install-examples: false");
        script("cmds",
                "command /Echo:",
                "    send \"$argc: $arg1 then $arg2 ($args)\"",
                "on PlayerCommand:",
                "    log info other command");
        script("later", "command /echo:", "    send \"second script\"");
        start();
        server.join("Steve");
        assertEquals(List.of("[to Steve] 2: a then b (a  b)"), run("Steve: /echo a  b"));
        assertEquals(List.of("[to Steve] 0:  then  ()"), run("Steve: /ECHO"));
        assertEquals(List.of("[Kode] other command", "[to Steve] Unknown command. Type \"/help\" for help."),
                run("Steve: /unknown"));
    }

    @Test
    void scriptCommandsRefuseWithoutPermissionAndDuringTheCooldown() throws Exception {
        config("auto-install-examples: false");
        script("cmds",
                "command /vip [permission: kode.vip]:",
                "    send \"vip\"",
                "command /staff [no-permission: 'Staff only'] [permission: kode.staff]:",
                "    send \"staff\"",
                "command /once [cooldown: 60]:",
                "    send \"once\"");
        start();
        server.join("Steve");
        assertEquals(List.of("[to Steve] You don't have permission to use this command."), run("Steve: /vip"));
        assertEquals(List.of("[to Steve] Staff only"), run("Steve: /staff"));
        server.console("op Steve");
        assertEquals(List.of("[to Steve] vip", "[to Steve] staff"), run("Steve: /vip", "Steve: /staff"));

        assertEquals(List.of("[to Steve] once", "[to Steve] You must wait 60 more seconds before using this command."),
                run("Steve: /once", "Steve: /once"));
        server.join("Alex");
        assertEquals(List.of("[to Alex] once"), run("Alex: /once"));
        run("kode reload");
        assertEquals(List.of("[to Steve] once"), run("Steve: /once"));
    }

    @Test
    void emitRunsEveryHandlerOfTheCustomEventInEveryScript() throws Exception {
        config("auto-install-examples: false");
        script("a", "on boss_defeated:", "    send \"a heard it, player.name [$local]\"");
        script("b", "on Boss_Defeated:", "    send \"b heard it\"", "on other:", "    send \"wrong\"");
        script("t", "set $local = 1", "emit boss_defeated");
        start();
        server.console("op Steve");
        server.join("Steve");
        List<String> heard = run("Steve: /kode run t");
        heard.sort(null);
        assertEquals(List.of("[to Steve] a heard it, Steve []", "[to Steve] b heard it"), heard);
    }
}
