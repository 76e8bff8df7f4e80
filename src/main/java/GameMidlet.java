/*
 * Switches between numbered screens: it owns one GameData, keeps an 18-slot screen table and,
 * unless the state is 3, builds a screen object for each screen as it is entered. The constructor
 * enters firstScreen and then screen 15. loadScreen stores a target and shows screen 14, and
 * setting screen 13 later forwards to that stored target.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
        extends GameEngine {

    private GameData gameData;

    public static byte screenAfterLoading = 0;

    public GameMidlet(MIDlet midlet, byte firstScreen) {
        super(midlet, (short) 27, (short) 6);
        gameData = new GameData();
        screens = new Scene[18];
        setScreen(firstScreen);
        frameDelay = 50;
        canvas.sleepMillis = 50;
        SoundManager.flashLights();
        setScreen((byte) 15);
    }

    public final synchronized void loadScreen(byte screen) {
        screenAfterLoading = screen;
        setScreen((byte) 14);
    }

    public final void setScreen(byte screen) {
        // Outside state 2 the screen being left is dropped, so entering it again builds a new
        // object.
        if (gameData.state != 2) {
            screens[currentScreen] = null;
        }

        currentScreen = screen;
        // In state 3 no screen is built, so screens[screen] must already exist.
        if (gameData.state != 3) {
            switch (screen) {
                case 0:
                case 1:
                case 8:
                    // Screens 0, 1 and 8 also drop cached images and stop all sounds before their
                    // MenuScreen is built.
                    graphics.clearImages();
                    SoundManager.stopAllSounds();
                    screens[screen] = new MenuScreen(this, gameData);
                    break;
                case 9:
                    graphics.clearImages();
                    screens[9] = new GameScreen(this, gameData);
                    break;
                case 13:
                    // Redirects to the stored screen. screenAfterLoading must never be 13, or this
                    // recurses without end.
                    setScreen(screenAfterLoading);
                    return;
                default:
                    screens[screen] = new MenuScreen(this, gameData);
                    break;
            }
        }

        screens[screen].enter();
    }
}
