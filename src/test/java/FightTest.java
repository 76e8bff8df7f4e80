/*
 * Plays fights on the emulated phone: key 3 strikes wear a ghost down, a death changes its room's
 * sprites or drops an item, ghost hits take the player's 30 hp down to the curtain, and debug
 * chords act only when the jar holds debug.txt. fighterOf finds a foe in the game data's entities
 * array, and strikeDown places the player to its left and strikes until its death frames show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FightTest extends PhoneTest {
    /**
     * Returns the first non-null entity whose typeIndex and team both match, skipping the player;
     * typeIndex is the room field that teleport also sets on the player. Fails the test when no
     * entity matches.
     */
    private Object fighterOf(int room, int team) {
        for (Object fighter : (Object[]) Phone.get(phone.data(), "entities")) {
            if (fighter != null && Phone.num(fighter, "typeIndex") == room && Phone.num(fighter, "team") == team
                    && fighter != phone.player()) {
                return fighter;
            }
        }
        throw new AssertionError("no fighter of team " + team + " in room " + room);
    }

    /** Steps in front of the fighter, facing it, and strikes with 3 until it is dead. */
    private void strikeDown(final Object fighter) throws Exception {
        Phone.set(phone.player(), "cheatMode", true);
        while (Phone.num(fighter, "hp") > 0) {
            // Waits for player state 0 or 1 in each round, so that a 3 is not pressed while an
            // earlier strike is still playing.
            phone.waitFor("the player to be ready", () -> Phone.num(phone.player(), "state") <= 1);
            // The foe may move between rounds, so each round places the player 20 to its left,
            // facing right, inside one between.
            phone.between(() -> {
                Phone.set(phone.player(), "posX", Phone.num(fighter, "posX") - 20);
                Phone.set(phone.player(), "posY", Phone.num(fighter, "posY"));
                Phone.set(phone.player(), "facingLeft", false);
            });
            phone.press('3');
        }
        // hp reaches 0 before the dead flag is set, and callers check what the death does.
        phone.waitFor("the death frames", () -> Phone.num(fighter, "dead") == 1);
    }

    @Test
    public void strikesKillAGhostAndItsDeathOpensTheWay() throws Exception {
        startNewGame();
        phone.holdItem(5);
        // holdItem calls updateHitDamage, so holding item 5 already sets the strike to 30.
        assertEquals(30, Phone.num(phone.player(), "hitDamage"));
        phone.teleport(15, 30, 80);
        Object ghost = fighterOf(15, 2);
        phone.between(() -> Phone.set(phone.player(), "posX", Phone.num(ghost, "posX") - 20));
        phone.press('3');
        phone.waitFor("the ghost to flash", () -> Phone.num(ghost, "state") == 7);
        assertEquals(60, Phone.num(ghost, "hp"));
        strikeDown(ghost);
        // Both sprites read state 0 after the death, the state an opened door has in ItemsTest.
        assertEquals(0, Phone.num(Phone.call(phone.room(15), "findSprite", 2), "state"));
        assertEquals(0, Phone.num(Phone.call(phone.room(15), "findSprite", 1), "state"));
    }

    @Test
    public void aScriptedDeathDropsItsItem() throws Exception {
        startNewGame();
        phone.holdItem(33);
        phone.teleport(2, 36, 30, 80);
        strikeDown(fighterOf(36, 2));
        phone.waitFor("the 血魂宝刀 in the strip", () -> phone.inventory().length == 2);
        assertArrayEquals(new int[] {33, 34}, phone.inventory());
    }

    @Test
    public void threeHitsEndTheGame() throws Exception {
        startNewGame();
        final Object ghost = fighterOf(11, 1);
        phone.teleport(11, 30, 80);
        for (int hit = 0; hit < 3; hit++) {
            // The player starts at 30 and each hit takes 10: the rounds wait for hp below 30, 20
            // and 10, and expect 20, 10 and 0.
            final int hp = 30 - 10 * hit;
            // The ghost moves while the test waits, so each poll puts the player on top of it
            // again.
            phone.waitFor("a hit", () -> {
                phone.between(() -> {
                    Phone.set(phone.player(), "posX", Phone.num(ghost, "posX"));
                    Phone.set(phone.player(), "posY", Phone.num(ghost, "posY"));
                });
                return Phone.num(phone.player(), "hp") < hp;
            });
            assertEquals(hp - 10, Phone.num(phone.player(), "hp"));
            // Out of the ghost's reach (its strike needs a y within 8) so that no hit lands unseen.
            phone.waitFor("the cool-down", () -> {
                // For a ghost at y 80 the player goes to 66, which is 14 away; for a ghost at 70,
                // the player goes to 92.
                phone.between(() -> Phone.set(phone.player(), "posY", Phone.num(ghost, "posY") > 79 ? 66 : 92));
                return Phone.num(phone.player(), "onCooldown") == 0;
            });
        }
        phone.waitFor("the curtain", () -> phone.worldState() == 4);
        phone.press('5');
        assertEquals(1, phone.screen());
        assertEquals("开始游戏", ((String[]) Phone.get(phone.scene(1), "items"))[0]);
    }

    @Test
    public void theLastGhostStrikesTheWayItFaces() throws Exception {
        startNewGame();
        phone.teleport(2, 39, 30, 80);
        final Object ghost = fighterOf(39, 1);
        // Place, facing and strike state are all set between two frames, so the strike's first
        // frame already finds the player in front of the ghost.
        phone.between(() -> {
            Phone.set(phone.player(), "posX", Phone.num(ghost, "posX") - 20);
            Phone.set(phone.player(), "posY", Phone.num(ghost, "posY"));
            Phone.set(ghost, "facingLeft", true);
            Phone.call(ghost, "setState", (byte) 2);
        });
        phone.waitFor("the strike to end", () -> Phone.num(ghost, "state") != 2);
        assertEquals("the player in front is hit", 20, Phone.num(phone.player(), "hp"));
    }

    @Test
    public void theLastGhostsDeathEndsTheStory() throws Exception {
        startNewGame();
        phone.holdItem(34);
        phone.teleport(2, 39, 30, 80);
        strikeDown(fighterOf(39, 1));
        assertEquals("累坏了？", phone.page());
        assertEquals(5, phone.worldState());
        phone.waitForScreen(8);
        assertEquals("返回", Phone.get(phone.scene(8), "leftLabel"));
        assertTrue(String.join("", (String[]) Phone.get(phone.scene(8), "items")).startsWith("安娜成功"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.screen());
        phone.waitForScreen(11);
    }

    @Test
    public void debugChordsWorkOnlyWithDebugTxt() throws Exception {
        startNewGame();
        phone.press('7', '*');
        assertFalse(((boolean[]) Phone.get(phone.data(), "flags"))[0]);
        phone.stop();
        File jar = File.createTempFile("debug", ".jar");
        // Copies each entry of the built jar, by name and bytes, into a temporary jar and adds an
        // empty debug.txt entry after them.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(System.getProperty("midlet.jar")));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                for (int b; (b = in.read()) != -1; ) {
                    out.write(b);
                }
            }
            out.putNextEntry(new ZipEntry("debug.txt"));
        }
        startNewGame(Phone.boot(jar.getPath(), null));
        phone.press('7', '*');
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) Phone.get(phone.data(), "flags"));
        // With the flags set, the 1 then # chord reaches the same curtain as three hits.
        phone.press('1', '#');
        phone.waitFor("the curtain", () -> phone.worldState() == 4);
    }
}
