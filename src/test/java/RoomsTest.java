/*
 * Checks rooms and movement: a new game opens room 0 with its label and hint page, furniture stops
 * a held key, doors lead on unless locked, and a step link that stays armed does not hang the
 * walk. Unlike startNewGame, the @Before leaves the hint page open, so each test closes it with 5
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RoomsTest extends PhoneTest {
    @Before
    public void newGame() throws Exception {
        phone = Phone.boot();
        phone.toMainMenu();
        phone.newGame();
    }

    @Test
    public void newGameOpensRoomZeroWithItsLabelAndHint() throws Exception {
        assertEquals(0, Phone.num(phone.player(), "typeIndex"));
        assertEquals("101", Phone.get(phone.room(0), "label"));
        assertEquals("站在物品附近，按数字键５搜查", phone.page());
        phone.press('5');
        assertEquals(0, Phone.num(phone.player(), "state"));
    }

    @Test
    public void furnitureStopsTheWalk() throws Exception {
        phone.press('5');
        phone.hold('2', 800);
        assertEquals(78, Phone.num(phone.player(), "posY"));
        phone.hold(Phone.DOWN, 800);
        assertEquals(88, Phone.num(phone.player(), "posY"));
    }

    @Test
    public void doorsLeadOnUnlessLocked() throws Exception {
        phone.press('5');
        // 1500 ms of 6 brings the player past x 110, yet the player stays in room 0 because the
        // door is locked.
        phone.hold('6', 1500);
        assertEquals("the locked door holds", 0, Phone.num(phone.player(), "typeIndex"));
        assertTrue(Phone.num(phone.player(), "posX") > 110);
        phone.teleport(7, 64, 80);
        phone.walk(Phone.LEFT, "room 6", () -> Phone.num(phone.player(), "typeIndex") == 6);
        // walk stops at the frame the room changes, so the entry places are exact: x 108 entering
        // room 6 from the right, and x 20 entering room 7.
        assertEquals(108, Phone.num(phone.player(), "posX"));
        phone.walk(Phone.RIGHT, "room 7", () -> Phone.num(phone.player(), "typeIndex") == 7);
        assertEquals(20, Phone.num(phone.player(), "posX"));
        phone.walk(Phone.RIGHT, "the back door", () -> Phone.num(phone.player(), "posX") >= 60);
        phone.walk(Phone.UP, "room 3", () -> Phone.num(phone.player(), "typeIndex") == 3);
        assertEquals(83, Phone.num(phone.player(), "posY"));
    }

    @Test
    public void aStepThatStaysArmedDoesNotStopTheGame() throws Exception {
        phone.press('5');
        // Every type-2 link of room 2 gets id -1, an empty label and counter -1 before the player
        // crosses it. If the game stops, walk fails after 400 frames.
        phone.between(() -> {
            for (Object link : (Object[]) Phone.get(phone.room(2), "links")) {
                if (Phone.num(link, "type") == 2) {
                    Phone.set(link, "id", -1);
                    Phone.set(link, "label", "");
                    Phone.set(link, "counter", -1);
                }
            }
        });
        phone.teleport(2, 30, 80);
        phone.walk(Phone.RIGHT, "the walk across the step", () -> Phone.num(phone.player(), "posX") >= 90);
    }
}
