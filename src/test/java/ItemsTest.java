/*
 * Checks items through play: a find reaches the inventory strip only once, and the key in slot 3
 * opens room 0's door and is used up. It also checks that the pause menu fills slot 9, that the
 * floor map opens only once found, and the coded door. sprite reads a room's sprite by its link
 * through the game's findSprite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemsTest extends PhoneTest {
    @Before
    public void newGame() throws Exception {
        startNewGame();
    }

    private Object sprite(int room, int link) {
        return Phone.call(phone.room(room), "findSprite", link);
    }

    @Test
    public void aFindFliesIntoTheInventory() throws Exception {
        phone.walk(Phone.RIGHT, "the bed", () -> Phone.num(phone.player(), "posX") >= 84);
        phone.press('5');
        assertEquals("你找到了钥匙102", phone.page());
        phone.waitFor("the key in the strip", () -> phone.inventory().length == 1);
        assertArrayEquals(new int[] {8}, phone.inventory());
        // The first 5 closes the find page and the second searches the same spot again; state 0
        // shows that no second page opened.
        phone.press('5');
        phone.press('5');
        assertEquals("a find is made once", 0, Phone.num(phone.player(), "state"));
    }

    @Test
    public void theKeyOpensTheDoorAndIsUsedUp() throws Exception {
        phone.holdItem(8);
        phone.walk(Phone.RIGHT, "the door", () -> Phone.num(phone.player(), "posX") >= 100);
        // holdItem puts 14 in slot 3 and in the strip after the key, so key 3 now uses 14.
        phone.holdItem(14);
        phone.press('3');
        assertEquals("the wrong item does nothing", 1, Phone.num(sprite(0, 2), "state"));
        // Puts the key, the strip's first sprite, back in slot 3 without adding another copy to
        // the strip.
        phone.between(() -> Phone.set(phone.data(), "slot3", ((java.util.Vector) Phone.get(phone.data(), "events")).elementAt(0)));
        phone.press('3');
        assertEquals("门打开了", phone.page());
        assertEquals(0, Phone.num(sprite(0, 2), "state"));
        // The used key leaves both the strip and slot 3.
        assertArrayEquals(new int[] {14}, phone.inventory());
        assertNull(Phone.get(phone.data(), "slot3"));
    }

    @Test
    public void thePauseMenuPutsAnItemInASlot() throws Exception {
        phone.holdItem(8);
        phone.between(() -> Phone.set(phone.data(), "slot3", null));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.worldState());
        // Read in world state 6, these four keys leave the key in slot 9 and return the game to
        // state 1.
        phone.press(Phone.UP, '5', Phone.DOWN, '5');
        assertEquals(1, phone.worldState());
        Object key = ((java.util.Vector) Phone.get(phone.data(), "events")).elementAt(0);
        assertSame(key, Phone.get(phone.data(), "slot9"));
        assertNull(Phone.get(phone.data(), "slot3"));
    }

    @Test
    public void theFloorMapOpensOnlyOnceFound() throws Exception {
        phone.press(Phone.RIGHT_SOFT, '5');
        // Before the map is found, asking for it only sets the game's message.
        assertEquals("没有地图", Phone.get(phone.game(), "message"));
        phone.press('5', Phone.RIGHT_SOFT);
        phone.teleport(3, 64, 80);
        phone.press('5');
        assertEquals("用力把衣柜推开了", phone.page());
        phone.press('5', '5');
        assertEquals("你找到了一楼地图", phone.page());
        phone.press('5', Phone.RIGHT_SOFT, '5');
        assertEquals(7, phone.worldState());
        phone.hold('6', 300);
        assertTrue("the map scrolls", Phone.num(phone.game(), "offsetX") < 48);
        phone.press('5');
        assertEquals(6, phone.worldState());
    }

    @Test
    public void theCodedDoorOpensOnlyForTheRightCode() throws Exception {
        phone.teleport(6, 24, 84);
        phone.press('5');
        assertEquals(10, phone.worldState());
        phone.press('1', '2', '3', '4', Phone.FIRE);
        assertEquals("密码不正确", phone.page());
        assertEquals(1, Phone.num(sprite(6, 1), "state"));
        // After the wrong-code page, these keys leave an entry that the mask shows only as four
        // asterisks, with no digits.
        phone.press('5', '5', '6', '6', '6', '6');
        assertEquals("****", Phone.get(phone.data(), "passwordMask"));
        phone.press(Phone.FIRE);
        assertEquals("大门开启", phone.page());
        assertEquals(0, Phone.num(sprite(6, 1), "state"));
    }
}
