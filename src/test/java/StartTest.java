/*
 * Boots the phone and checks that the first display is a GameCanvas. It then waits through screens
 * 15, 16 and 11 in that order, presses DOWN to reach screen 1, and reads that scene's menu items
 * and soft-key labels by field name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void startShowsSplashesTitleAndMainMenu() throws Exception {
        phone = Phone.boot();
        // getName returns the fully qualified class name, so this passes only while GameCanvas is
        // in the default package.
        assertEquals("GameCanvas", phone.display.getCurrent().getClass().getName());
        phone.waitForScreen(15);
        phone.waitForScreen(16);
        phone.waitForScreen(11);
        phone.press(Phone.DOWN);
        phone.waitForScreen(1);
        Object menu = phone.scene(1);
        assertArrayEquals(new String[] {"开始游戏", "设定", "说明", "关于"}, (String[]) Phone.get(menu, "items"));
        assertEquals("选择", Phone.get(menu, "leftLabel"));
        assertEquals("离开", Phone.get(menu, "rightLabel"));
    }
}
