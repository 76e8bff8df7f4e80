/*
 * Holds the shared game state: the current and previous state number with a key delay, the walk
 * and flag arrays, the entity slots, and static lookup tables of item sprites, item names, item
 * descriptions and other sprites. The three item tables share one item index. The constructor
 * resets every instance field and then calls init, which allocates the per-session arrays and
 * rebuilds the static tables, so each new instance replaces the tables for every reader. setState
 * moves between numbered states and remembers the prior one for a later return. randomUpTo
 * supplies bounded random numbers from one generator that is created on first use.
 */
import java.util.Random;
import java.util.Vector;

public final class GameData {

    /**
     * Indexed by item number from 0 to 35, in step with itemNames and itemDescriptions; several
     * indices point to the same Sprite instance.
     */
    public static Sprite[] itemInfos;

    public static String[] itemNames;

    public static String[] itemDescriptions;

    /**
     * Holds 31 entries built by initItemInfos; index 7 is never assigned and stays null.
     */
    public static Sprite[] spriteInfos;

    public String password;

    public String passwordMask;

    /**
     * Created on the first randomUpTo call and seeded from the current time.
     */
    private static Random random;

    /**
     * Set to 6 whenever setState actually changes the state.
     */
    public int keyDelay;

    public boolean[][] walkable;

    public boolean[] flags;

    public byte[][] tileData;

    protected Vector events;

    /**
     * GameMidlet.setScreen reads this: in state 2 the screen being left is kept, and in state 3 an
     * existing screen object is reused instead of a new one being built.
     */
    protected byte state;

    /**
     * The state that setState(12) returns to; it is not updated when state 3 is entered.
     */
    protected byte previousState;

    protected Object slot3;

    protected Object slot9;

    protected boolean armed;

    protected int frame;

    protected int timer;

    protected GameScreen camera;

    protected Fighter[] entities;

    protected int count;

    protected boolean loadOnEnter;

    protected byte level;

    /**
     * Stays null until loadMask runs; the first index is the column (0 to 21) and the second the
     * row (0 to 14).
     */
    protected static boolean[][] mask;

    static {
        itemInfos = null;
        itemNames = null;
        itemDescriptions = null;
        spriteInfos = null;
        mask = null;
    }

    protected GameData() {
        password = "";
        passwordMask = "";
        keyDelay = 0;
        walkable = null;
        flags = null;
        tileData = null;
        events = null;
        state = 0;
        previousState = 0;
        slot3 = null;
        slot9 = null;
        armed = false;
        frame = 0;
        timer = 0;
        camera = null;
        entities = null;
        count = 0;
        loadOnEnter = false;
        level = 0;
        // init runs last, after the defaults, so its allocations replace the nulls set just above
        // for walkable, flags, events and entities.
        init();
    }

    protected final void init() {
        slot3 = null;
        slot9 = null;
        // walkable is 40 by 22, flags has 3 entries and entities 27 slots, all false or null after
        // allocation.
        walkable = new boolean[40][22];
        flags = new boolean[3];
        entities = new Fighter[27];
        armed = false;
        events = new Vector();
        // The tables are static, so calling init again, directly or through a new GameData,
        // rebuilds them for every instance.
        initItemInfos();
        initStrings();
    }

    private void initStrings() {
        // Index 26 gets no name or description here, although initItemInfos gives it a sprite.
        itemNames = new String[36];
        itemNames[6] = "药箱";
        itemNames[16] = "信件";
        itemNames[15] = "铁丝";
        itemNames[18] = "照片";
        itemNames[24] = "油画";
        itemNames[25] = "油画";
        itemNames[13] = "油画";
        itemNames[2] = "红书";
        itemNames[3] = "绿书";
        itemNames[4] = "蓝书";
        itemNames[17] = "纸条";
        itemNames[20] = "血之封印（１）";
        itemNames[21] = "血之封印（２）";
        itemNames[22] = "血之封印（３）";
        itemNames[19] = "血之封印（４）";
        itemNames[35] = "收音机";
        itemNames[0] = "已注圣水的瓶子";
        itemNames[14] = "空瓶子";
        itemNames[1] = "已注血的瓶子";
        itemNames[5] = "追魂匕首";
        itemNames[33] = "闪灵刀";
        itemNames[34] = "血魂宝刀";
        itemNames[23] = "日记";
        itemNames[8] = "钥匙102";
        itemNames[7] = "钥匙103";
        itemNames[9] = "钥匙109";
        itemNames[30] = "钥匙111";
        itemNames[27] = "钥匙105";
        itemNames[28] = "钥匙115";
        itemNames[29] = "钥匙209";
        itemNames[32] = "钥匙b01";
        itemNames[10] = "一楼地图";
        itemNames[11] = "二楼地图";
        itemNames[12] = "地牢地图";
        // Index 31 shares the name of index 18 by reference.
        itemNames[31] = itemNames[18];
        itemDescriptions = new String[36];
        itemDescriptions[6] = "所有能量复原";
        itemDescriptions[16] = "万能的魂教尊主啊！承蒙降临，洛氏家族更见兴旺，把闯入者火祭，真的让我们更能接近尊主，更接近永生！";
        itemDescriptions[15] = "解除门锁好帮手";
        itemDescriptions[18] = "女子的照片";
        itemDescriptions[24] = "中世纪的油画";
        itemDescriptions[25] = "中世纪的油画";
        itemDescriptions[13] = "中世纪的油画";
        itemDescriptions[2] = "神秘的书本";
        itemDescriptions[3] = "神秘的书本";
        itemDescriptions[4] = "神秘的书本";
        itemDescriptions[17] = "「６６６６」";
        itemDescriptions[20] = "封印怨灵力量的关键";
        itemDescriptions[21] = "封印怨灵力量的关键";
        itemDescriptions[22] = "封印怨灵力量的关键";
        itemDescriptions[19] = "封印怨灵力量的关键";
        itemDescriptions[35] = "发放导引讯号及数据码的仪器";
        itemDescriptions[0] = "已注圣水的瓶子";
        itemDescriptions[14] = "空瓶子";
        itemDescriptions[1] = "已注血的瓶子";
        itemDescriptions[5] = "初级武器";
        itemDescriptions[33] = "二级武器";
        itemDescriptions[34] = "最终武器";
        itemDescriptions[23] = "「把血块置在Ｂ０５，２０７，２０３，１１５，１０９，的人骨上，才能打开Ｂ０７的门」";
        itemDescriptions[8] = "一条钥匙";
        itemDescriptions[7] = "一条钥匙";
        itemDescriptions[9] = "一条钥匙";
        itemDescriptions[30] = "一条钥匙";
        itemDescriptions[27] = "一条钥匙";
        itemDescriptions[28] = "一条钥匙";
        itemDescriptions[29] = "一条钥匙";
        itemDescriptions[32] = "一条钥匙";
        itemDescriptions[10] = "一楼地图";
        itemDescriptions[11] = "二楼地图";
        itemDescriptions[12] = "地牢地图";
        itemDescriptions[31] = itemDescriptions[18];
    }

    private void initItemInfos() {
        // Item indices 10, 11 and 12 get no sprite and stay null. The other indices get either a
        // new Sprite or a reference to an earlier one, so a change to a shared Sprite's fields
        // shows under every index that points to it.
        itemInfos = new Sprite[36];
        itemInfos[0] = new Sprite(-8, 0, 8, 14, 22);
        itemInfos[1] = new Sprite(-16, 0, 8, 14, 22);
        itemInfos[2] = new Sprite(0, 0, 16, 11, 19);
        itemInfos[3] = new Sprite(-16, 0, 16, 11, 19);
        itemInfos[4] = new Sprite(-32, 0, 16, 11, 19);
        itemInfos[5] = new Sprite(0, 0, 17, 15, 21);
        itemInfos[6] = new Sprite(-17, 0, 13, 11, 21);
        itemInfos[7] = new Sprite(-40, 0, 14, 12, 20);
        itemInfos[8] = new Sprite(-12, 0, 14, 12, 20);
        itemInfos[9] = new Sprite(-26, 0, 14, 12, 20);
        itemInfos[27] = itemInfos[8];
        itemInfos[26] = itemInfos[7];
        itemInfos[30] = itemInfos[9];
        itemInfos[32] = itemInfos[9];
        itemInfos[29] = itemInfos[8];
        itemInfos[28] = itemInfos[7];
        itemInfos[13] = new Sprite(0, 0, 18, 15, 14);
        itemInfos[14] = new Sprite(0, 0, 8, 14, 22);
        itemInfos[15] = new Sprite(-1, 0, 11, 14, 20);
        itemInfos[16] = new Sprite(-19, -12, 15, 13, 23);
        itemInfos[17] = itemInfos[16];
        itemInfos[18] = new Sprite(0, 0, 18, 15, 23);
        itemInfos[19] = new Sprite(-2, -39, 15, 15, 12);
        itemInfos[20] = itemInfos[19];
        itemInfos[21] = itemInfos[19];
        itemInfos[22] = itemInfos[19];
        itemInfos[23] = new Sprite(0, -15, 12, 10, 23);
        itemInfos[24] = itemInfos[13];
        itemInfos[25] = itemInfos[13];
        itemInfos[31] = itemInfos[0];
        itemInfos[33] = itemInfos[5];
        itemInfos[34] = itemInfos[5];
        itemInfos[35] = new Sprite(-18, 0, 17, 12, 23);
        spriteInfos = new Sprite[31];
        spriteInfos[0] = new Sprite(-34, 0, 36, 25, 17);
        spriteInfos[1] = new Sprite(-20, 0, 20, 24, 2);
        spriteInfos[2] = new Sprite(0, 0, 20, 25, 2);
        spriteInfos[3] = new Sprite(-25, 7, 12, 72, 3);
        spriteInfos[4] = new Sprite(-25, 7, 12, 72, 3);
        spriteInfos[5] = new Sprite(-25, 7, 12, 72, 3, true);
        spriteInfos[6] = new Sprite(-25, 7, 12, 72, 3, true);
        spriteInfos[18] = new Sprite(0, 4, 25, 51, 3);
        spriteInfos[8] = new Sprite(0, 0, 69, 28, 13);
        spriteInfos[9] = new Sprite(0, 0, 19, 15, 14);
        spriteInfos[10] = new Sprite(-19, 0, 19, 15, 14);
        spriteInfos[11] = new Sprite(-38, 0, 19, 15, 14);
        spriteInfos[12] = new Sprite(0, 0, 34, 23, 17);
        spriteInfos[13] = new Sprite(-15, 0, 15, 24, 18);
        spriteInfos[14] = new Sprite(0, 0, 15, 24, 18);
        spriteInfos[15] = new Sprite(-15, 0, 15, 24, 18);
        spriteInfos[16] = new Sprite(0, -80, 37, 4, 3);
        spriteInfos[17] = new Sprite(0, -80, 37, 5, 3);
        spriteInfos[19] = new Sprite(0, 4, 25, 51, 3);
        spriteInfos[20] = new Sprite(0, 0, 13, 18, 24);
        // alternate is set only on index 20; index 21 is a separate instance and keeps its
        // default.
        spriteInfos[20].alternate = true;
        spriteInfos[21] = new Sprite(-13, 0, 13, 18, 24);
        spriteInfos[22] = new Sprite(-22, -36, 22, 19, 1);
        spriteInfos[23] = new Sprite(-22, -36, 22, 19, 1);
        spriteInfos[24] = new Sprite(0, -14, 19, 12, 12);
        spriteInfos[25] = new Sprite(0, 0, 21, 14, 12);
        spriteInfos[26] = new Sprite(0, -26, 18, 13, 12);
        spriteInfos[27] = new Sprite(-17, 0, 13, 11, 21);
        spriteInfos[28] = new Sprite(-2, -39, 15, 15, 12);
        spriteInfos[29] = new Sprite(-18, 0, 17, 12, 23);
        spriteInfos[30] = new Sprite(-40, 0, 14, 12, 20);
    }

    /**
     * Case 12 swaps in previousState before the change check. Case 6 calls resetPauseMenu even when
     * the state is already 6.
     */
    protected final void setState(byte newState) {
        switch (newState) {
            case 6:
                resetPauseMenu();
                break;
            case 10:
                // Entering state 10 clears both password strings before the change check, so they
                // are cleared even when the state stays 10.
                password = "";
                passwordMask = "";
                break;
            case 12:
                // return to the state that was active before the current one
                newState = previousState;
                break;
        }
        // Example: state is 4 and previousState is 2. setState(12) turns newState into 2,
        // previousState becomes 4 and state becomes 2, so a second setState(12) goes back to 4.
        if (state != newState) {
            // Entering state 3 keeps previousState as it was, so setState(12) from state 3 returns
            // to the state saved before 3 was entered, not to the one 3 replaced.
            if (newState != 3) {
                previousState = state;
            }
            state = newState;
            // This is set only on a real change. Setting the current state again leaves
            // keyDelay untouched.
            keyDelay = 6;
        }
    }

    /**
     * Does nothing until entities[0] is filled. Once it is, the cast requires that slot to hold a
     * GameScene, or a ClassCastException is thrown.
     */
    protected final void resetPauseMenu() {
        if (entities == null || entities[0] == null) {
            return;
        }
        ((GameScene) entities[0]).game.resetMenu();
    }

    protected final void loadMask() {
        String data = "111111111111111111111111111111111111111110001111111111111111110000111111111111111110000011111111111111100000001111111111111100000000111111111111100000000011111111111000000000001111111111000000000000111111110000000000000011111110000000000000001111110000000000000000111100000000000000000011100000000000000000001000000000000000000000";
        mask = new boolean[22][15];

        // the string holds 15 rows of 22 cells each
        for (int i = 0; i < data.length(); i++) {
            // Cells fill row by row: index i lands in column i % 22 and row i / 22, so i = 23 sets
            // mask[1][1]. Only the character '1' gives true.
            mask[i % 22][i / 22] = data.charAt(i) == '1';
        }
    }

    /**
     * Returns a value from 0 to maxValue inclusive; a negative maxValue returns 0 without touching
     * the generator.
     */
    public static final int randomUpTo(int maxValue) {
        if (maxValue < 0) {
            return 0;
        }

        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        int randomValue;

        // nextInt() % (maxValue + 1) lies between -maxValue and maxValue, and a negative remainder
        // is negated. With maxValue 5, a draw of -13 gives -13 % 6 = -1 and the method returns 1.
        if ((randomValue = random.nextInt() % (maxValue + 1)) < 0) {
            return 0 - randomValue;
        }
        return randomValue;
    }
}
