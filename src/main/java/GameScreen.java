/*
 * Runs the in-game scene: tick() updates the entities in the player's room, centres the camera,
 * y-sorts the draw order and advances the ending and game-over counters. keyPressed() and render()
 * both dispatch on gameState.state: 1 play, 4 game over, 5 ending, 6 pause menu, 7 floor map, 10
 * password entry. The pause menu has its own sub-state in screenMode, over the inventory Vector
 * gameState.events and the two HUD slots slot3 and slot9. gameState.frame and gameState.timer hold
 * the camera offsets that every room and entity draw adds to world positions. enter() must run
 * before tick() or render(), because it builds the player, sets gameState.camera and loads the
 * rooms from /map.dat.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * In-game screen: room view, HUD with item slots, pause menu, floor map,
 * password entry and the ending and game-over sequences.
 */
public final class GameScreen implements Scene {

    /**
     * Engine used to switch screens and to read currentScreen. The constructor, attach and rebind
     * all reassign it.
     */
    GameMidlet engine;

    /** Global game data: maps, entities, slots, flags */
    GameData gameState;

    /** The player entity */
    GameScene player;

    /** Y-sorted draw order index array [count] */
    int[] slotOrder;

    /** Ending sequence frame counter */
    int endTimer = 0;

    /** Game-over bar animation counter */
    private int tickCount = 0;

    /** Per-bar height multipliers for game-over animation */
    protected int[] barWeights = {3, 2, 3, 2, 2, 1, 3, 4, 3, 1};

    // =========================================================================
    // Fonts
    // =========================================================================

    protected static TextRenderer smallFont;
    /**
     * Both fonts are static so that the static drawTextPage and drawTextBox can use them, and each
     * constructor replaces them. largeFont draws the dark copy behind smallFont's white text for
     * the outlined labels.
     */
    protected static TextRenderer largeFont;

    // =========================================================================
    // Floor map scroll offset
    // =========================================================================

    public int offsetX = 48;
    /**
     * Scroll offset added to the floor map's origin at (16,46). It is reset to 48/28 whenever the
     * map opens, and updateCameraDrift keeps it within 50 pixels of those values.
     */
    public int offsetY = 28;

    /**
     * Direction flags for the floor map. setMoveFlags sets them and onKeyReleased clears them, and
     * pressing a direction clears its opposite so that only one flag per axis is set.
     */
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean rightHeld = false;
    private boolean leftHeld = false;

    // =========================================================================
    // Rooms
    // =========================================================================

    protected Level[] rooms;

    // =========================================================================
    // Menu state
    // =========================================================================

    private int scrollLine = 0;
    /**
     * selectedIndex is the highlighted position (0 to 2) inside the three-item window. pageStart
     * is the inventory index shown first, so the chosen item is events[pageStart + selectedIndex].
     */
    private int selectedIndex = 0;
    private int pageStart = 0;

    /**
     * Main menu choice: 0 map, 1 hint, 2 item description. It is also copied from selectedIndex
     * when leaving the item row, so the cursor comes back at the same column.
     */
    private int subMode = 0;

    /**
     * In mode 2, 0 picks slot3 and 1 picks slot9.
     */
    private int slotSide = 0;
    private int screenMode = 0;
    private int blinkTimer = 0;
    /**
     * advanceBlink flips blinkOn once for each tick that follows a paintRoomView call. The
     * highlight frames and arrows drawn only while blinkOn therefore flash.
     */
    private boolean blinkOn = false;

    // =========================================================================
    // Item pickup animation
    // =========================================================================

    private int slotBaseX = 0;
    /**
     * Pickup animation state. slotBaseX/Y is the start point in screen coordinates,
     * targetWidth/targetY the end point in the inventory row, and animStep runs from 0 to 10.
     */
    private int slotBaseY = 0;
    private int targetWidth = 0;
    private int targetY = 0;
    private int animX = 0;
    private int animY = 0;
    private boolean animating = false;
    private int animSlot = 0;
    private int animStep = 0;

    // =========================================================================
    // Message text and HUD flags
    // =========================================================================

    protected String message = "";
    /**
     * Mode saved by changeState, so that message mode 8 can return to the mode it interrupted.
     */
    private int previousMode = 0;
    /**
     * The flash flags draw the slot digit dark for one rendered frame, and skipFrame hides the
     * health portrait for one frame. paintRoomView resets each flag after it uses it.
     */
    protected boolean flashSlot3 = false;
    protected boolean flashSlot9 = false;
    protected boolean skipFrame = false;

    /**
     * Set at the end of paintRoomView and consumed by advanceBlink. This ties the blink to frames
     * that were actually drawn.
     */
    protected boolean redrawPending = false;

    // =========================================================================
    // Construction and lifecycle
    // =========================================================================

    protected GameScreen(GameMidlet engine, GameData data) {
        this.engine = engine;
        this.gameState = data;
        // The fonts are static, so building a second GameScreen replaces the fonts the first one
        // uses.
        smallFont = new TextRenderer();
        largeFont = new TextRenderer();
        data.loadMask();
    }

    /**
     * Leaving the scene returns to the title only under the conditions in quitToTitle: not the
     * ending, and engine screen 9.
     */
    public final void hide() {
        quitToTitle();
    }

    /**
     * Clamps the horizontal centre to [64, pixelWidth-64] and stores 64 - centX in
     * gameState.frame, so world x + frame is a screen x on the 128-pixel view. Example: x 200 in a
     * 320-wide room gives frame -136, and the player is drawn at 64. In a room narrower than 128
     * the upper clamp wins: width 100 leaves centX at 36 and frame at 28.
     */
    private void centerCamera(int centX, int centY) {
        Level room = gameState.camera.rooms[player.typeIndex];
        int mapWidth = room.pixelWidth;
        if (centX < 64) centX = 64;
        if (centX > mapWidth - 64) centX = mapWidth - 64;
        if (centY < 64) centY = 64;
        if (centY > 29) centY = 29;
        gameState.frame = 64 - centX;
        gameState.timer = 64 - centY;
    }

    /**
     * State 3 is handed on to state 12 without rebuilding anything. Every other entry starts a
     * fresh scene with an entity count of 1, which is the player only.
     */
    public final void enter() {
        if (gameState.state == 3) {
            gameState.setState((byte)12);
            return;
        }
        gameState.count = 1;
        gameState.entities = null;
        gameState.init();
        // camera must point to this screen before attach, because loadAllMaps reads the rooms
        // through gameState.camera.rooms.
        gameState.camera = this;
        attach(engine, gameState);
        rebind(engine, gameState);
        // initPlayer writes into entities[0], so it must come after init(), which follows the line
        // that nulls the array.
        initPlayer();
        gameState.setState((byte)1);
        // A game entered with loadOnEnter resumes through the player's saved-game load. Otherwise
        // the opening hint page is shown.
        if (gameState.loadOnEnter) {
            gameState.loadOnEnter = false;
            try {
                loadSavedGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            player.parsePages("站在物品附近，按数字键５搜查");
            player.setState((byte)4);
        }
    }

    /**
     * Delegates to the player entity in slot 0, which must already be a GameScene. enter()
     * guarantees this through initPlayer.
     */
    public final void loadSavedGame() throws Exception {
        ((GameScene)gameState.entities[0]).loadGame();
    }

    /**
     * slotOrder starts as the identity permutation over 27 entries. sortSlots then reorders it in
     * place each tick, so the entity count must stay at 27 or less.
     */
    private void initPlayer() {
        player = new GameScene((byte)0, this);
        gameState.entities[0] = player;
        slotOrder = new int[27];
        for (int i = 0; i < 27; i++) slotOrder[i] = i;
    }

    // =========================================================================
    // Per-frame update
    // =========================================================================

    public final void tick() {
        // Only entities whose typeIndex matches the player's room are updated. Entities in other
        // rooms stay frozen until the player enters their room.
        for (int i = 0; i < gameState.count; i++) {
            if (gameState.entities[i].typeIndex == player.typeIndex)
                gameState.entities[i].update();
        }
        centerCamera(player.posX, player.posY);
        advanceBlink();
        gameState.camera.rooms[player.typeIndex].tickAnimations();
        if (gameState.state == 7) updateCameraDrift();
        // Sorting after the updates lets render draw this frame's new positions back to front.
        sortSlots(gameState.entities, slotOrder);
        // keyDelay counts down once per frame and never goes below 0. keyPressed ignores all
        // keys while it is above 0.
        if (--gameState.keyDelay < 0) gameState.keyDelay = 0;
        if (gameState.state == 5) {
            // Ending sequence: a sound plays on frame 3, render() shows the ending text after
            // frame 80, and frame 241 switches the engine to screen 8.
            if (endTimer == 3) SoundManager.playSound(0, false);
            if (++endTimer > 240) {
                endTimer = 0;
                engine.setScreen((byte)8);
            }
        } else if (gameState.state == 4) {
            // tickCount only grows during game over. paintGameOver multiplies it into the bar
            // heights.
            tickCount++;
        }
    }

    // =========================================================================
    // Input handling
    // =========================================================================

    public final void keyPressed(int keyEvent) {
        // Input is dropped entirely while the keyDelay cooldown from tick() is running.
        if (gameState.keyDelay > 0) return;
        int key = keyEvent;
        // Key -6 always calls quitToTitle and clears the player's held keys, whatever the game
        // state is.
        if (keyEvent == -6) {
            quitToTitle();
            player.clearKeys();
        } else {
            switch (gameState.state) {
                case 4:
                    // Any key on the game-over overlay switches the engine to screen 1.
                    engine.setScreen((byte)1);
                    break;
                case 1:
                    // Key -7 opens the pause menu only while no text page is shown, that is, while
                    // the player is not in state 4. Otherwise the key goes to the player.
                    if (key == -7 && player.getState() != 4) {
                        gameState.setState((byte)6);
                        player.clearKeys();
                    } else {
                        player.onKeyPressed(key);
                    }
                    break;
                case 7:
                    setMoveFlags(key);
                    break;
                case 6:
                    handleMenuKey(key);
                    break;
                case 10:
                    switch (key) {
                        case 48: case 49: case 50: case 51: case 52:
                        case 53: case 54: case 55: case 56: case 57:
                            // A password is capped at 9 digits. passwordMask gets one asterisk per
                            // digit so the prompt never shows the digits themselves.
                            if (gameState.password.length() < 9) {
                                // key - 48 converts the key code to its digit. For example, key 55
                                // appends "7".
                                gameState.password += (key - 48);
                                gameState.passwordMask += "*";
                            }
                            break;
                        case -5:
                        case -7:
                            // The expected password is the first line of the player's current text
                            // page. It is compared with all the digits entered so far.
                            if (gameState.password.equals(player.pages[player.pageIndex][0])) {
                                player.pageIndex = 0;
                                // On a match, the sprite that started the prompt
                                // (player.lastTriggerId) in the current room gets state 0. Both
                                // outcomes then leave the prompt through a one-page text shown
                                // with player state 4.
                                gameState.camera.rooms[player.typeIndex].findSprite(player.lastTriggerId).state = 0;
                                player.pages = new String[][] {
                                    smallFont.wrapText("大门开启".toCharArray(), 103)
                                };
                                gameState.setState((byte)1);
                                player.setState((byte)4);
                            } else {
                                player.pageIndex = 0;
                                player.pages = new String[][] {
                                    smallFont.wrapText("密码不正确".toCharArray(), 103)
                                };
                                gameState.setState((byte)1);
                                player.setState((byte)4);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Plays the key sound and, when the engine shows screen 9, returns the
     * player to the title.
     */
    private void quitToTitle() {
        // Does nothing during the ending. On screen 9 it releases the player's images, sets state
        // 2 and goes to engine screen 1.
        if (gameState.state != 5) {
            SoundManager.playSound(4, false);
            switch (engine.currentScreen) {
                case 9:
                    player.releaseImages();
                    gameState.setState((byte)2);
                    engine.setScreen((byte)1);
                    break;
            }
        }
    }

    public final void keyReleased(int keyEvent) {
        // Releases matter only on the floor map, where they stop scrolling, and during play, where
        // they go to the player.
        switch (gameState.state) {
            case 7:
                onKeyReleased(keyEvent);
                break;
            case 1:
                player.releaseKey(keyEvent);
                break;
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    public final void render(SpriteRenderer gfx) {
        // The background, and every entity after it, is drawn with the camera offsets computed in
        // tick().
        rooms[player.typeIndex].paintBackground(gfx, gameState.frame, gameState.timer);
        // Walking slotOrder draws entities with smaller posY first, so those lower on screen
        // overlap those behind them.
        for (int i = 0; i < gameState.count; i++) {
            int idx = slotOrder[i];
            if (gameState.entities[idx].typeIndex == player.typeIndex)
                gameState.entities[idx].render(gfx, gameState.frame, gameState.timer);
        }
        paintRoomView(gfx);
        switch (player.getState()) {
            case 4:
                paintCenteredText(gfx, player.pageTitles[player.pageIndex]);
                drawTextPage(gfx, player.pages[player.pageIndex], player.textOffset);
                break;
        }
        switch (gameState.state) {
            case 5:
                // The ending text appears after frame 80 of the 240-frame ending. Setting player
                // state 0 each frame keeps any text page closed from then on.
                if (endTimer > 80) {
                    player.setState((byte)0);
                    paintCenteredText(gfx, "终结");
                }
                break;
            case 4:
                paintGameOver(gfx);
                break;
            case 7:
                paintFloorView(gfx);
                break;
            case 6:
                paintCurrentScreen(gfx);
                break;
            case 10:
                paintInputPrompt(gfx);
                break;
        }
    }

    /**
     * Draws the game-over curtain in two layers of 10 columns, each 13 pixels wide at x =
     * 128*i/10. A column is tickCount * weight pixels tall (capped at 128) and has a rounded lower
     * edge. Example: weight 3 at tickCount 20 gives 60. The dark-red layer uses weights shifted by
     * 3 and starts 64 pixels later, so its column 0 (weight 2) shows only once tickCount is past
     * 32. The title is drawn four times in white at diagonal offsets of 1 and once in black in the
     * centre, giving an outline.
     */
    private void paintGameOver(SpriteRenderer gfx) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0);
        for (int i = 0; i < barWeights.length; i++) {
            int w = barWeights[i];
            int h = tickCount * w;
            if (h > 128) h = 128;
            int x = 128 * i / barWeights.length;
            gfx.fillRect(x, 0, 128 / barWeights.length + 1, h);
            gfx.fillArc(x, h - 5, 128 / barWeights.length + 1, 10, 0, -180);
        }
        gfx.setColorValue(0x220000);
        for (int i = 0; i < barWeights.length; i++) {
            int w = barWeights[(i + 3) % 10];
            int h = tickCount * w - 64;
            if (h > 128) h = 128;
            int x = 128 * i / barWeights.length;
            gfx.fillRect(x, 0, 128 / barWeights.length + 1, h);
            gfx.fillArc(x, h - 5, 128 / barWeights.length + 1, 10, 0, -180);
        }
        gfx.setColorValue(0xFFFFFF);
        smallFont.drawStringAligned(gfx, 63, (128 - smallFont.lineHeight()) / 2 - 1, "游戏结束", (byte)1);
        smallFont.drawStringAligned(gfx, 63, (128 - smallFont.lineHeight()) / 2 + 1, "游戏结束", (byte)1);
        smallFont.drawStringAligned(gfx, 65, (128 - smallFont.lineHeight()) / 2 + 1, "游戏结束", (byte)1);
        smallFont.drawStringAligned(gfx, 65, (128 - smallFont.lineHeight()) / 2 - 1, "游戏结束", (byte)1);
        gfx.setColorValue(0);
        largeFont.drawStringAligned(gfx, 64, (128 - smallFont.lineHeight()) / 2, "游戏结束", (byte)1);
    }

    /**
     * Bubble sort of the first count entries of sortOrder by ascending posY, in count - 1 full
     * passes. Swapping only on a strict > keeps the current order for equal posY, so entities at
     * the same height do not flicker. Example: posY 50 then 20 swap, so the entity at 20 is drawn
     * first.
     */
    private void sortSlots(Fighter[] entities, int[] sortOrder) {
        for (int i = 0; i < gameState.count - 1; i++)
            for (int j = 0; j < gameState.count - 1; j++)
                if (entities[sortOrder[j]].posY > entities[sortOrder[j + 1]].posY) {
                    int t = sortOrder[j + 1];
                    sortOrder[j + 1] = sortOrder[j];
                    sortOrder[j] = t;
                }
    }

    /**
     * Shows passwordMask, one asterisk per digit, and never the digits themselves.
     */
    private void paintInputPrompt(SpriteRenderer gfx) {
        drawTextBox(gfx, "输入密码\n " + gameState.passwordMask);
    }

    private void paintCenteredText(SpriteRenderer gfx, String text) {
        int lineH = smallFont.lineHeight();
        gfx.setColorValue(0xFFFFFF);
        // Alignment 1 with x 64 centres the text horizontally. Subtracting half the line height
        // centres it vertically on y 64.
        smallFont.drawStringAligned(gfx, 64, 64 - lineH / 2, text, (byte)1);
    }

    // =========================================================================
    // Text helpers
    // =========================================================================

    /**
     * Draws up to four lines from startLine in a dialogue box, with an arrow
     * when more lines follow.
     */
    public static final void drawTextPage(SpriteRenderer gfx, String[] lines, int startLine) {
        // Shows min(4, lines.length - startLine) lines. The box grows by one line height when more
        // lines follow, to leave room for the down arrow. Example with lineH 12 and 3 lines:
        // totalH 42, box top 82 - 21 - 3 - 12 = 46, height 48, first line at y 49.
        int lineH = smallFont.lineHeight();
        int visible = lines.length - startLine;
        if (visible > 4) visible = 4;
        int totalH = (lineH + 2) * visible;
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0);
        int boxH = totalH + 6;
        if (startLine + 4 < lines.length) boxH += lineH;
        gfx.fillRect(9, 82 - totalH / 2 - 3 - lineH, 109, boxH);
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0xFFFFFF);
        int i = startLine;
        for (; i < startLine + visible; i++) {
            int ly = 82 - lineH - totalH / 2 + (lineH + 2) * (i - startLine);
            smallFont.drawStringAligned(gfx, 64, ly, lines[i], (byte)1);
        }
        if (startLine + 4 < lines.length) {
            // i now equals startLine + visible, so the arrow is placed one line step below the
            // last drawn line.
            gfx.drawImageInClip(8, 62, 85 - lineH - totalH / 2 + (lineH + 2) * (i - startLine) - lineH / 2 + 1, 5, 5, -223, 0);
        }
    }

    /**
     * Word-wraps text and renders as a one-page dialogue box (103px wide).
     */
    public static final void drawTextBox(SpriteRenderer gfx, String text) {
        // Text is wrapped to 103 pixels to fit inside the 109-pixel box drawn by drawTextPage.
        String[] lines = smallFont.wrapText(text.toCharArray(), 103);
        drawTextPage(gfx, lines, 0);
    }

    // =========================================================================
    // Actor marker
    // =========================================================================

    /**
     * Draws a marker above the actor of the given team in the player's room.
     */
    public final boolean highlightActor(SpriteRenderer gfx, int actorType) {
        // Type -1 means no actor. The first entity in the player's room whose team equals
        // actorType is used. If it is dead, nothing is drawn and false is returned.
        if (actorType == -1) return false;
        int tx = 0, ty = 0;
        for (int i = 0; i < gameState.count; i++) {
            Fighter e = gameState.entities[i];
            if (e.typeIndex != player.typeIndex) continue;
            if (e.getTeam() != actorType) continue;
            tx = e.posX + gameState.frame - 10;
            ty = e.posY - e.getHeight();
            if (e.dead) return false;
            break;
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0xFFFFFF);
        // A 20x20 square 30 pixels above the entity's top, with a downward triangle under it
        // pointing at the entity.
        gfx.fillRect(tx, ty - 30, 20, 20);
        gfx.fillTriangle(tx + 10 + 5, ty - 15, tx + 10 - 5, ty - 15, tx + 10, ty - 15 + 8);
        return true;
    }

    // =========================================================================
    // Map loading and attach/rebind
    // =========================================================================

    public final void attach(GameMidlet engine, GameData data) {
        // Loads every room to record sprite states, then replaces the room array with the early
        // set, so only rooms 0-16 and 30 stay in memory.
        this.engine = engine;
        this.gameState = data;
        loadAllMaps();
        loadEarlyMaps();
    }

    /**
     * All 40 rooms are loaded only so that each sprite's initial state can be copied into
     * gameState.tileData[room][sprite]. The next load replaces this room array.
     */
    public final void loadAllMaps() {
        rooms = new Level[40];
        loadMapRange(0, 39);
        gameState.tileData = new byte[40][];
        for (int i = 0; i < 40; i++) {
            Sprite[] objs = gameState.camera.rooms[i].sprites;
            gameState.tileData[i] = new byte[objs.length];
            for (int j = 0; j < objs.length; j++)
                gameState.tileData[i][j] = objs[j].state;
        }
    }

    /**
     * Each load* method starts a new 40-entry array, so rooms outside its ranges are null
     * afterwards. Rooms 0, 16 and 30 are the starting rooms used by the floor map.
     */
    public final void loadEarlyMaps() {
        rooms = new Level[40];
        loadMapRange(0, 16);
        loadMapRange(30, 30);
    }

    /**
     * /map.dat holds an int room count, then count + 1 int offsets, then the room records.
     * Skipping offsets[first] bytes after the header places the stream at room first, and Level
     * then reads each room in turn. This relies on the rooms being stored one after another in
     * index order. The file is reopened on every call. On an exception the trace is printed and
     * the rooms not yet read stay null.
     */
    private void loadMapRange(int first, int last) {
        DataInputStream in = SaveStorage.openResource("/map.dat");
        try {
            int count = in.readInt();
            int[] offsets = new int[count + 1];
            for (int i = 0; i < offsets.length; i++) offsets[i] = in.readInt();
            in.skip(offsets[first]);
            for (int i = first; i <= last; i++) {
                rooms[i] = new Level(this, (byte)i, in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads rooms 15-29 into a new array, which drops every other room.
     */
    public final void loadMiddleMaps() {
        rooms = new Level[40];
        loadMapRange(15, 29);
    }

    /**
     * Loads rooms 30-39 plus room 13, each through its own pass over the file.
     */
    public final void loadLateMaps() {
        rooms = new Level[40];
        loadMapRange(30, 39);
        loadMapRange(13, 13);
    }

    // =========================================================================
    // Camera controls
    // =========================================================================

    public final void updateCameraDrift() {
        // Each held direction moves the map 3 pixels per tick (+2, then the ++ or -- in the test).
        // The offset is clamped to 50 pixels from its default. Example: offsetY 76 with up held
        // becomes 79, 79 - 28 = 51 > 50, so it is set to 78.
        if (upHeld) { offsetY += 2; if (++offsetY - 28 > 50) offsetY = 78; }
        if (downHeld) { offsetY -= 2; if (--offsetY - 28 < -50) offsetY = -22; }
        if (rightHeld) { offsetX += 2; if (++offsetX - 48 > 50) offsetX = 98; }
        if (leftHeld) { offsetX -= 2; if (--offsetX - 48 < -50) offsetX = -2; }
    }

    /**
     * Both the directional codes and the keypad digits 2, 8, 4 and 6 release the matching flag.
     */
    public final void onKeyReleased(int keyEvent) {
        switch (keyEvent) {
            case -1: case 50: upHeld = false; break;
            case -2: case 56: downHeld = false; break;
            case -3: case 52: rightHeld = false; break;
            case -4: case 54: leftHeld = false; break;
        }
    }

    public final void setMoveFlags(int keyEvent) {
        switch (keyEvent) {
            // Select, -7 or key 5 leaves the floor map for the pause menu (state 6).
            case -5: case -7: case 53: gameState.setState((byte)6); break;
            case -1: case 50: upHeld = true; downHeld = false; break;
            case -2: case 56: upHeld = false; downHeld = true; break;
            case -3: case 52: rightHeld = true; leftHeld = false; break;
            case -4: case 54: rightHeld = false; leftHeld = true; break;
        }
    }

    // =========================================================================
    // Floor map view
    // =========================================================================

    public final void paintFloorView(SpriteRenderer gfx) {
        // Draws the map frame, arrows and floor name, then draws the room links inside a 96x56
        // clipped window. The floor comes from the room the player is in.
        Level map = rooms[gameState.entities[0].typeIndex];
        gfx.setColorValue(0);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(8, 13, 112, 102);
        gfx.setColorValue(0xFEE17B);
        gfx.drawRect(8, 13, 112, 102);
        gfx.drawImageInClip(9, 12, 71, 3, 5, -215, 0);
        gfx.drawImageTransformed(9, 114, 71, 3, 5, -215, 0, 8192);
        gfx.drawImageTransformed(9, 61, 104, 5, 3, -218, 0, 16384);
        gfx.drawImageInClip(9, 61, 42, 5, 3, -218, 0);
        gfx.drawImageInClip(16, 17, 27, 24, 17, 0, 0);
        gfx.drawImageInClip(15, 21, 28, 15, 14, -1, 0);
        int floorIdx = map.floor;
        // Only floors 0 and 1 get their own names. Any other value uses the basement name.
        String floorName = "地牢";
        if (floorIdx == 0) floorName = "一楼";
        else if (floorIdx == 1) floorName = "二楼";
        gfx.setColorValue(0xFFFFFF);
        gfx.setClip(0, 0, 128, 128);
        smallFont.drawStringAligned(gfx, 112, 46 - smallFont.lineHeight() - 2, floorName, (byte)2);
        gfx.setClip(16, 46, 96, 56);
        // Every loaded room has its dirty flag cleared before paintLinks starts from the floor's
        // first room. Null entries are skipped because only some rooms are loaded.
        for (int i = 0; i < 40; i++)
            if (rooms[i] != null) rooms[i].dirty = false;
        if (floorIdx == 0) {
            // Floor 0 starts at room 0, floor 1 at room 16 and any other floor at room 30. These
            // rooms must be loaded, or this throws.
            rooms[0].paintLinks(gfx, 16 + offsetX, 46 + offsetY, 3);
        } else if (floorIdx == 1) {
            rooms[16].paintLinks(gfx, 16 + offsetX, 46 + offsetY, 3);
        } else {
            rooms[30].paintLinks(gfx, 16 + offsetX, 46 + offsetY, 3);
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0xFFFFFF);
        gfx.drawRect(16, 46, 96, 56);
    }

    /**
     * Only swaps the engine and data references. Unlike attach, it loads no maps.
     */
    public final void rebind(GameMidlet engine, GameData data) {
        this.engine = engine;
        this.gameState = data;
    }

    // =========================================================================
    // Pause menu — state machine
    // mode 0=main, 1=item row, 2=assign to slot, 6=item description,
    // 7=item row for description, 8=message
    // =========================================================================

    protected final void changeState(int newMode) {
        // Stores the mode being left, which mode 8 uses to return.
        previousMode = screenMode;
        screenMode = newMode;
    }

    /**
     * Returns the menu to its main row with the cursor at the first item. scrollLine is not reset
     * here.
     */
    protected final void resetMenu() {
        selectedIndex = 0;
        pageStart = 0;
        subMode = 0;
        slotSide = 0;
        screenMode = 0;
    }

    /**
     * Handles key -7 in the menu. In modes 0 and 1 it closes the menu and resumes play. Mode 2
     * goes back to the item row, 6 goes to 7 if there are items, and 7 goes to the main row. Mode
     * 8 ignores it.
     */
    private void confirmSubMenu() {
        switch (screenMode) {
            case 0:
            case 1:
                gameState.resetPauseMenu();
                gameState.setState((byte)1);
                break;
            case 2:
                changeState(1);
                break;
            case 6:
                if (gameState.events.size() > 0) changeState(7);
                break;
            case 7:
                changeState(0);
                break;
        }
    }

    public final void handleMenuKey(int keyEvent) {
        if (keyEvent == -7) { confirmSubMenu(); return; }
        switch (screenMode) {
            case 0:
                switch (keyEvent) {
                    case -1: case 50:
                        if (gameState.events.size() > 0) {
                            // Moving up to the item row reuses the main-row column but clamps it
                            // to the last item. Example: 2 items, pageStart 0 and subMode 2 give
                            // selectedIndex 1.
                            selectedIndex = subMode;
                            if (pageStart + selectedIndex > gameState.events.size() - 1)
                                selectedIndex = gameState.events.size() - 1 - pageStart;
                            changeState(1);
                        }
                        break;
                    case -3: case 52:
                        if (--subMode < 0) subMode = 0;
                        break;
                    case -4: case 54:
                        // The main row has three entries, so subMode stays between 0 and 2.
                        if (++subMode > 2) subMode = 2;
                        break;
                    case -6: case -5: case 53:
                        switch (subMode) {
                            case 0:
                                // The map opens only if the flag for the current room's floor is
                                // set, and it always reopens at the default scroll.
                                boolean hasMap = gameState.flags[gameState.camera.rooms[
                                    gameState.entities[0].typeIndex].floor];
                                if (hasMap) {
                                    offsetX = 48; offsetY = 28;
                                    gameState.setState((byte)7);
                                } else {
                                    message = "没有地图";
                                    changeState(8);
                                }
                                break;
                            case 1:
                                buildHintText();
                                break;
                            case 2:
                                // The description opens only if the remembered position still
                                // points at an existing item.
                                if (gameState.events.size() > 0 && pageStart + selectedIndex <= gameState.events.size() - 1)
                                    changeState(7);
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (keyEvent) {
                    case -2: case 56:
                        // Going back down keeps the column, so the main row's cursor lines up
                        // under the item.
                        subMode = selectedIndex;
                        changeState(0);
                        break;
                    case -3: case 52:
                        // Moving left past the first visible slot scrolls the window back one item
                        // instead of moving the cursor.
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                            if (--pageStart < 0) pageStart = 0;
                        }
                        break;
                    case -4: case 54:
                        selectedIndex++;
                        // Moving right stops at the last item. Past the third visible slot it
                        // scrolls the window instead. Example: 5 items, pageStart 0, selectedIndex
                        // 2 becomes 3, is clamped to 2 with pageStart 1, and now points at item 3.
                        if (pageStart + selectedIndex > gameState.events.size() - 1) {
                            selectedIndex = gameState.events.size() - 1 - pageStart;
                        } else if (selectedIndex > 2) {
                            selectedIndex = 2; pageStart++;
                            if (pageStart + selectedIndex >= gameState.events.size())
                                pageStart--;
                        }
                        break;
                    case -6: case -5: case 53:
                        if (pageStart + selectedIndex <= gameState.events.size() - 1)
                            changeState(2);
                        break;
                }
                break;
            case 2:
                switch (keyEvent) {
                    case -2: case -1: case 50: case 56:
                        slotSide = 1 - slotSide;
                        break;
                    case -6: case -5: case 51: case 53: case 57:
                        // The chosen item is first removed from the other slot, so one item never
                        // sits in both slots.
                        Object item = gameState.events.elementAt(pageStart + selectedIndex);
                        if (slotSide == 0 && item == gameState.slot9) gameState.slot9 = null;
                        if (slotSide == 1 && item == gameState.slot3) gameState.slot3 = null;
                        // Assigning the item already in that slot empties the slot. Side 0 is the
                        // slot3 marked "3" in the HUD, side 1 slot9 marked "9".
                        if (slotSide == 0) {
                            if (item != gameState.slot3) gameState.slot3 = item;
                            else gameState.slot3 = null;
                        } else {
                            if (item != gameState.slot9) gameState.slot9 = item;
                            else gameState.slot9 = null;
                        }
                        // The hit damage must be recomputed whenever a slot changes, because it
                        // depends on both slots.
                        updateHitDamage();
                        // Assigning a slot closes the whole menu and returns to play.
                        changeState(1);
                        gameState.resetPauseMenu();
                        gameState.setState((byte)1);
                        break;
                }
                break;
            case 6:
                switch (keyEvent) {
                    case -1: case 50:
                        if (--scrollLine < 0) { scrollLine = 0; }
                        break;
                    case -2: case 56:
                        // scrollLine has no upper bound here. paintItemDetail clamps it to the
                        // wrapped text on the next draw.
                        scrollLine++;
                        break;
                    case -5: case -6: case 53:
                        if (gameState.events.size() > 0) changeState(7);
                        break;
                }
                break;
            case 7:
                switch (keyEvent) {
                    case -2: case 56:
                        subMode = selectedIndex;
                        changeState(0);
                        break;
                    case -3: case 52:
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                            if (--pageStart < 0) pageStart = 0;
                        }
                        break;
                    case -4: case 54:
                        // Same cursor and scrolling rules as the item row in mode 1. Here the
                        // selection leads to the description in mode 6 instead of slot assignment.
                        selectedIndex++;
                        if (pageStart + selectedIndex > gameState.events.size() - 1) {
                            selectedIndex = gameState.events.size() - 1 - pageStart;
                        } else if (selectedIndex > 2) {
                            selectedIndex = 2; pageStart++;
                            if (pageStart + selectedIndex >= gameState.events.size())
                                pageStart--;
                        }
                        break;
                    case -5: case -6: case 53:
                        if (gameState.events.size() > 0 && pageStart + selectedIndex <= gameState.events.size() - 1)
                            changeState(6);
                        break;
                }
                break;
            case 8:
                switch (keyEvent) {
                    case -5: case -6: case 53:
                        // Any confirm key closes the message and returns to the mode that opened
                        // it.
                        changeState(previousMode);
                        break;
                }
                break;
        }
    }

    /**
     * Builds the contextual hint for the player's current room.
     */
    public final void buildHintText() {
        // The hint depends on the player's room and on walkable flags in gameState. In rooms with
        // several checks, the first flag found false picks the message. Rooms with no match keep
        // the default message. Room 28 always gets its message, and room 30 checks a flag of room
        // 17. The result is shown through message mode 8.
        byte actorType = gameState.entities[0].typeIndex;
        message = "哎呀！什么都没有！";
        if (actorType == 0) {
            if (!gameState.walkable[0][3]) message = "站在物品附近，按数字键５搜查";
            else if (!gameState.walkable[0][4]) message = "附近可能有钥匙";
        } else if (actorType == 3) {
            if (!gameState.walkable[3][6]) message = "这火种可以燃烧物品";
        } else if (actorType == 4) {
            if (!gameState.walkable[4][2]) message = "枕头下面有好东西";
        } else if (actorType == 5) {
            if (!gameState.walkable[5][2]) message = "洞内好象有好东西";
        } else if (actorType == 6) {
            if (!gameState.walkable[6][5]) message = "这个锁不能用钥匙开启";
        } else if (actorType == 7) {
            if (!gameState.walkable[7][2]) message = "沙发下面有好东西";
        } else if (actorType == 9) {
            if (!gameState.walkable[9][2]) message = "这里的血块和１０８和１１０室是相同的！";
        } else if (actorType == 10) {
            if (!gameState.walkable[10][3]) message = "我找到一个地方把照片烧掉";
        } else if (actorType == 16) {
            if (!gameState.walkable[16][3]) message = "我应该把我的刀放入衣柜里吗？";
        } else if (actorType == 20) {
            if (!gameState.walkable[20][2]) message = "这幅画真奇怪";
        } else if (actorType == 21) {
            if (!gameState.walkable[21][5]) message = "放一本书到书柜上";
        } else if (actorType == 23) {
            if (!gameState.walkable[23][6]) message = "把衣柜推进洞内";
        } else if (actorType == 27) {
            if (!gameState.walkable[27][7]) message = "我在２０８室有拿到好东西吗？";
            else if (!gameState.walkable[27][8]) message = "我在２１０室有拿到好东西吗？";
            else if (!gameState.walkable[27][9]) message = "我在２０３室有拿到好东西吗？";
            else if (!gameState.walkable[27][10]) message = "我在２１１室有拿到好东西吗？";
            else if (!gameState.walkable[27][6]) message = "我在２０９室有拿到好东西吗？";
        } else if (actorType == 28) {
            message = "这面墙真奇怪";
        } else if (actorType == 30) {
            if (!gameState.walkable[17][6]) message = "我记得２０５室还是锁着的";
        } else if (actorType == 31) {
            if (!gameState.walkable[31][4]) message = "这些新鲜的血应该有用";
        } else if (actorType == 32) {
            if (!gameState.walkable[32][2]) message = "怎样使用这个收音机呢？";
        } else if (actorType == 33) {
            if (!gameState.walkable[33][16]) message = "苏菲对我说过血块能够破坏封印";
        } else if (actorType == 36) {
            if (!gameState.walkable[36][2]) message = "我怎样使用在Ｂ０３的收音机呢？";
        }
        changeState(8);
    }

    public final void updateHitDamage() {
        int slot3Damage = 0;
        int slot9Damage = 0;
        // armed is cleared first, so removing the last weapon from both slots also clears it. Item
        // types 5, 33 and 34 are the only ones that give damage (30, 45, 90). Any other type
        // counts as 0.
        gameState.armed = false;
        if (gameState.slot3 != null) {
            int itemType = ((Sprite)gameState.slot3).frame;
            if (itemType == 5) { slot3Damage = 30; gameState.armed = true; }
            else if (itemType == 33) { slot3Damage = 45; gameState.armed = true; }
            else if (itemType == 34) { slot3Damage = 90; gameState.armed = true; }
        }
        if (gameState.slot9 != null) {
            int itemType = ((Sprite)gameState.slot9).frame;
            if (itemType == 5) { gameState.armed = true; slot9Damage = 30; }
            else if (itemType == 33) { gameState.armed = true; slot9Damage = 45; }
            else if (itemType == 34) { gameState.armed = true; slot9Damage = 90; }
        }
        // The player's hitDamage is the larger of the two slot damages. For example, slot3 type 33
        // (45) and slot9 type 5 (30) give 45. armed is true if either slot holds type 5, 33 or
        // 34.
        if (slot3Damage > slot9Damage) gameState.entities[0].hitDamage = slot3Damage;
        else gameState.entities[0].hitDamage = slot9Damage;
    }

    public final void advanceBlink() {
        // blinkTimer only counts ticks. The blink itself depends on redrawPending.
        blinkTimer++;
        if (redrawPending) {
            redrawPending = false;
            blinkOn = !blinkOn;
        }
    }

    public final void paintRoomView(SpriteRenderer gfx) {
        gfx.setColorValue(0);
        gfx.setClip(0, 0, 128, 128);
        // The HUD covers the bottom 35 pixels of the 128-pixel screen.
        gfx.fillRect(0, 93, 128, 35);
        int i = 0;
        if (skipFrame) {
            skipFrame = false;
        } else {
            // The portrait frame is chosen by hp: above 20 uses source x 0, 11 to 20 uses -25, and
            // 10 or less uses -50.
            i = gameState.entities[0].hp;
            if (i > 20) gfx.drawImageInClip(4, 1, 101, 25, 25, 0, 0);
            else if (i > 10) gfx.drawImageInClip(4, 1, 101, 25, 25, -25, 0);
            else gfx.drawImageInClip(4, 1, 101, 25, 25, -50, 0);
        }
        gfx.drawImageInClip(15, 33, 112, 60, 15, 0, 0);
        Object slot3Item = gameState.slot3;
        Object slot9Item = gameState.slot9;
        if (slot3Item != null)
            drawSlot(gfx, 115, 101, ((Sprite)gameState.slot3).frame);
        if (slot9Item != null)
            drawSlot(gfx, 115, 119, ((Sprite)gameState.slot9).frame);
        // While a slot is being chosen (mode 2), only the chosen slot's frame and arrow are drawn,
        // and only while blinkOn. The other slot is drawn without frame or digit.
        if (screenMode == 2) {
            if (slotSide == 1) {
                if (blinkOn) {
                    gfx.drawImageInClip(16, 103, 111, 24, 17, 0, 0);
                    gfx.drawImageInClip(9, 113, 107, 5, 3, -218, 0);
                }
            } else {
                if (blinkOn) {
                    gfx.drawImageInClip(16, 103, 93, 24, 17, 0, 0);
                    gfx.drawImageTransformed(9, 113, 111, 5, 3, -218, 0, 16384);
                }
            }
        } else {
            gfx.drawImageInClip(16, 103, 111, 24, 17, 0, 0);
            gfx.setClip(0, 0, 128, 128);
            if (flashSlot9) {
                flashSlot9 = false;
                gfx.setColorValue(0);
                largeFont.drawStringAligned(gfx, 122, 116, "9", (byte)1);
            } else {
                gfx.setColorValue(0xFFFFFF);
                smallFont.drawStringAligned(gfx, 122, 116, "9", (byte)1);
            }
            gfx.drawImageInClip(16, 103, 93, 24, 17, 0, 0);
            gfx.setClip(0, 0, 128, 128);
            if (flashSlot3) {
                flashSlot3 = false;
                gfx.setColorValue(0);
                largeFont.drawStringAligned(gfx, 122, 98, "3", (byte)1);
            } else {
                gfx.setColorValue(0xFFFFFF);
                smallFont.drawStringAligned(gfx, 122, 98, "3", (byte)1);
            }
        }
        Vector inv = gameState.events;
        // Up to three inventory items are drawn from pageStart at x 40, 65 and 90. An item held in
        // a slot gets that slot's digit as an outlined tag.
        for (i = pageStart; i < inv.size() && i - pageStart < 3; i++) {
            Object e = inv.elementAt(i);
            int itemType = ((Sprite)e).frame;
            int slotX = 40 + 25 * (i - pageStart);
            drawSlot(gfx, slotX, 102, itemType);
            int labelX = slotX - 4;
            int labelY = 100;
            if (e == gameState.slot3) {
                gfx.setColorValue(0);
                largeFont.drawString(gfx, labelX, labelY, "3");
                gfx.setColorValue(0xFFFFFF);
                smallFont.drawString(gfx, labelX - 1, labelY - 1, "3");
            } else if (e == gameState.slot9) {
                gfx.setColorValue(0);
                largeFont.drawString(gfx, labelX, labelY, "9");
                gfx.setColorValue(0xFFFFFF);
                smallFont.drawString(gfx, labelX - 1, labelY - 1, "9");
            }
        }
        // animateSlot advances one step per rendered frame, so the pickup animation runs at the
        // frame rate.
        if (animating) animateSlot(gfx);
        Fighter player = gameState.entities[0];
        Level lvlMap = gameState.camera.rooms[player.typeIndex];
        String roomLabel = new StringBuffer().append(lvlMap.label.toUpperCase()).append("室").toString();
        // The room label appears letter by letter, one letter for every two counts of the room's
        // tick. Example: tick 5 shows 2 characters. The count is capped at the label length.
        int drawnLetters = lvlMap.tick / 2;
        if (drawnLetters > roomLabel.length()) drawnLetters = roomLabel.length();
        String roomText = roomLabel.substring(0, drawnLetters);
        int textW = smallFont.textWidth(roomText.toCharArray());
        int textH = smallFont.lineHeight();
        gfx.setClip(0, 0, 128, 128);
        gfx.setColorValue(0);
        // The black backing box is right-aligned with the text, which is drawn with alignment 2 at
        // x 123.
        gfx.fillRect(121 - textW, 3, textW + 4, textH + 4);
        gfx.setColorValue(0xFFFFFF);
        smallFont.drawStringAligned(gfx, 123, 5, roomText, (byte)2);
        // Tells advanceBlink that a frame was drawn, so the next tick may flip the blink.
        redrawPending = true;
    }

    /**
     * Shows the selected item's icon with its name and description, wrapped to 94 pixels, five
     * lines at a time from scrollLine. Items without a description show only the frame and the
     * icon.
     */
    public final void paintItemDetail(SpriteRenderer gfx) {
        int slotY = 12;
        gfx.setColorValue(0);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(12, 12, 104, 104);
        gfx.setColorValue(0xFEE17B);
        gfx.drawRect(12, 12, 104, 104);
        slotY += 5;
        gfx.drawImageInClip(16, 17, 17, 24, 17, 0, 0);
        Vector inv = gameState.events;
        Object item = inv.elementAt(pageStart + selectedIndex);
        int itemType = ((Sprite)item).frame;
        drawSlot(gfx, 29, 25, itemType);
        if (GameData.itemDescriptions[itemType] != null) {
            String nameAndDesc = new StringBuffer()
                .append(GameData.itemNames[itemType]).append("\n")
                .append(GameData.itemDescriptions[itemType]).toString();
            String[] lines = smallFont.wrapText(nameAndDesc.toCharArray(), 94);
            // Clamps the window to the text. Example: 8 lines with scrollLine 6 becomes 3. With
            // fewer than 5 lines the result is negative, and the next check resets it to 0.
            if (scrollLine + 5 > lines.length) scrollLine = lines.length - 5;
            if (scrollLine < 0) scrollLine = 0;
            int i = scrollLine;
            for (; i < lines.length && i < scrollLine + 5; i++) {
                gfx.setColorValue(0xFFFFFF);
                gfx.setClip(0, 0, 128, 128);
                smallFont.drawString(gfx, 17, slotY + 17 + 5, lines[i]);
                slotY += smallFont.lineHeight() + 2;
            }
            int lastLineY = slotY - smallFont.lineHeight();
            // An up arrow is shown when lines are hidden above, and a down arrow when lines follow
            // below the five shown.
            if (scrollLine > 0)
                gfx.drawImageInClip(8, 110, lastLineY - 2 - 0, 5, 3, -218, 0);
            if (scrollLine + 5 < lines.length)
                gfx.drawImageInClip(8, 110, lastLineY - 0, 5, 5, -223, 0);
        }
    }

    public final void paintCurrentScreen(SpriteRenderer gfx) {
        switch (screenMode) {
            case 7:
                paintArrows(gfx);
                // falls through: the main menu entry stays highlighted
            case 0:
                int hlX = 28 + 25 * subMode;
                gfx.drawImageInClip(16, hlX, 111, 24, 17, 0, 0);
                break;
            case 1:
                paintArrows(gfx);
                break;
            case 6:
                paintItemDetail(gfx);
                break;
        }
        // The text box matches the mode: the message in mode 8, the highlighted item's name in
        // modes 1 and 7, and the main-row entry label in mode 0.
        if (screenMode == 8) {
            drawTextBox(gfx, message);
        } else if (screenMode == 1 || screenMode == 7) {
            Sprite item = null;
            try {
                item = (Sprite) gameState.events.elementAt(pageStart + selectedIndex);
            } catch (Exception e) {}
            if (item != null) drawTextBox(gfx, GameData.itemNames[item.frame]);
        } else if (screenMode == 0) {
            if (subMode == 0) drawTextBox(gfx, "地图");
            else if (subMode == 1) drawTextBox(gfx, "提示");
            else drawTextBox(gfx, "说明");
        }
    }

    private void paintArrows(SpriteRenderer gfx) {
        // Slots are 25 pixels apart, starting at x 28 for the highlight frame.
        int slotX = 28 + 25 * selectedIndex;
        gfx.drawImageInClip(16, slotX, 93, 24, 17, 0, 0);
        // The left arrow flashes unless the very first item is selected. The right arrow flashes
        // unless the last item is selected.
        if (blinkOn && (selectedIndex != 0 || pageStart != 0))
            gfx.drawImageInClip(9, slotX - 1 - 3, 99, 3, 5, -215, 0);
        if (blinkOn && pageStart + selectedIndex < gameState.events.size() - 1)
            gfx.drawImageTransformed(9, slotX + 1 + 24, 99, 3, 5, -215, 0, 8192);
        if (screenMode == 7) gfx.setColorValue(0xFFFFFF);
    }

    /**
     * itemInfos[itemIndex] supplies the image id in frame, the size and the source offset, and the
     * icon is centred on (centerX, centerY).
     */
    public final void drawSlot(SpriteRenderer gfx, int centerX, int centerY, int itemIndex) {
        Sprite desc = GameData.itemInfos[itemIndex];
        gfx.drawImageInClip(desc.frame, centerX - desc.width / 2, centerY - desc.height / 2,
            desc.width, desc.height, desc.x, desc.y);
    }

    /**
     * Locks player input and starts the picked-up icon at its room position, converted to screen
     * coordinates with the camera offsets. The target x is where the new item will show: 40 +
     * 25*min(size, 2). Setting pageStart to size - 2 makes the item, appended at the end when the
     * animation finishes, fall into that slot. Example: 5 items give pageStart 3, and after the
     * append the sixth item is shown third at x 90.
     */
    protected final void beginAnimation(int itemType, int slotX, int slotY) {
        ((GameScene)gameState.entities[0]).inputLocked = true;
        animating = true;
        animSlot = itemType;
        slotBaseX = slotX + gameState.frame;
        slotBaseY = slotY + gameState.timer;
        int visibleSlots = gameState.events.size();
        if (visibleSlots > 2) visibleSlots = 2;
        targetWidth = 40 + 25 * visibleSlots;
        targetY = 102;
        animStep = 0;
        pageStart = gameState.events.size() - 3 + 1;
        if (pageStart < 0) pageStart = 0;
    }

    /**
     * Removes the first inventory item of the given type and empties any slot that held it. Damage
     * is then recomputed because a weapon may have left a slot.
     */
    protected final void removeItem(int itemIndex) {
        Vector inv = gameState.events;
        Object target = findItem(itemIndex);
        if (target != null) {
            if (gameState.slot3 == target) gameState.slot3 = null;
            else if (gameState.slot9 == target) gameState.slot9 = null;
            inv.removeElement(target);
            updateHitDamage();
        }
    }

    /**
     * Linear search by item type. Returns the first match, or null if there is none.
     */
    protected final Sprite findItem(int itemIndex) {
        Vector inv = gameState.events;
        for (int i = 0; i < inv.size(); i++) {
            Object e = inv.elementAt(i);
            if (((Sprite)e).frame == itemIndex) return (Sprite)e;
        }
        return null;
    }

    protected final void animateSlot(SpriteRenderer gfx) {
        // Linear interpolation in tenths. Example: base 20, target 90, step 5 gives 20 + 70*5/10 =
        // 55.
        animX = slotBaseX + (targetWidth - slotBaseX) * animStep / 10;
        animY = slotBaseY + (targetY - slotBaseY) * animStep / 10;
        drawSlot(gfx, animX, animY, animSlot);
        // The icon is drawn for steps 0 through 10. After step 10 the input lock is lifted and a
        // new Sprite of that type is appended to the inventory.
        if (++animStep > 10) {
            animating = false;
            ((GameScene)gameState.entities[0]).inputLocked = false;
            gameState.events.addElement(new Sprite(animSlot));
        }
    }
}
