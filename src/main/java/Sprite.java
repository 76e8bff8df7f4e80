/**
 * Mutable record shared by several kinds of game data: decor sprites with a position and state,
 * sheet entries giving a frame's source rectangle, room link records, and items named from
 * GameData.itemDescriptions. Each constructor fills only its own kind's fields. The rest keep
 * their defaults, mostly -1, and Level.paintLinks checks link against -1.
 */
public final class Sprite
{
    public int     x;
    public int     y;
    public int     width;
    public int     height;
    /**
     * Start position, set by every constructor that sets x and y. Level.tickAnimations moves a
     * sprite and measures its travel and jitter from it.
     */
    public int     baseX;
    public int     baseY;
    public int     frame = -1;
    public boolean additive = false;
    public boolean alternate = false;
    public byte    type = -1;
    public int     id = -1;
    public String  label = "";
    public byte    link = -1;
    public byte    value = -1;
    public int     attr = -1;
    public int     attr2 = -1;
    public byte    gameIndex = -1;
    public byte    cellIndex = -1;
    public byte    direction = -1;
    public byte    state = -1;
    public int     counter = -1;
    public byte    level = -1;
    public boolean solid = false;
    public boolean flag = false;
    public byte    slot = -1;
    public byte    ext1 = -1;
    public byte    ext2 = -1;
    public byte    ext3 = -1;
    public byte    ext4 = -1;

    /**
     * Item constructor. frame also serves as the index into GameData.itemDescriptions, so it must
     * lie within that array.
     */
    public Sprite(int frame)
    {
        this.frame = frame;
        this.label = GameData.itemDescriptions[frame];
    }

    /**
     * Decor constructor used by Level.readSprites. Width and height stay 0 because paintSprite
     * reads sizes from the frame's sheet entry.
     */
    public Sprite(int x, int y, int frame, byte status, byte link)
    {
        this.x = x;
        this.y = y;
        this.baseX = x;
        this.baseY = y;
        this.frame = frame;
        this.state = status;
        this.link = link;
    }

    public Sprite(int x, int y, int width, int height, int frame)
    {
        this(x, y, width, height, frame, false);
    }

    /**
     * Sheet-entry form. Level.paintSprite passes x and y to the draw calls as source offsets, and
     * additive selects the transformed draw.
     */
    public Sprite(int x, int y, int width, int height, int frame, boolean additive)
    {
        this.x = x;
        this.y = y;
        this.baseX = x;
        this.baseY = y;
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.additive = additive;
    }

    public Sprite(int id, byte type, int x, int y, int width, int height, boolean flag,
                  boolean solid, byte value, String label, byte link, int attr, int attr2,
                  int counter, byte level, byte slot, byte ext1, byte ext2, byte ext3, byte ext4)
    {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.baseX = x;
        this.baseY = y;
        this.width = width;
        this.height = height;
        this.flag = flag;
        this.solid = solid;
        this.value = value;
        this.label = label;
        this.link = link;
        this.attr = attr;
        this.attr2 = attr2;
        this.counter = counter;
        this.level = level;
        this.slot = slot;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.ext3 = ext3;
        this.ext4 = ext4;
    }

    /**
     * Type 4 link form. gameIndex picks the neighbouring room, cellIndex the decor link to find
     * there, and direction the side it lies on.
     */
    public Sprite(int id, byte type, int x, int y, int width, int height, byte link, byte value,
                  byte gameIndex, byte cellIndex, byte direction, byte slot, byte ext1, byte ext2, byte ext3)
    {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.baseX = x;
        this.baseY = y;
        this.width = width;
        this.height = height;
        this.link = link;
        this.value = value;
        this.gameIndex = gameIndex;
        this.cellIndex = cellIndex;
        this.direction = direction;
        this.slot = slot;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.ext3 = ext3;
    }
}
