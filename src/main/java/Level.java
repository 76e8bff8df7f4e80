/*
 * Loads one room from a data stream, then draws it and its place on a map of connected rooms. The
 * constructor reads a header, decor sprites, fighter units and link records in that fixed order.
 * Fighters are added to the shared GameData entity table rather than kept here. paintBackground
 * draws tiled walls and decor on each paint and toggles flipped to alternate frames.
 * tickAnimations moves decor through scripted states. paintLinks follows link records to
 * neighbouring rooms recursively and uses dirty so each room is drawn once.
 */
import java.io.DataInputStream;

public final class Level
{
    /**
     * Room width in 128-pixel screens. Both pixelWidth and the map cell width (9 pixels per unit)
     * derive from it.
     */
    protected int          gridSize = 1;
    protected byte         index = 0;
    protected int          pixelWidth;
    protected Sprite[]     sprites;
    protected Sprite[]     links;
    /**
     * Set by paintLinks once this room is drawn on the map. Nothing in this class clears it, so
     * recursion reaches this room at most once while it stays set.
     */
    protected boolean      dirty = false;
    private GameScreen     game;
    private GameData       data;
    protected int          tick = 0;
    protected String       label;
    /**
     * Holds 0, 1 or 2, taken from the label's first character. paintLinks only follows links
     * between rooms with equal values.
     */
    protected int          floor = 0;
    /**
     * Toggled by each paintBackground call. While it is true, paintSprite swaps flagged frames for
     * the next entry.
     */
    protected boolean      flipped = false;

    public Level(GameScreen renderer, byte index, DataInputStream reader)
    {
        this.game = renderer;
        this.data = this.game.gameState;
        this.index = index;
        this.load(reader);
        // Computed after load so it uses the gridSize read from the header. If the header fails to
        // load, the default of 1 gives 128.
        this.pixelWidth = 128 * this.gridSize;
    }

    protected final void load(DataInputStream reader)
    {
        // The four sections share one stream, so they must be read in this order. An exception
        // stops loading and leaves any unread arrays null.
        try
        {
            this.readHeader(reader);
            this.readSprites(reader);
            this.readUnits(reader);
            this.readLinks(reader);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void readHeader(DataInputStream reader) throws Exception
    {
        this.gridSize = reader.readByte();
        this.label = reader.readUTF();
        // parseFloor reads label.charAt(0), so an empty label throws here, and no sprites, units
        // or links are read.
        this.floor = this.parseFloor();
    }

    private void readSprites(DataInputStream reader) throws Exception
    {
        // Each sprite record is 8 bytes: x, y and frame as shorts, then link and state as bytes.
        int count = reader.readInt();
        this.sprites = new Sprite[count];

        for (int i = 0; i < count; i++)
        {
            short x = reader.readShort();
            short y = reader.readShort();
            short spriteFrame = reader.readShort();
            byte link = reader.readByte();
            byte state = reader.readByte();
            Sprite sprite = new Sprite(x, y, spriteFrame, state, link);
            this.sprites[i] = sprite;
        }
    }

    private void readUnits(DataInputStream reader) throws Exception
    {
        int count = reader.readInt();

        for (int i = 0; i < count; i++)
        {
            short unitX = reader.readShort();
            short unitY = reader.readShort();
            short unitZ = reader.readShort();
            byte unitType = reader.readByte();
            byte unitTeam = reader.readByte();

            // Records past the 27th entity are still read, so the stream stays aligned for
            // readLinks, but they are not stored.
            if (this.data.count < 27)
            {
                // count is the shared GameData counter, so rooms loaded one after another fill the
                // same table.
                this.data.entities[this.data.count++] = new Fighter(this.index, this.data, unitX, unitY, unitZ, unitType, unitTeam);
            }
        }
    }

    private void readLinks(DataInputStream reader) throws Exception
    {
        int count = reader.readInt();
        this.links = new Sprite[count];

        for (int i = 0; i < count; i++)
        {
            byte type = reader.readByte();
            short x = reader.readShort();
            short y = reader.readShort();
            short width = reader.readShort();
            short height = reader.readShort();
            byte slot = reader.readByte();
            byte ext1 = reader.readByte();
            byte ext2 = reader.readByte();
            byte ext3 = reader.readByte();
            boolean solid = reader.readBoolean();
            byte link = reader.readByte();
            byte value = reader.readByte();
            String text = reader.readUTF();
            // Fields that a record type does not carry keep -1, or false in the case of flag.
            byte id = -1;
            short attr = -1;
            short attr2 = -1;
            byte gameIndex = -1;
            byte direction = -1;
            byte cellIndex = -1;
            short counter = -1;
            byte level = -1;
            byte ext4 = -1;
            boolean flag = false;

            // Types 1 and 2 carry id, attr, ext4, counter and level. Type 3 carries id, attr2,
            // attr, counter, level and flag, with attr2 read first. Type 4 carries target room,
            // target cell and direction. Any other type carries nothing more.
            if (type != 1 && type != 2)
            {
                if (type == 3)
                {
                    id = reader.readByte();
                    attr2 = reader.readShort();
                    attr = reader.readShort();
                    counter = reader.readShort();
                    level = reader.readByte();
                    flag = reader.readBoolean();
                }
                else if (type == 4)
                {
                    gameIndex = reader.readByte();
                    cellIndex = reader.readByte();
                    direction = reader.readByte();
                }
            }
            else
            {
                id = reader.readByte();
                attr = reader.readShort();
                ext4 = reader.readByte();
                counter = reader.readShort();
                level = reader.readByte();
            }

            Sprite sprite;

            // Type 4 records become the connection sprites that paintLinks follows. All other
            // types use the long constructor.
            if (type == 4)
            {
                sprite = new Sprite(id, type, x, y, width, height, link, value, gameIndex, cellIndex, direction, slot, ext1, ext2, ext3);
            }
            else
            {
                sprite = new Sprite(id, type, x, y, width, height, flag, solid, value, text, link, attr, attr2, counter, level, slot, ext1, ext2, ext3, ext4);
            }

            this.links[i] = sprite;
        }
    }

    protected final void paintBackground(SpriteRenderer renderer, int offsetX, int offsetY)
    {
        int startX = offsetX;
        int top = 0;
        // Left wall: a single 22 by 93 piece placed at the room's scroll offset.
        renderer.drawImageInClip(1, startX, top, 22, 93, 0, 0);
        startX += 22;

        // Columns 22 pixels wide fill to the screen's right edge. The row loop covers rows 0 and
        // 35, and the 27-pixel strip at 66 is drawn by the next loop.
        for (int column = startX; column < 128; column += 22)
        {
            for (int row = 0; row < 66; row += 35)
            {
                renderer.drawImageInClip(1, column, row, 22, 35, -22, 0);
            }
        }

        for (int column = startX; column < 128; column += 22)
        {
            renderer.drawImageInClip(1, column, 66, 22, 27, -22, -66);
        }

        // The right wall piece sits at the room's far end, pixelWidth minus 22, shifted by the
        // same scroll offset.
        renderer.drawImageTransformed(1, this.pixelWidth - 22 + offsetX, top, 22, 93, 0, top, 8192);

        for (int i = 0; i < this.sprites.length; i++)
        {
            int frameId;

            // Frames 3, 5, 16 and 18 in state 0 draw the following frame entry instead, so frame 5
            // draws 6.
            if (((frameId = this.sprites[i].frame) == 3 || frameId == 5 || frameId == 18 || frameId == 16) && this.sprites[i].state == 0)
            {
                frameId++;
            }

            // State 2 hides a sprite. Sprites whose shifted x is 128 or more lie past the screen
            // and are skipped.
            if (this.sprites[i].state != 2 && offsetX + this.sprites[i].x < 128)
            {
                this.paintSprite(renderer, offsetX + this.sprites[i].x, this.sprites[i].y, frameId);
            }
        }

        // Because it advances once per paint, tick drives the highlight pulse in paintLinks.
        this.tick++;
        this.flipped = !this.flipped;
    }

    private void paintSprite(SpriteRenderer renderer, int x, int y, int sId)
    {
        // Frames 4, 6, 16, 17 and 19 are drawn as filled shapes sized from their sheet entry.
        // Every other frame is an image cut from the sheet.
        Sprite info = GameData.spriteInfos[sId];
        renderer.setClip(0, 0, 128, 128);

        if (sId == 19)
        {
            renderer.setColorValue(3220276);
            // Frame 19 fills only the part below info.y, starting one row higher than that.
            renderer.fillRect(x, y - 1 + info.y, info.width, info.height - info.y);
        }
        else if (sId == 17)
        {
            renderer.setColorValue(3220276);
            renderer.fillRect(x, y, info.width, info.height);
            renderer.setColorValue(16572788);
            renderer.drawRect(x, y, info.width, info.height);
        }
        else if (sId == 16)
        {
            renderer.setColorValue(7536649);
            renderer.fillRect(x, y, info.width, info.height);
            renderer.setColorValue(16572788);
            renderer.drawRect(x, y, info.width, info.height);
        }
        else if (sId == 6)
        {
            renderer.setColorValue(3220276);
            renderer.fillPolygon(new int[]{x, x, x + info.width, x + info.width}, new int[]{y, y + info.height, y + info.height, y});
        }
        else if (sId == 4)
        {
            renderer.setColorValue(3220276);
            renderer.fillPolygon(new int[]{x, x, x + info.width, x + info.width}, new int[]{y, y + info.height, y + info.height, y});
        }
        else
        {
            // Entries flagged alternate pair with the next index. On flipped paints the paired
            // entry is drawn, so the two swap on every paint.
            if (this.flipped && info.alternate)
            {
                info = GameData.spriteInfos[sId + 1];
            }

            if (info.additive)
            {
                renderer.drawImageTransformed(info.frame, x, y, info.width, info.height, info.x, info.y, 8192);
            }
            else
            {
                renderer.drawImageInClip(info.frame, x, y, info.width, info.height, info.x, info.y);
            }
        }
    }

    /**
     * Each call moves every sprite whose state is not 0 by one pixel and sets its y to baseY minus
     * GameData.randomUpTo(1). Reaching its end point resets y and sets state 0 or 2.
     */
    protected final void tickAnimations()
    {
        for (int i = 0; i < this.sprites.length; i++)
        {
            if (this.sprites[i].state != 0)
            {
                // State 3 slides left until x drops below 50, then becomes state 2 and is no
                // longer painted. y keeps its last jittered value.
                if (this.sprites[i].state == 3)
                {
                    this.sprites[i].y = this.sprites[i].baseY - GameData.randomUpTo(1);

                    if (--this.sprites[i].x < 50)
                    {
                        this.sprites[i].state = 2;
                    }
                }
                else if (this.sprites[i].state == 5)
                {
                    this.sprites[i].y = this.sprites[i].baseY - GameData.randomUpTo(1);

                    // State 5 slides left until x is below 22. It then settles and ends one
                    // fighter: the first entity that shares entity 0's typeIndex and is on team 2.
                    if (--this.sprites[i].x < 22)
                    {
                        this.sprites[i].y = this.sprites[i].baseY;
                        this.sprites[i].state = 0;

                        for (int index = 0; index < this.data.count; index++)
                        {
                            Fighter fighter;

                            // Only the first match is set to hp 0 and state 7. Entity 0 itself
                            // matches if its team is 2.
                            if ((fighter = this.data.entities[index]).typeIndex == this.data.entities[0].typeIndex && fighter.getTeam() == 2)
                            {
                                this.data.entities[index].hp = 0;
                                this.data.entities[index].setState((byte)7);
                                break;
                            }
                        }
                    }
                }
                else if (this.sprites[i].state == 6)
                {
                    this.sprites[i].y = this.sprites[i].baseY - GameData.randomUpTo(1);

                    // Stops once x falls below baseX minus 6. For example, baseX 40 stops at x 33.
                    if (--this.sprites[i].x < this.sprites[i].baseX - 10 + 4)
                    {
                        this.sprites[i].y = this.sprites[i].baseY;
                        this.sprites[i].state = 0;
                    }
                }
                else if (this.sprites[i].state == 7)
                {
                    this.sprites[i].y = this.sprites[i].baseY - GameData.randomUpTo(1);

                    // State 7 moves right and stops at baseX plus 11.
                    if (++this.sprites[i].x > this.sprites[i].baseX + 10)
                    {
                        this.sprites[i].y = this.sprites[i].baseY;
                        this.sprites[i].state = 0;
                    }
                }
                else if (this.sprites[i].state == 8)
                {
                    this.sprites[i].y = this.sprites[i].baseY - GameData.randomUpTo(1);

                    // State 8 moves left to baseX minus 21, then hides the sprite with state 2.
                    if (--this.sprites[i].x < this.sprites[i].baseX - 20)
                    {
                        this.sprites[i].y = this.sprites[i].baseY;
                        this.sprites[i].state = 2;
                    }
                }
            }
        }
    }

    /**
     * Horizontal offset of a connector inside a map cell: 3 pixels plus 9 for each full 128-pixel
     * screen before the sprite. For example, x 300 gives 3 + 2 * 9 = 21. The result is the same
     * for either direction value.
     */
    protected static final int linkOffset(Sprite target, int direction)
    {
        int offset;

        if (direction == 0)
        {
            offset = 3 + target.x / 128 * 9;
        }
        else
        {
            offset = 3 + target.x / 128 * 9;
        }

        return offset;
    }

    /**
     * Maps 0 to 2, 1 to 3, 3 to 1, and every other value, including 2, to 0, so it swaps 0 with 2
     * and 1 with 3. paintLinks uses it for the side of the neighbouring room that faces back.
     */
    protected static final int directionIndex(int direction)
    {
        if (direction == 0)
        {
            return 2;
        }
        else if (direction == 1)
        {
            return 3;
        }
        else
        {
            return direction == 3 ? 1 : 0;
        }
    }

    /**
     * Draws this room as a cell gridSize * 9 wide and 9 high at x, y. For each type 4 link, it
     * finds the linked decor sprite here and the target cell sprite in the neighbour. It then
     * places the neighbour's cell beside this one, recurses into it if that room is not yet drawn,
     * and draws a short connector on the shared edge.
     */
    protected final void paintLinks(SpriteRenderer renderer, int x, int y, int direction)
    {
        // The room matching entity 0's typeIndex is filled with a colour brightened by tick % 30,
        // so the fill pulses over 30 paints.
        if (this.data.entities[0].typeIndex == this.index)
        {
            renderer.setColorValue(blendColor(11949355, this.tick % 30));
            renderer.fillRect(x, y, this.gridSize * 9, 9);
        }

        renderer.setColorValue(16777215);
        // The outline and all later drawing, including recursive calls, are clipped to the 96 by
        // 56 map window at 16, 46.
        renderer.setClip(16, 46, 96, 56);
        renderer.drawRect(x, y, this.gridSize * 9, 9);
        // Marked before recursing, so a neighbour that links back, or any cycle of rooms, stops at
        // this room.
        this.dirty = true;

        for (int i = 0; i < this.links.length; i++)
        {
            if (this.links[i].type == 4 && this.links[i].link != -1)
            {
                Sprite source;

                // A link whose sprite is not found ends the whole call, so any links after it in
                // this room are not drawn.
                if ((source = this.findSprite(this.links[i].link)) == null)
                {
                    return;
                }

                byte linkDirection = this.links[i].direction;
                int sourceOffset = linkOffset(source, linkDirection);
                Level target;

                // Connections are only drawn to rooms of the same floor
                if ((target = this.game.rooms[this.links[i].gameIndex]).floor == this.floor)
                {
                    Sprite destination;

                    if ((destination = target.findSprite(this.links[i].cellIndex)) == null)
                    {
                        return;
                    }

                    // The neighbour's offset is measured on its own cell sprite, so the two cells
                    // line up at the connector for up and down links.
                    int targetOffset = linkOffset(destination, directionIndex(linkDirection));
                    int targetSize = target.gridSize;
                    int targetX;
                    int targetY;

                    // Direction 0 places the neighbour one row above and direction 2 one row
                    // below. Direction 1 places it to the right of this cell, and any other value
                    // to the left, offset by the neighbour's own width. For example, x 40,
                    // sourceOffset 21 and targetOffset 3 put an upward neighbour at x 58.
                    if (linkDirection == 0)
                    {
                        targetX = x + sourceOffset - targetOffset;
                        targetY = y - 9;
                    }
                    else if (linkDirection == 1)
                    {
                        targetX = x + 9 * this.gridSize;
                        targetY = y;
                    }
                    else if (linkDirection == 2)
                    {
                        targetX = x + sourceOffset - targetOffset;
                        targetY = y + 9;
                    }
                    else
                    {
                        targetX = x - 9 * targetSize;
                        targetY = y;
                    }

                    if (!target.dirty)
                    {
                        target.paintLinks(renderer, targetX, targetY, directionIndex(linkDirection));
                    }

                    int startX;
                    int startY;
                    int endX;
                    int endY;

                    // The connector is 3 pixels long. For 0 and 2 it runs horizontally along the
                    // top or bottom edge. For the other directions it runs vertically from y+3 to
                    // y+6 on the right or left edge.
                    if (linkDirection == 0)
                    {
                        startX = x + sourceOffset;
                        startY = y;
                        endX = startX + 3;
                        endY = startY;
                    }
                    else if (linkDirection == 1)
                    {
                        startX = x + this.gridSize * 9;
                        startY = y + 3;
                        endX = startX;
                        endY = startY + 3;
                    }
                    else if (linkDirection == 2)
                    {
                        startX = x + sourceOffset;
                        startY = y + 9;
                        endX = startX + 3;
                        endY = startY;
                    }
                    else
                    {
                        startX = x;
                        startY = y + 3;
                        endX = startX;
                        endY = startY + 3;
                    }

                    // Source state 1 selects one colour, and any other state selects colour value
                    // 0.
                    if (source.state == 1)
                    {
                        renderer.setColorValue(16711680);
                    }
                    else
                    {
                        renderer.setColorValue(0);
                    }

                    renderer.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Adds amount to each of the red, green and blue bytes, clamps each result to 0 through 255,
     * and returns the colour with a full alpha byte. For example, red 250, green 100 and blue 0
     * with amount 10 give 255, 110 and 10.
     */
    public static final int blendColor(int color, int amount)
    {
        // Shifting left and then arithmetically right sign-extends each byte, so red 200 comes out
        // as -56, and the correction below restores 200.
        int r = color << 8 >> 24;
        int g = color << 16 >> 24;
        int b = color << 24 >> 24;

        if (r < 0)
        {
            r = 256 + r;
        }

        if (g < 0)
        {
            g = 256 + g;
        }

        if (b < 0)
        {
            b = 256 + b;
        }

        int nr = r + amount;
        int ng = g + amount;
        int nb = b + amount;

        if (nr < 0)
        {
            nr = 0;
        }
        else if (nr > 255)
        {
            nr = 255;
        }

        if (ng < 0)
        {
            ng = 0;
        }
        else if (ng > 255)
        {
            ng = 255;
        }

        if (nb < 0)
        {
            nb = 0;
        }
        else if (nb > 255)
        {
            nb = 255;
        }

        return -16777216 + (nr << 16) + (ng << 8) + nb;
    }

    protected final int parseFloor()
    {
        if (this.label.charAt(0) == '1')
        {
            return 0;
        }
        else if (this.label.charAt(0) == '2')
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    /**
     * Returns the first decor sprite whose link byte matches, or null. paintLinks stops its pass
     * on null.
     */
    protected final Sprite findSprite(int link)
    {
        for (int i = 0; i < this.sprites.length; i++)
        {
            if (this.sprites[i].link == link)
            {
                return this.sprites[i];
            }
        }

        return null;
    }
}
