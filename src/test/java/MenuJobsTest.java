/*
 * Exercises the main menu's other entries. Leaving shows a farewell screen and ends the MIDlet
 * after more than three seconds, settings flip their labels and survive restarts on the same
 * record store, and help scrolls to its last line before about goes back. Each test boots its own
 * phone and goes only as far as the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest extends PhoneTest {
    @Test
    public void leaveShowsTheFarewellThenEndsByItself() throws Exception {
        phone = Phone.boot();
        phone.toMainMenu();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, phone.screen());
        // Captured before the wait, because the emulator's current MIDlet changes when this one
        // ends.
        final MIDlet midlet = phone.midlet;
        long shown = System.currentTimeMillis();
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // shown is taken after the press, so the measured time can only fall short of the
        // farewell's real length.
        assertTrue(System.currentTimeMillis() - shown > 3000);
    }

    @Test
    public void settingsToggleAndAreKeptForLaterStarts() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // The emulator's sound and vibration show up as lines on System.out, so the test captures
        // it and restores it in finally.
        System.setOut(new PrintStream(lines, true));
        try {
            phone = Phone.boot();
            phone.toMainMenu();
            phone.choose("设定");
            assertEquals(3, phone.screen());
            Object settings = phone.scene(3);
            assertArrayEquals(new String[] {"开启音效", "开启振动"}, (String[]) Phone.get(settings, "items"));
            phone.press('5', Phone.DOWN, '5');
            assertArrayEquals(new String[] {"关闭音效", "关闭振动"}, (String[]) Phone.get(settings, "items"));
            // Cleared just before the press, so only the output of that press is searched.
            lines.reset();
            phone.press('5');
            assertTrue("turning vibration on vibrates", lines.toString().contains("DeviceControl: vibrate"));
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, phone.screen());
            // Three restarts on the same record store each read back sound off and vibration on,
            // and none plays a sound on the way to the menu.
            for (int start = 0; start < 3; start++) {
                phone.stop();
                lines.reset();
                phone = Phone.boot(System.getProperty("midlet.jar"), phone.recordStore);
                phone.toMainMenu();
                assertEquals(Boolean.FALSE, phone.gameStatic("SoundManager", "soundEnabled"));
                assertEquals(Boolean.TRUE, phone.gameStatic("SoundManager", "vibrationEnabled"));
                assertFalse("no sound with sound off", lines.toString().contains("Sound: play"));
            }
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void helpScrollsToItsLastLineAndAboutGoesBack() throws Exception {
        phone = Phone.boot();
        phone.toMainMenu();
        phone.choose("说明");
        assertEquals(4, phone.screen());
        Object help = phone.scene(4);
        // last is the highest scroll: with 20 lines and 8 visible rows it is 12, and the last+1
        // presses check that scrolling stops there.
        int last = ((String[]) Phone.get(help, "items")).length - Phone.num(help, "visibleRows");
        assertTrue(last > 0);
        for (int i = 0; i <= last; i++) {
            phone.press('8');
        }
        assertEquals(last, Phone.num(help, "scroll"));
        phone.press('2', '2');
        assertEquals(last - 2, Phone.num(help, "scroll"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
        phone.choose("关于");
        assertEquals(5, phone.screen());
        assertEquals("发行: 示例游戏", ((String[]) Phone.get(phone.scene(5), "items"))[0].trim());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
        Object font = phone.gameStatic("GameScreen", "smallFont");
        assertArrayEquals("a character wider than the line takes a line of its own", new String[] {"说", "明"},
                (String[]) Phone.call(font, "wrapText", "说明".toCharArray(), 5));
    }
}
