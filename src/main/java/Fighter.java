// 角色基类（主角及所有敌人共享）
public class Fighter {
    /**
     * Set by setState(7). For kinds 0 and 1, render draws the hit pose for one call and then
     * clears it. For kinds 2 and 4, render skips one draw. Leaving state 7 also clears it.
     */
    private boolean hitFlash = false;             // 受击标记（渲染受击帧）
    /**
     * Flipped at the end of each render call that actually draws. Kinds 2, 4 and 5 use it to
     * choose between their two idle or walk poses.
     */
    private boolean animToggle = false;           // 两帧动画交替标记
    protected boolean dead = false;              // 是否已死亡（消失）
    /**
     * Together with probeOffsetY, these are the four corners of a 16 by 8 box around the foot
     * point, in the order (-8,-4), (8,-4), (8,4), (-8,4). moveAndCollide tests each corner.
     */
    protected static final int[] probeOffsetX = {-8, 8, 8, -8}; // 碰撞探测 X 偏移
    protected static final int[] probeOffsetY = {-4, -4, 4, 4}; // 碰撞探测 Y 偏移
    /**
     * Measured from the top-left of the attacker's body box. checkAttacks mirrors the X value when
     * the fighter faces right.
     */
    public byte attackX = 0;                           // 攻击框 X 偏移（自角色原点）
    public byte attackY = 0;                           // 攻击框 Y 偏移
    public byte attackWidth = 7;                           // 攻击框宽
    public byte attackHeight = 44;                          // 攻击框高
    /**
     * checkAttacks uses bodyWidth and bodyHeight as the attacker's origin box. The target's box
     * comes from getWidth and getHeight.
     */
    public byte bodyWidth = 14;                      // 体型宽
    public byte bodyHeight = 44;                          // 体型高
    public int posX = 0;                             // 当前世界坐标 X
    public int posY = 0;                             // 当前世界坐标 Y
    /**
     * Negative values lift the drawn sprite above the foot line at posY. State 10 starts it at
     * +getHeight and counts it down to 0, so the sprite rises out of the ground.
     */
    protected int offsetY = 0;                  // 跳跃/受击时的 Y 偏移
    public int startX = 0;                       // 出生点 X
    public int startY = 0;                       // 出生点 Y
    /**
     * targetX and targetY are the proposed position. moveAndCollide copies them into posX and posY
     * only when no probe corner is blocked. Otherwise they keep their values into the next update.
     */
    protected int targetX = 0;                  // 下一帧目标 X
    protected int targetY = 0;                  // 下一帧目标 Y
    /**
     * setState(2) sets this to ±3 for every kind except 5. The plain jump branch of update adds it
     * to targetX on each frame.
     */
    protected int moveSpeed = 0;                          // X 方向移动速度
    protected int velocityY = 0;                          // Y 方向速度（跳跃初速度）
    protected int kind = 0;                           // 角色类型
    protected byte team = 0;                           // 队伍（与 Sprite.link 对应）
    protected byte state = 0;                           // 状态：0=静止 1=漫游 2=攻击 3=死亡动画 7=受击闪烁 10=出现 11=已消失
    protected int maxHp = 20;                      // 最大血量
    protected int hitDamage = 10;                      // 攻击伤害
    protected int hp = 20;                      // 当前血量
    protected boolean movingLeft = false;
    protected boolean movingRight = false;
    protected boolean movingUp = false;
    protected boolean movingDown = false;
    protected boolean facingLeft = false;   // true=朝左
    protected boolean backward = false;               // true=受击后向后退
    /**
     * While this is true, the movement flags from the last random draw keep applying until
     * decisionTimer runs out.
     */
    protected boolean decisionMade = false;           // 本轮随机方向决策已执行
    protected GameData world;                             // 世界引用
    protected int frame = 0;                          // 当前动画帧（攻击用）
    protected int stateTimer = 0;                          // 受击状态帧计数
    protected int dyingFrame = 0;                        // 死亡动画帧计数
    protected int frameCounter = 0;                   // 动画帧计数器
    protected int decisionTimer = 0;                      // 方向决策剩余帧数
    /**
     * setState stores the state that was current before each change. setState(8) uses it to return
     * to the state that was active before a hit.
     */
    protected byte previousState = 0;               // 切换前的状态（用于恢复）
    /**
     * Counts down by one on each update. While it is above zero, onCooldown stays true, takeDamage
     * ignores hits and render skips every other draw.
     */
    protected int cooldown = 0;                       // 受击冷却帧数
    protected boolean onCooldown = false;             // 是否在受击冷却中
    protected boolean skipFrame = false;                // 交替渲染，冷却闪烁时跳帧
    /**
     * Index into world.camera.rooms and world.walkable. Fighters only attack, collide with links
     * and trigger death events within the room at this index.
     */
    protected byte typeIndex = 0;                        // 所属场景地图索引

    public Fighter() {
    }

    /**
     * Applies the spawn data, then sets stats by kind. Kind 1 gets 9999 hp. Kind 2 starts hovering
     * at offsetY -20. Kinds 4, 2 and 5 also get their own attack and body boxes. Any other kind
     * keeps the field defaults: 20 hp, a 7x44 attack box and a 14x44 body.
     */
    public Fighter(byte typeIndex, GameData game, int startX, int startY, int kind, byte team, byte state) {
        this.typeIndex = typeIndex;                  // 绑定到对应场景地图
        this.posX = startX;
        this.posY = startY;
        this.startX = startX;                        // 记录出生点
        this.startY = startY;
        this.kind = kind;
        this.team = team;
        this.state = state;
        this.world = game;
        if (kind == 1) {
            this.maxHp = 9999;
        } else if (kind == 0) {
            this.maxHp = 90;
        } else if (kind == 4) {
            this.maxHp = 150;
            this.attackX = 0;
            this.attackY = 0;
            this.attackWidth = 11;
            this.attackHeight = 40;
            this.bodyWidth = 22;
            this.bodyHeight = 40;
        } else if (kind == 2) {
            this.offsetY = -20;
            this.maxHp = 225;
            this.attackX = 0;
            this.attackY = 0;
            this.attackWidth = 11;
            this.attackHeight = 26;
            this.bodyWidth = 22;
            this.bodyHeight = 26;
        } else if (kind == 5) {
            this.maxHp = 810;
            this.attackX = 0;
            this.attackY = 0;
            this.attackWidth = 32;
            this.attackHeight = 36;
            this.bodyWidth = 38;
            this.bodyHeight = 36;
        }

        // Filled only after the kind branch has chosen maxHp, so each fighter starts at full
        // health.
        this.hp = this.maxHp;
        // this.state already equals state here, so previousState also becomes that value. Spawning
        // in state 10 sets offsetY to the full height. Spawning in state 2 sets the jump speeds.
        setState(state);
    }

    /**
     * Advances one frame. First the state machine proposes targetX and targetY. Then kinds 2 and 4
     * test contact damage, the hit cooldown ticks and moveAndCollide tries to commit the move. A
     * dead fighter only has its state pinned to 11 and does nothing else.
     */
    public void update() {
        if (this.dead) {        // 已死亡，固定状态11
            state = 11;
        } else {
            switch (state) {
                case 0:                                 // 静止状态
                case 1:                                 // 漫游状态
                    int randVal;        // 随机决策值
                    // Roaming draws from a range of 50, so most draws match no branch and leave
                    // the fighter standing for that frame. Idle draws from a range of 4, so it can
                    // never reach the jump, flip or chase values 5, 6, 8, 9 and 10.
                    if (state == 1) {
                        randVal = GameData.randomUpTo(50);
                    } else {
                        randVal = GameData.randomUpTo(4);
                    }

                    // The timer only drops below zero once it is already 0. At that point a new
                    // draw is allowed on this same frame. Draws 5 and 6 do not set decisionMade,
                    // so they lead to another draw on the next frame.
                    if (--decisionTimer < 0) {     // 减少方向决策剩余帧数
                        decisionTimer = 0;
                        decisionMade = false;
                    }

                    // All four flags are cleared before a new draw is evaluated. A draw that
                    // matches no branch therefore leaves every flag false, and the fighter stays
                    // in place.
                    if (!decisionMade) {
                        movingUp = false;
                        movingRight = false;
                        movingDown = false;
                        movingLeft = false;
                        if (randVal == 0) {                 // 随机向上
                            movingUp = true;
                            decisionMade = true;
                            // Vertical moves last up to 5 frames and horizontal moves up to 10. At
                            // 2 px per frame, that bounds each random step to about 10 or 20 px.
                            decisionTimer = GameData.randomUpTo(5);
                        } else if (randVal == 1) {   // 随机向右
                            movingRight = true;
                            decisionMade = true;
                            facingLeft = false;                    // 向右即朝右
                            decisionTimer = GameData.randomUpTo(10);
                        } else if (randVal == 2) {   // 随机向下
                            movingDown = true;
                            decisionMade = true;
                            decisionTimer = GameData.randomUpTo(5);
                        } else if (randVal == 3) {   // 随机向左
                            movingLeft = true;
                            decisionMade = true;
                            facingLeft = true;                    // 向左即朝左
                            decisionTimer = GameData.randomUpTo(10);
                        } else if (randVal == 6) {   // 随机跳跃
                            setState((byte) 2);
                        } else if (randVal == 5) {   // 翻转朝向
                            facingLeft = !facingLeft;
                        } else if (randVal == 10) {  // 朝主角方向跳跃
                            int distX;
                            // Entity 0 serves as the reference target for every chase branch. Here
                            // only the horizontal flag is set before jumping.
                            if ((distX = posX - world.entities[0].posX) < 0) {
                                movingRight = true;
                            } else {
                                movingLeft = true;
                            }
                            setState((byte) 2);
                        } else if (randVal == 8) {  // 水平跟随主角
                            int chaseDistX;
                            // The gap is shrunk by both half-widths, so the fighter aims to stop
                            // when the boxes touch. Example: self at 100 and entity 0 at 60, both
                            // 14 wide, gives 40 − 14 = 26. That is positive, so the fighter moves
                            // left for 13 frames, covering 26 px at 2 px per frame.
                            if ((chaseDistX = posX - world.entities[0].posX) > 0) {
                                chaseDistX -= getWidth() / 2 + world.entities[0].getWidth() / 2;
                            } else {
                                chaseDistX += getWidth() / 2 + world.entities[0].getWidth() / 2;
                            }
                            if (chaseDistX < 0) {
                                movingRight = true;
                                facingLeft = false;
                            } else {
                                movingLeft = true;
                                facingLeft = true;
                            }
                            // Half the distance in frames, taken as an absolute value, matches the
                            // 2 px per frame step. A gap of −4 gives 2 frames of moving right.
                            decisionTimer = chaseDistX / 2;
                            if (decisionTimer < 0) {
                                decisionTimer = -decisionTimer;
                            }
                            decisionMade = true;
                        } else if (randVal == 9) {  // 垂直跟随主角
                            int distY;
                            // A positive value means the fighter is lower on screen than entity 0,
                            // so it moves up. Example: posY 90 against 70 gives 20, which means
                            // moving up for 10 frames to cover 20 px.
                            if ((distY = posY - world.entities[0].posY) > 0) {
                                movingUp = true;
                            } else {
                                movingDown = true;
                            }
                            decisionTimer = distY / 2;
                            if (decisionTimer < 0) {
                                decisionTimer = -decisionTimer;
                            }
                            decisionMade = true;
                        }
                    }

                    // 计算下一帧移动方向：每帧 2 像素（随机漫游速度）
                    targetX = posX;
                    // Both targets are rebuilt from the current position on each frame. A blocked
                    // move from the last frame is therefore dropped in these states.
                    targetY = posY;
                    if (movingLeft) {
                        targetX = posX - 2;
                    }

                    if (movingRight) {
                        targetX = posX + 2;
                    }

                    if (movingUp) {
                        targetY = posY - 2;
                    }

                    if (movingDown) {
                        targetY = posY + 2;
                    }
                    break;
                case 2:                                 // 跳跃/攻击状态
                    // For kind 5, render advances frame once per draw call. Hits land only while
                    // that draw-driven frame is 1 or 2.
                    if (kind == 5 && (frame == 1 || frame == 2)) {
                        checkAttacks();
                    }
                    // Kinds 2 and 4 make a 10-frame forward hop of 8 px per frame. offsetY is
                    // clamped to at most 20 px above the foot line and never below it. At the
                    // upper clamp, the break skips the ground check.
                    if (kind == 2 || kind == 4) {
                        // The break exits only the switch. The contact check, the cooldown tick
                        // and moveAndCollide still run on this frame.
                        if (++frame > 9) {               // 10 帧后结束
                            frame = 0;
                            setState((byte) 1);
                            break;
                        }
                        targetX = posX + 8 * (facingLeft ? -1 : 1);                // 固定水平移动
                        offsetY -= velocityY;
                        velocityY--;

                        if (offsetY < -20) {
                            offsetY = -20;
                            break;
                        }
                        if (offsetY > 0) {
                            offsetY = 0;             // 地面停止下落
                        }
                    } else {                             // 普通跳跃
                        // Plain jump with moveSpeed ±3 and a starting velocityY of 5. offsetY goes
                        // −5, −9, −12, −14, −15, −15, −14, −12, −9, −5, 0, then +6. On that last
                        // frame it is reset and the fighter lands, so the jump takes 12 frames,
                        // peaks at 15 px and moves about 36 px forward.
                        targetX = posX + moveSpeed;        // 水平前进
                        targetY = posY;
                        offsetY -= velocityY;          // Y 轴上升
                        velocityY--;
                        if (offsetY > 0) {             // 落地，恢复漫游
                            offsetY = 0;
                            setState((byte) 1);
                            break;
                        }
                        // The fighter tests its attack box on every airborne frame. The landing
                        // frame breaks out first and does no test.
                        checkAttacks();
                    }
                    break;
                case 7:                                 // 受击闪烁状态
                    // stateTimer starts at 0 in setState(7), so the flash lasts 7 updates. A
                    // survivor moves to state 8, which restores the state it had before the hit. A
                    // fighter at 0 hp moves to the death state 3.
                    if (++stateTimer > 6) {              // 7 帧闪烁后恢复
                        hitFlash = false;
                        if (hp > 0) {
                            setState((byte) 8);
                        } else {
                            setState((byte) 3);
                        }
                    } else {
                        if (kind != 5) {
                            // targetX is not reset in this state, so the 3 px steps add up over
                            // the flash: about 21 px over the 7 frames. backward true pushes left.
                            // Because setState(7) zeroes velocityY, offsetY grows by 0, 1, 2 and
                            // so on, which brings an airborne fighter back to the ground.
                            targetX += 3 * (backward ? -1 : 1);   // 受击击退 3px
                        }
                        offsetY -= velocityY;              // 重力继续生效
                        velocityY--;
                        if (offsetY > 0) {
                            offsetY = 0;
                        }
                    }
                    break;
                case 10:
                    offsetY -= 2;
                    // Matches on the second update after the start. For a 44-tall fighter, offsetY
                    // goes from 44 to 42 and then 40, and the sound plays at 40. The rise lasts
                    // about height / 2 updates.
                    if (offsetY == getHeight() - 4) {
                        SoundManager.playSound(4, false);
                    }
                    if (offsetY < 0) {
                        offsetY = 0;
                        setState((byte) 1);
                    }
                    break;
                case 8:
                default:
                    break;
            }
            // Kinds 2 and 4 test contact in every state, so touching them deals damage even while
            // they roam.
            if (kind == 2 || kind == 4) {
                checkAttacks();               // 检测与其他角色的碰撞伤害
            }
            if (--cooldown < 0) {          // 受击冷却倒计时
                cooldown = 0;
                onCooldown = false;
            }

            // Runs in every live state, including 8 and 10. In those states targetX and targetY
            // are not recomputed, so the last proposed position is retried.
            moveAndCollide();  // 移动并处理地形碰撞
        }
    }

    // 移动并处理地形碰撞（墙壁、连接）
    // 角色每帧的位移逻辑：试移动到目标位置，检测地形碰撞，若碰撞则不移动或推出
    protected final void moveAndCollide() {
        boolean intersects = false;
        int countTilesAhead;
        // Near the left edge, blocked columns are counted from the left and the fighter is pushed
        // right. Elsewhere, countTilesAhead mirrors X from the right edge and the push goes left.
        boolean pushRight = targetX < 44;        // 方向：< 44 表示向右推出
        int maxAhead = 0;
        // Takes the longest run of blocked mask columns over the four corners, so one push clears
        // the deepest corner.
        for (int i = 0; i < 4; i++) {                   // 检测四个碰撞框角
            if ((countTilesAhead = countTilesAhead(targetX + probeOffsetX[i], targetY + probeOffsetY[i], pushRight)) > maxAhead) {
                maxAhead = countTilesAhead;
            }
        }
        if (maxAhead != 0) {           // 地形碰撞：根据方向推出位置
            // Example: pushing right with mask columns 3, 4 and 5 blocked at a corner's row gives
            // a count of 3, which moves targetX 3 px right.
            targetX += maxAhead * (pushRight ? 1 : -1);   // 推出方向
        }
        // The non-short-circuit | evaluates every test on every corner. A single corner outside
        // the walk band, or inside an active type 0 link, rejects the whole move on both axes. The
        // fighter then stays put rather than sliding.
        for (int i = 0; i < 4; i++) {                   // 检测四个碰撞框角
            intersects = intersects | outsideWalkArea(targetX + probeOffsetX[i], targetY + probeOffsetY[i])
                    | -1 != findCollision(targetX + probeOffsetX[i], targetY + probeOffsetY[i], (byte) 0);
        }
        if (!intersects) {
            posX = targetX;           // 无碰撞，更新坐标
            posY = targetY;
        }
    }

    // 连接碰撞检测：返回命中的连接索引，无碰撞返回 -1
    protected final int findCollision(int posX, int posY, byte type) {
        // Returns the index of the first matching link whose region contains the point. Moving
        // regions are tested at their current offset.
        for (int i = 0; i < world.camera.rooms[typeIndex].links.length; i++) {           // 遍历本场景所有连接
            Sprite link = world.camera.rooms[typeIndex].links[i];
            // The link counts only if it has the requested type. Its own id must be -1 or not yet
            // walkable, and its (slot, ext1) requirement must be unset or already walkable.
            // Flipping a world.walkable flag therefore switches links on or off.
            if (link.type == type && (link.id == -1 || !world.walkable[typeIndex][link.id]) && (link.ext1 == -1 || link.slot == -1 || world.walkable[link.slot][link.ext1])) {
                boolean shouldSkip = false;        // 标记是否跳过此连接
                // A bound type 0 link is ignored while any room sprite carrying the same link
                // value is in state 2.
                if (link.type == 0 && link.link != -1) {     // 连接绑定了精灵
                    for (int i2 = 0; i2 < world.camera.rooms[typeIndex].sprites.length; i2++) {
                        Sprite sprite = world.camera.rooms[typeIndex].sprites[i2];
                        if (sprite.link == link.link && sprite.state == 2) {
                            shouldSkip = true;      // 绑定的精灵处于状态 2，跳过此连接
                            break;
                        }
                    }
                }
                if (!shouldSkip) {
                    // The region moves with the bound sprite's displacement from its base.
                    // Example: link.x 100, with the sprite at base 50 and now at 60, tests the
                    // region at x 110.
                    if (link.solid && link.link != -1) { // solid 连接：区域随绑定的精灵移动
                        for (int i2 = 0; i2 < world.camera.rooms[typeIndex].sprites.length; i2++) {
                            Sprite sprite2 = world.camera.rooms[typeIndex].sprites[i2];
                            if (sprite2.link == link.link && intersects(posX, posY,
                                    link.x - sprite2.baseX + sprite2.x, link.y - sprite2.baseY + sprite2.y, link.width, link.height)) {
                                return i;
                            }
                        }
                        // 区域随同地图、同 team 的角色移动
                        for (int i2 = 0; i2 < world.count; i2++) {
                            Fighter fighter = world.entities[i2];
                            if (fighter.typeIndex == typeIndex && fighter.getTeam() == link.link && intersects(posX, posY,
                                    link.x - fighter.startX + fighter.posX, link.y - fighter.startY + fighter.posY, link.width, link.height)) {
                                return i;
                            }
                        }
                    } else if (intersects(posX, posY, link.x, link.y, link.width, link.height)) {
                        return i;
                    }
                }
            }
        }
        return -1;                              // 无碰撞
    }

    // 渲染角色动画（按 state 和 kind 选择帧）
    public void render(SpriteRenderer graphics, int screenXOffset, int screenYOffset) {
        // Nothing is drawn once the death animation has finished or the state is 11.
        if (!this.dead && state != 11) {
            // skipFrame is toggled before the cooldown test, so a cooling-down fighter is drawn on
            // every other call and blinks. Skipped calls also leave animToggle unchanged.
            skipFrame = !skipFrame;          // 每帧翻转，实现交替闪烁效果
            if (onCooldown && skipFrame) {    // 冷却时跳过渲染（闪烁效果）
                return;
            }
            // The clip keeps the sprite's bottom on the foot line while its height grows. For kind
            // 0 at offsetY 20, the top is posY − 24 and the height is 24. At offsetY 44 nothing is
            // visible.
            if (state == 10) {          // 出现效果：逐渐升起
                if (kind == 0) {
                    graphics.drawImageInClip(5, (posX + screenXOffset) - 7, (posY + offsetY) - 44, 14, 44 - offsetY, -14, 0);
                } else if (kind == 4) {
                    graphics.drawImageInClip(10, (posX + screenXOffset) - 10, (posY + offsetY) - 40, 21, 40 - offsetY, 0, 0);
                } else if (kind == 2) {
                    graphics.drawImageInClip(11, (posX + screenXOffset) - 11, (posY + offsetY) - 26, 22, 26 - offsetY, 0, 0);
                }
            } else if (state == 3) {    // 死亡动画（4帧）
                // Uses image 11 for every kind. Each later frame sits 16 px higher. Frames 2 and 3
                // draw the same pose.
                if (dyingFrame == 0) {
                    graphics.drawImageInClip(11, posX + screenXOffset - 22, posY - 26, 22, 26, 0, 0);
                } else if (dyingFrame == 1) {
                    graphics.drawImageInClip(11, ((posX + screenXOffset) - 21), (posY - 26) - 16, 21, 26, -23, 0);
                } else {
                    graphics.drawImageInClip(11, ((posX + screenXOffset) - 18), (posY - 26) - 32, 18, 26, -44, 0);
                }

                // Counted per render call, not per update. After the fourth draw, dead is set, and
                // update then pins state 11.
                if (++dyingFrame > 3) {  // 4 帧后标记为"已死亡，永久不渲染"
                    dyingFrame = 0;
                    this.dead = true;
                }
                // Returning here skips the foot strip and the animToggle flip.
                return;
            }
            // A thin strip drawn at posY under the feet. Kind 5 gets none. The InClip and
            // Transformed calls are the two facings.
            if (kind == 0 || kind == 1 || kind == 4) {           // 脚下小图（按朝向镜像）
                if (facingLeft) {
                    graphics.drawImageInClip(3, (posX + screenXOffset) - 5, posY, 10, 4, 0, -51);
                } else {
                    graphics.drawImageTransformed(3, (posX + screenXOffset) - 5, posY, 10, 4, 0, -51, 0x2000);
                }
            } else if (kind == 2) {       // 脚下小图（按朝向镜像）
                if (facingLeft) {
                    graphics.drawImageInClip(11, (posX + screenXOffset) - 8, posY, 17, 4, -3, -28);
                } else {
                    graphics.drawImageTransformed(11, (posX + screenXOffset) - 8, posY, 17, 4, -3, -28, 0x2000);
                }
            }
            if (state != 10) {          // 根据 kind 选择对应的动画帧
                // Kinds 0 and 1 share image 5 and differ only in the source offsets. The hit pose
                // replaces them for exactly one draw before hitFlash is cleared.
                if (hitFlash && (kind == 1 || kind == 0)) {      // 受击帧
                    graphics.setClip(0, 0, 128, 128);
                    if (facingLeft) {
                        graphics.drawImageInClip(5, ((posX + screenXOffset) - 7), (posY + offsetY) - 44, 14, 44, -28, 0);
                    } else {
                        graphics.drawImageTransformed(5, (posX + screenXOffset) - 7, (posY + offsetY) - 44, 14, 44, -28, 0, 0x2000);
                    }
                    hitFlash = false;
                } else if (kind == 0) {
                    if (facingLeft) {
                        graphics.drawImageInClip(5, ((posX + screenXOffset) - 7), (posY + offsetY) - 44, 14, 44, -14, 0);
                    } else {
                        graphics.drawImageTransformed(5, (posX + screenXOffset) - 7, (posY + offsetY) - 44, 14, 44, -14, 0, 0x2000);
                    }
                } else if (kind == 1) {
                    if (facingLeft) {
                        graphics.drawImageInClip(5, ((posX + screenXOffset) - 7), (posY + offsetY) - 44, 14, 44, 0, 0);
                    } else {
                        graphics.drawImageTransformed(5, (posX + screenXOffset) - 7, (posY + offsetY) - 44, 14, 44, 0, 0, 0x2000);
                    }
                } else if (kind == 2) {              // 两帧动画（首帧/末帧）
                    // For kinds 2 and 4, a hit costs one missing draw, which reads as a flicker.
                    if (hitFlash) {                       // 击中时不显示
                        hitFlash = false;
                    } else if (animToggle) {
                        if (facingLeft) {
                            graphics.drawImageInClip(11, ((posX + screenXOffset) - 11), (posY + offsetY) - 26, 22, 26, 0, 0);
                        } else {
                            graphics.drawImageTransformed(11, (posX + screenXOffset) - 11, (posY + offsetY) - 26, 22, 26, 0, 0, 0x2000);
                        }
                    } else {
                        if (facingLeft) {
                            graphics.drawImageInClip(11, ((posX + screenXOffset) - 11), (posY + offsetY) - 26, 22, 26, -22, 0);
                        } else {
                            graphics.drawImageTransformed(11, (posX + screenXOffset) - 11, (posY + offsetY) - 26, 22, 26, -22, 0, 0x2000);
                        }
                    }
                } else if (kind == 4) {              // 两帧动画（首帧/末帧）
                    if (hitFlash) {                       // 击中时不显示
                        hitFlash = false;
                    } else if (animToggle) {
                        if (facingLeft) {
                            graphics.drawImageInClip(10, ((posX + screenXOffset) - 10), (posY + offsetY) - 40, 21, 40, 0, 0);
                        } else {
                            graphics.drawImageTransformed(10, (posX + screenXOffset) - 10, (posY + offsetY) - 40, 21, 40, 0, 0, 0x2000);
                        }
                    } else {
                        if (facingLeft) {
                            graphics.drawImageInClip(10, ((posX + screenXOffset) - 10), (posY + offsetY) - 40, 21, 40, -21, 0);
                        } else {
                            graphics.drawImageTransformed(10, (posX + screenXOffset) - 10, (posY + offsetY) - 40, 21, 40, -21, 0, 0x2000);
                        }
                    }
                } else if (kind == 5) {
                    // frame advances here, once per draw. Frames 0 and 1 have their own poses, and
                    // frames 2 and 3 share the wide third pose. After 4 draws the fighter returns
                    // to state 1. Meanwhile update checks hits during frames 1 and 2.
                    if (state == 2) {                // 攻击动画（3帧）
                        if (frame == 0) {
                            if (facingLeft) {
                                graphics.drawImageInClip(7, (posX + screenXOffset) - 21, (posY + offsetY) - 46 + 3, 42, 46, -67, 0);
                            } else {
                                graphics.drawImageTransformed(7, (posX + screenXOffset) - 21, (posY + offsetY) - 46 + 3, 42, 46, -67, 0, 0x2000);
                            }
                        } else if (frame == 1) {
                            if (facingLeft) {
                                graphics.drawImageInClip(7, (posX + screenXOffset) - 32, (posY + offsetY) - 45, 65, 45, 0, -9);
                            } else {
                                graphics.drawImageTransformed(7, (posX + screenXOffset) - 32, (posY + offsetY) - 45, 65, 45, 0, -9, 0x2000);
                            }
                        } else if (facingLeft) {
                            graphics.drawImageInClip(7, (posX + screenXOffset) - 48 - 21, (posY + offsetY) - 61 + 3, 97, 61, -343, -22);
                        } else {
                            graphics.drawImageTransformed(7, (posX + screenXOffset) - 48 - 21, (posY + offsetY) - 61 + 3, 97, 61, -343, -22, 0x2000);
                        }
                        frame++;
                        if (frame > 3) {
                            frame = 0;
                            setState((byte) 1);
                        }
                    } else if (animToggle && decisionMade) {
                        if (facingLeft) {
                            graphics.drawImageInClip(7, (posX + screenXOffset) - 21, (posY + offsetY) - 40, 42, 40, -109, -6);
                        } else {
                            graphics.drawImageTransformed(7, (posX + screenXOffset) - 21, (posY + offsetY) - 40, 42, 40, -109, -6, 0x2000);
                        }
                    } else {
                        if (facingLeft) {
                            graphics.drawImageInClip(7, (posX + screenXOffset) - 19, (posY + offsetY) - 38, 38, 38, -151, -8);
                        } else {
                            graphics.drawImageTransformed(7, (posX + screenXOffset) - 19, (posY + offsetY) - 38, 38, 38, -151, -8, 0x2000);
                        }
                    }
                }
            }
            // Flipped only on calls that reach this point, so two-frame animations advance once
            // per visible draw.
            animToggle = !animToggle;                         // 翻转帧组（两帧动画交替）
        }
    }

    /**
     * Returns the team byte widened to int. Links and room events compare it with link values and
     * team numbers.
     */
    public int getTeam() {
        return team;
    }

    /**
     * Sprite width per kind: 22 for kind 2, 21 for kind 4, 42 for kind 5 and 14 otherwise. The
     * chase branch and the attack target box use it.
     */
    public int getWidth() {
        if (kind == 2) {
            return 22;
        }
        if (kind == 4) {
            return 21;
        }
        return kind != 5 ? 14 : 42;
    }

    /**
     * Sprite height per kind: 26 for kind 2, 40 for kinds 4 and 5, and 44 otherwise. State 10 uses
     * it as its starting depth.
     */
    public int getHeight() {
        if (kind == 2) {
            return 26;
        }
        if (kind == 4) {
            return 40;
        }
        return kind != 5 ? 44 : 40;
    }

    // 判断坐标 (posX, posY) 是否超出可行走区域（超出返回 true）
    protected final boolean outsideWalkArea(int posX, int posY) {
        // The walkable band is y 66 to 92 inclusive, with x from 0 to the room's pixel width minus
        // one. Both ends are allowed.
        int mapWidth = world.camera.rooms[typeIndex].pixelWidth;
        if (posX >= 0
                && posX <= mapWidth - 1
                && posY >= 66
                && posY <= 92) {
            return false;
        }
        return true;
    }

    // 点是否在矩形内
    public final boolean intersects(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges are inclusive, so the rectangle covers rw + 1 by rh + 1 pixels. With rx 10 and rw
        // 5, x values 10 through 15 are inside.
        if (px < rx) {
            return false;
        }
        if (px > rx + rw) {
            return false;
        }
        if (py < ry) {
            return false;
        }
        if (py > ry + rh) {
            return false;
        }
        return true;
    }

    // AABB 矩形重叠检测
    public final boolean overlapsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Inclusive on all sides, so boxes that only share an edge still count as overlapping.
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        }
        return false;
    }

    // 前方不可行走格子计数（用于碰撞推出）
    protected final int countTilesAhead(int posX, int posY, boolean d) {
        // Counts how many consecutive blocked mask columns start at the probe's column.
        int count = 0;
        int mapWidth = world.camera.rooms[typeIndex].pixelWidth;
        // When pushing left, X is mirrored so the same left-to-right scan measures from the right
        // edge. With mapWidth 200, posX 195 becomes column 6.
        if (!d) {
            posX = mapWidth + 1 - posX;
        }
        try {
            // Only columns below 21 are scanned, and the mask row is posY - 66, which matches the
            // 66..92 band of outsideWalkArea. An out-of-range index ends the count with what was
            // counted so far.
            while (posX < 21 && GameData.mask[posX][posY - 66]) {
                posX++;
                count++;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return count;
    }

    // 攻击碰撞检测：本角色攻击框 vs 同场景其他角色身体框（伤害=hitDamage）
    protected final void checkAttacks() {
        // Targets must differ from this fighter, share its room and be within 7 px vertically. The
        // box Y values are measured from each fighter's own foot line.
        int dmg = this.hitDamage;
        for (int i = 0; i < world.count; i++) {
            Fighter targetFighter = world.entities[i];
            if (targetFighter != this                                                   // 不攻击自己
                    && targetFighter.world.camera.rooms[targetFighter.typeIndex] == world.camera.rooms[typeIndex] // 同一场景
                    && targetFighter.posY - posY < 8 && targetFighter.posY - posY > -8) { // Y 区域接近（±8 像素）
                // The target area uses getWidth/getHeight, but the attacker origin uses
                // bodyWidth/bodyHeight. These differ for kind 4 (21 vs 22) and kind 5 (42×40 vs 38×36).
                int recvW = targetFighter.getWidth();    // 目标区域宽
                int recvH = targetFighter.getHeight();   // 目标区域高
                int recvX = targetFighter.posX - recvW / 2; // 目标区域左上 X
                int recvY = -recvH - targetFighter.offsetY; // 目标区域左上 Y
                // 攻击碰撞框位置：根据朝向调整左右方向（镜像偏移）
                int hurtX = posX - bodyWidth / 2; // 本身区域 X
                int hurtY = -bodyHeight - offsetY; // 本身区域 Y
                byte hitW = attackWidth; // 攻击碰撞框宽
                byte hitH = attackHeight; // 攻击碰撞框高
                // Facing left the box starts attackX from the body's left edge, facing right it is
                // mirrored. The default 14-wide body with a 7-wide box gives 0 and 7; kind 5 (38
                // body, 32 box) gives 0 and 6.
                int hitX = facingLeft ? attackX : bodyWidth - attackX - hitW; // 攻击框水平偏移（取决于朝向）

                int hitY = attackY; // 攻击碰撞框 Y 偏移（自本身原点）

                // AABB 檢測：目標區域 vs 攻擊碰撞框
                if (overlapsBox(recvX, recvY, recvW, recvH,
                        hurtX + hitX, hurtY + hitY, hitW, hitH)) {
                    // Only the first overlapping fighter in entity order is hit. backward is true
                    // when the target stands left of the attacker.
                    targetFighter.takeDamage(dmg, targetFighter.posX < posX); // true=向左受击（backward=true）
                    return;
                }
            }
        }
    }

    // 即刻伤害 + 进入受击闪烁状态
    protected void takeDamage(int n, boolean backward) {
        // Hits are accepted only in states 0, 1 and 2 while not on cooldown. Example: a kind 0
        // fighter with 90 hp reaches 0 after nine hits of the default 10.
        if ((state == 0 || state == 1 || state == 2) && !onCooldown) {
            hp -= n;         // 扣血
            if (hp < 0) {
                hp = 0;  // 最低为 0（不会扣到负数）
            }
            // Called before backward is stored. Since setState(7) does not read backward, the
            // order is harmless. The call records the current state, which state 8 later restores.
            setState((byte) 7);          // 进入受击闪烁状态（backward 决定击退方向）
            this.backward = backward;
            // With backward true the fighter is pushed left but faces right, toward the attacker.
            facingLeft = !backward;         // 朝击退方向转向
            // Kinds 0 and 1 get no cooldown, so they can be hit again as soon as their state
            // returns to 0, 1 or 2.
            if (kind == 4 || kind == 2 || kind == 5) {        // 进入随机帧数的冷却
                onCooldown = true;
                cooldown = GameData.randomUpTo(40);
            }
        }
    }

    // 状态切换统一入口：state: 0=静止 1=漫游 2=攻击/跳跃 3=死亡 7=受击闪 10=出现 8=恢复前状态
    protected void setState(byte state) {
        // Every change except state 8 records the outgoing state in previousState.
        switch (state) {
            case 2:
                // Kind 5 keeps its existing moveSpeed and velocityY. Its attack is timed by render
                // through frame instead.
                if (kind != 5) {
                    moveSpeed = facingLeft ? -3 : 3; // 按朝向设定水平速度
                    velocityY = 5;        // 初速度向上
                }
                frame = 0;
                break;
            case 3:     // 死亡处理（按场景触发事件）
                // Death events depend on room and team. These casts require entity 0 to be a
                // GameScene, or a ClassCastException is thrown.
                if (typeIndex == 15 && getTeam() == 2) {
                    world.camera.rooms[typeIndex].sprites[0].state = 0;
                    world.camera.rooms[typeIndex].sprites[1].state = 0;
                } else if (world.camera.rooms[typeIndex].index == 29 && getTeam() == 1) {
                    // This branch tests the room's own index field rather than typeIndex.
                    world.camera.rooms[typeIndex].sprites[0].state = 0;
                    ((GameScene) world.entities[0]).parsePages("闪灵刀被击至粉碎");
                    ((GameScene) world.entities[0]).setState((byte) 4);
                    ((GameScene) world.entities[0]).game.removeItem(33);
                    ((GameScene) world.entities[0]).game.beginAnimation(32, posX, posY - 80);
                } else if (typeIndex == 32 && getTeam() == 3) {
                    ((GameScene) world.entities[0]).game.beginAnimation(0, posX, posY - 80);
                } else if (typeIndex == 38) {
                    // Room 38 opens only when fighters of both team 2 and team 3 are down. dead is
                    // set only after a fighter's 4-draw death animation. The second death
                    // therefore finds the first one only if that animation has finished.
                    if (getTeam() == 2) {
                        for (int i2 = 0; i2 < world.count; i2++) {
                            Fighter fighter = world.entities[i2];
                            if (fighter.typeIndex == typeIndex && fighter.getTeam() == 3 && fighter.dead) {
                                world.camera.rooms[typeIndex].sprites[0].state = 0;
                                world.camera.rooms[typeIndex].sprites[1].state = 0;
                            }
                        }
                    } else if (getTeam() == 3) {
                        for (int i2 = 0; i2 < world.count; i2++) {
                            Fighter fighter = world.entities[i2];
                            if (fighter.typeIndex == typeIndex && fighter.getTeam() == 2 && fighter.dead) {
                                world.camera.rooms[typeIndex].sprites[0].state = 0;
                                world.camera.rooms[typeIndex].sprites[1].state = 0;
                            }
                        }
                    }
                } else if (typeIndex == 37) {
                    // Only the first sprite whose link is 0 is reset. The animation below plays
                    // for any fighter other than entity 0 that dies in this room.
                    if (getTeam() == 5) {
                        for (int i2 = 0; i2 < world.camera.rooms[typeIndex].sprites.length; i2++) {
                            if (world.camera.rooms[typeIndex].sprites[i2].link == 0) {
                                world.camera.rooms[typeIndex].sprites[i2].state = 0;
                                break;
                            }
                        }
                    }
                    if (this != world.entities[0]) {
                        ((GameScene) world.entities[0]).game.beginAnimation(6, posX, posY - 80);
                    }
                } else if (typeIndex == 36) {
                    // Animation 34 starts at the fallen fighter's position, 80 px above its feet.
                    if (getTeam() == 2) {
                        ((GameScene) world.entities[0]).game.beginAnimation(34, posX, posY - 80);
                    }
                } else if (typeIndex == 39 && getTeam() == 1) {
                    ((GameScene) world.entities[0]).parsePages("-2;累坏了？");
                    ((GameScene) world.entities[0]).setState((byte) 4);
                    // Changes the world's own state after entity 0 has been set to state 4.
                    world.setState((byte) 5);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 9:
            default:
                break;
            // Zeroing velocityY makes an airborne fighter fall through the flash instead of
            // continuing its jump.
            case 7:          // 受击闪烁：重置计时
                hitFlash = true;
                stateTimer = 0;
                velocityY = 0;
                break;
            // The parameter is replaced, so the closing two lines store the restored value in both
            // fields. Example: state 1, then a hit (7, with previousState 1), then state 8 leaves
            // state at 1 and previousState at 1.
            case 8:          // 恢复前状态（受击后恢复）
                this.state = previousState;
                state = previousState;
                break;
            // The sprite starts fully below the foot line, and update then raises it 2 px per
            // frame.
            case 10:        // 出现效果：偏移 = 全高
                offsetY = getHeight();
                break;
        }
        // Runs after the switch, so the state-specific setup above sees the old state in
        // this.state.
        previousState = this.state;
        this.state = state;
    }
}
