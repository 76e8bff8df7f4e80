import org.junit.After;

/** A test that plays the game on a phone booted by Phone, and ends the MIDlet after each test. */
public abstract class PhoneTest {
    protected Phone phone;

    /** Boots the shipped jar and starts a new game, its hint page read and closed. */
    protected void startNewGame() throws Exception {
        startNewGame(Phone.boot());
    }

    protected void startNewGame(Phone started) throws Exception {
        phone = started;
        phone.toMainMenu();
        phone.newGame();
        phone.press('5');
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }
}
