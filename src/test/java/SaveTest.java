/*
 * Checks saving and resuming. A menu save survives a restart on the same record store, the stairs
 * save and swap floors, 返回游戏 resumes where play stopped, and hiding the canvas pauses into the
 * menu. flag reads the game data's walkable table, and doorOfRoomZero reads the state of room 0's
 * link-2 sprite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class SaveTest extends PhoneTest {
    @Before
    public void newGame() throws Exception {
        startNewGame();
    }

    private boolean flag(int room, int index) {
        return ((boolean[][]) Phone.get(phone.data(), "walkable"))[room][index];
    }

    private int doorOfRoomZero() {
        return Phone.num(Phone.call(phone.room(0), "findSprite", 2), "state");
    }

    @Test
    public void aSavedGameComesBackAfterARestart() throws Exception {
        phone.walk(Phone.RIGHT, "the bed", () -> Phone.num(phone.player(), "posX") >= 84);
        phone.press('5', '5');
        phone.waitFor("the key", () -> phone.inventory().length == 1);
        phone.holdItem(14);
        // The key, first in the strip, goes to slot 9, while 14 stays in slot 3.
        phone.between(() -> Phone.set(phone.data(), "slot9", ((java.util.Vector) Phone.get(phone.data(), "events")).elementAt(0)));
        // hp and the open door are set by hand, so that the load can show they were saved.
        phone.between(() -> Phone.set(phone.player(), "hp", 20));
        phone.between(() -> Phone.set(Phone.call(phone.room(0), "findSprite", 2), "state", (byte) 0));
        final int x = Phone.num(phone.player(), "posX");
        phone.press(Phone.LEFT_SOFT);
        phone.choose("储存游戏");
        assertEquals(12, phone.screen());
        phone.press('5');
        phone.stop();

        // The new boot gets the old run's record store, where the save was written.
        phone = Phone.boot(System.getProperty("midlet.jar"), phone.recordStore);
        phone.toMainMenu();
        phone.choose("载入游戏");
        phone.waitForScreen(9);
        // The strip may still be empty when screen 9 shows, so the test waits for both items.
        phone.waitFor("the saved game", () -> phone.inventory().length == 2);
        assertEquals(0, Phone.num(phone.player(), "typeIndex"));
        assertEquals(x, Phone.num(phone.player(), "posX"));
        assertEquals(20, Phone.num(phone.player(), "hp"));
        assertArrayEquals(new int[] {8, 14}, phone.inventory());
        Object[] strip = ((java.util.Vector) Phone.get(phone.data(), "events")).toArray();
        // The slots hold the very sprites of the loaded strip, in their saved order.
        assertSame(strip[0], Phone.get(phone.data(), "slot9"));
        assertSame(strip[1], Phone.get(phone.data(), "slot3"));
        assertTrue("the find is done", flag(0, 4));
        assertEquals("the door stays open", 0, doorOfRoomZero());
    }

    @Test
    public void theStairsSaveAndLoadTheNextFloor() throws Exception {
        phone.holdItem(5);
        // Opens room 15's link-2 sprite by hand before the walk toward room 16.
        phone.between(() -> Phone.set(Phone.call(phone.room(15), "findSprite", 2), "state", (byte) 0));
        phone.teleport(15, 100, 84);
        phone.walk(Phone.RIGHT, "the second floor", () -> Phone.num(phone.player(), "typeIndex") == 16);
        phone.waitFor("the saved page", () -> "游戏已储存".equals(phone.page()));
        assertNotNull(phone.room(29));
        // A loaded room 29 and a null room 0 show that the rooms array now holds the other floor.
        assertNull(phone.room(0));
        assertArrayEquals(new int[] {5}, phone.inventory());
        phone.press('5');
        phone.walk(Phone.LEFT, "the first floor", () -> Phone.num(phone.player(), "typeIndex") == 15);
        // Room 0 may not be loaded yet when the room changes, so the test waits for it.
        phone.waitFor("the first floor's rooms", () -> phone.room(0) != null);
        assertArrayEquals(new int[] {5}, phone.inventory());
        assertEquals("the opened stairs door is kept", 0, Phone.num(Phone.call(phone.room(15), "findSprite", 2), "state"));
    }

    @Test
    public void returnToGameGoesOnWhereItStopped() throws Exception {
        phone.hold(Phone.RIGHT, 300);
        final int x = Phone.num(phone.player(), "posX");
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.screen());
        phone.choose("返回游戏");
        assertEquals(9, phone.screen());
        assertEquals(1, phone.worldState());
        assertEquals(x, Phone.num(phone.player(), "posX"));
        phone.hold(Phone.RIGHT, 300);
        assertTrue(Phone.num(phone.player(), "posX") > x);
    }

    @Test
    public void hidingTheGamePausesItInTheMenu() throws Exception {
        // Showing any other Displayable, here a Form, pauses the engine and moves it to the menu,
        // whose first entry is 返回游戏.
        phone.display.setCurrent(new Form("call"));
        phone.waitFor("the pause in the menu", () -> Phone.num(phone.engine(), "paused") == 1 && phone.screen() == 1);
        assertEquals("返回游戏", ((String[]) Phone.get(phone.scene(1), "items"))[0]);
        phone.display.setCurrent((Displayable) phone.canvas);
        // Showing the canvas again unpauses the engine, but play resumes only through the menu.
        phone.waitFor("the game to run on", () -> Phone.num(phone.engine(), "paused") == 0);
        phone.choose("返回游戏");
        assertEquals(9, phone.screen());
    }
}
