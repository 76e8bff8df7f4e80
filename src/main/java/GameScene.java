/*
 * Runs the player character: it turns key presses into movement flags and actions, moves and draws
 * a layered sprite, fires room triggers, walks through room links and saves or restores the game.
 * onKeyPressed and releaseKey only set flags, fields and states. update turns the flags into a
 * target position, advances the state timers, fires the mode 2 trigger and checks for a map change
 * on every call. render reads the same flags and draws the frame. All world data is reached
 * through world, taken from game.gameState, and the save code reads and writes entity 0 as a
 * GameScene. saveGameData writes the "trap" record and then calls saveObjectState; loadGame reads
 * the fields back in the same order, loads the maps through loadFloor, and then calls
 * loadObjectState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Player fighter. Room changes are tracked in typeIndex, text pages in pages, pageIndex and
 * textOffset, and item use in targetType and the world slots.
 */
public final class GameScene extends Fighter
{    
    /**
     * Frame of the item last chosen through slot3 or slot9, or 31 after the '*' chord. fireLink
     * compares it with a trigger's attr2, and 31 matches any requirement. It is never reset after
     * a trigger fires.
     */
    protected int targetType;
    
    /**
     * Counts updates spent in state 2 or 7. update leaves state 2 once it exceeds 6 and state 7
     * once it exceeds 5.
     */
    protected int frameCounter2;    
    /**
     * While alive it counts the cooldown from takeDamage down and clears onCooldown when it runs
     * out. After death it counts up instead, and the sound plays when it reaches 20.
     */
    protected int idleTimer;
    /**
     * Counts down from 10. Each time it drops below zero, blinkOn flips, which happens every 11
     * updates.
     */
    protected int blinkTimer;
    /**
     * Index of the first line shown on the current page. Moves in steps of 4 lines.
     */
    protected int textOffset;
    /**
     * Key from the previous onKeyPressed call, so a chord can check which key came just before.
     */
    protected int lastKeyCode;
    /**
     * State held before the most recent setState call.
     */
    protected byte previousState2;
    /**
     * Key now being handled. fireLink passes it to useUpItem so the item comes out of the slot
     * that key belongs to.
     */
    protected int currentKeyCode;
    
    /**
     * Walk bob phase while moving. It is forced to true whenever the player stands still.
     */
    protected boolean animFlip;
    /**
     * Integer key parsed from the front of each page. A page with no key gets -1.
     */
    protected int[] pageKeys;
    protected String[][] pages;
    protected String[] pageTitles;
    /**
     * Page currently shown in state 4.
     */
    protected int pageIndex;
    /**
     * Link value of the last trigger that passed all of its checks in fireLink.
     */
    protected int lastTriggerId;
    
    protected GameScreen game;
    /**
     * Set on entering state 2. render draws the attack frame once and clears it, and update also
     * clears it once a moving frame has been drawn.
     */
    protected boolean stepPending;
    /**
     * Bob phase used while standing still, flipped by blinkTimer.
     */
    protected boolean blinkOn;
    /**
     * When true, the action key does not fire mode 1 triggers. Its value is saved and restored
     * with the game.
     */
    protected boolean inputLocked;
    /**
     * Skips the check that linked sprites are in the required state, and refills hp on every
     * update.
     */
    protected boolean cheatMode;
    /**
     * Set by render and consumed by update, so the walk animation advances at most once for each
     * frame actually drawn.
     */
    private boolean drewFrame;
    /**
     * Walk phase. update wraps it back to 0 when it reaches 2, so it holds 0 or 1.
     */
    private int animStep;
    /**
     * Counts drawn moving frames. Every second one advances animStep and flips animFlip.
     */
    private int animCounter;
    /**
     * Enables the '#' and '*' chords in onKeyPressed.
     */
    private boolean debugMode;

    /**
     * Builds the player at (64, 80) with 30 hp and attaches it to the screen's shared world state.
     */
    public GameScene(byte typeIndex, GameScreen game)
    {
        this.targetType = 0;
        this.frameCounter2 = 0;
        this.idleTimer = 0;
        this.blinkTimer = 0;
        this.textOffset = 0;
        this.lastKeyCode = 0;
        this.previousState2 = 0;
        this.currentKeyCode = 0;
        this.stepPending = false;
        this.blinkOn = false;
        this.inputLocked = false;
        this.cheatMode = false;
        this.drewFrame = false;
        this.animStep = 0;
        this.animCounter = 0;
        this.debugMode = false;
        this.typeIndex = typeIndex;
        this.game = game;
        this.world = game.gameState;
        this.posX = 64;
        this.posY = 80;
        // hp starts equal to maxHp, so the order of these two lines matters.
        this.maxHp = 30;
        this.hp = this.maxHp;
        this.attackX = 0;
        this.attackY = 0;
        this.attackWidth = 0;
        this.attackHeight = 60;
        this.bodyWidth = 40;
        this.bodyHeight = 40;
        try {
            // The literal's getClass is String.class, so the absolute path is looked up from the
            // resource root. Any exception leaves debugMode false.
            this.debugMode = "/debug.txt".getClass().getResourceAsStream("/debug.txt") != null;
        } catch (Exception e) {
        }
    }

    /**
     * Drops every image cached by the engine's graphics. checkMapTransition calls it when the
     * player enters a different room.
     */
    public final void releaseImages()
    {
        this.game.engine.graphics.clearImages();
    }
    
    /**
     * Draws the player from clips of image 6 at posX + scrollX. posY is used without scrolling.
     * Each facing-left call uses drawImageInClip, and the matching facing-right call passes the
     * same clip to drawImageTransformed with 8192.
     */
    public final void render(SpriteRenderer renderer, int scrollX, int scrollY)
    {
        // skipFrame flips on every call. While onCooldown is set, one call in two returns here
        // without drawing, so the player is drawn only on alternate frames and drewFrame is not
        // set on the skipped ones.
        skipFrame = !skipFrame;
        if(this.onCooldown && this.skipFrame) {
           return;
        }
        
        // State 3 draws one 39x10 clip centred on posX, with its top 5 pixels above posY. It
        // returns without the body layers and without setting drewFrame.
        if(this.state == 3) {
           renderer.drawImageInClip(6, this.posX + scrollX - 19, this.posY - 5, 39, 10, -48, -35);
           return;
        }
        
        boolean moving = this.movingUp || this.movingDown || this.movingLeft || this.movingRight;
        boolean frameSet = false;
        boolean offsetSet = false;
        int bobOffset = 0;

        // The bob adds 0 or 1 pixel to the body layers. Moving takes it from animFlip, and
        // standing still takes it from blinkOn, so an idle player bobs every 11 updates.
        if(moving) {
           bobOffset = this.animFlip?0:1;
        } else {
           bobOffset = this.blinkOn?0:1;
           // Standing still resets the walk so the next step starts from phase 0 with animFlip
           // true.
           this.animStep = 0;
           this.animFlip = true;
        }

        // Lower layer. Attack, phase 0 and phase 1 each use a different clip and offset.
        if(this.stepPending) {
           if(this.facingLeft) {
              renderer.drawImageInClip(6, this.posX + scrollX - 9, this.posY - 20, 19, 20, -29, -25);
           } else {
              renderer.drawImageTransformed(6, this.posX + scrollX - 9, this.posY - 20, 19, 20, -29, -25, 8192);
           }
        } else if(this.animStep == 0) {
           if(this.facingLeft) {
              renderer.drawImageInClip(6, this.posX + scrollX - 8, this.posY - 21, 17, 21, 0, -24);
           } else {
              renderer.drawImageTransformed(6, this.posX + scrollX - 8, this.posY - 21, 17, 21, 0, -24, 8192);
           }
        } else if(this.animStep != 1 && this.animStep != 3) {
           if(this.facingLeft) {
              renderer.drawImageInClip(6, this.posX + scrollX - 8, this.posY - 21 + 3, 17, 21, 0, -24);
           } else {
              renderer.drawImageTransformed(6, this.posX + scrollX - 8, this.posY - 21 + 3, 17, 21, 0, -24, 8192);
           }
        } else if(this.facingLeft) {
           renderer.drawImageInClip(6, this.posX + scrollX - 6, this.posY - 22, 12, 22, -17, -23);
        } else {
           renderer.drawImageTransformed(6, this.posX + scrollX - 6, this.posY - 22, 12, 22, -17, -23, 8192);
        }

        // Upper layer chosen by state. State 7 uses its own clip, states 1 and 2 add the attack or
        // the held piece, and every other state draws the plain body.
        switch(this.state) {
        case 7:
           if(this.facingLeft) {
              // State 7 draws a 23x22 clip without the bob offset.
              renderer.drawImageInClip(6, this.posX + scrollX - 11, this.posY - 21 + 4 - 22, 23, 22, -25, 0);
           } else {
              renderer.drawImageTransformed(6, this.posX + scrollX - 11, this.posY - 21 + 4 - 22, 23, 22, -25, 0, 8192);
           }
           break;
        case 1:
        case 2:
            // The first frame drawn after entering state 2 shows the 33x25 attack clip shifted 11
            // pixels toward the facing side. It then clears stepPending, so later frames fall back
            // to the normal body.
            if(this.stepPending) {
               this.stepPending = false;
               frameSet = false;
               if(this.facingLeft) {
                  renderer.drawImageInClip(6, -11 + this.posX + scrollX - 16, -6 + this.posY + bobOffset - 21 + 4 - 21 + 3, 33, 25, -49, 0);
               } else {
                  renderer.drawImageTransformed(6, 11 + this.posX + scrollX - 16, -6 + this.posY + bobOffset - 21 + 4 - 21 + 3, 33, 25, -49, 0, 8192);
               }
            } else {
               frameSet = false;
               if(moving) {
                  if(this.animStep == 0) {
                     if(this.facingLeft) {
                        renderer.drawImageInClip(6, this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0);
                     } else {
                        renderer.drawImageTransformed(6, 1 + this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0, 8192);
                     }
                  } else if(this.facingLeft) {
                     renderer.drawImageInClip(6, this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0);
                  } else {
                     renderer.drawImageTransformed(6, 1 + this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0, 8192);
                  }
               } else if(this.facingLeft) {
                  renderer.drawImageInClip(6, this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0);
               } else {
                  renderer.drawImageTransformed(6, 1 + this.posX + scrollX - 12, this.posY + bobOffset - 21 - 21 + 0, 24, 22, 0, 0, 8192);
               }

               // Small 6x10 piece drawn 11 pixels toward the facing side and 13 pixels below the
               // body's top. It is drawn only in states 1 and 2 when no attack frame is pending.
               if(this.facingLeft) {
                  renderer.drawImageInClip(6, -11 + this.posX + scrollX - 3, 13 + this.posY + bobOffset - 21 - 21 + 0, 6, 10, -62, -25);
               } else {
                  renderer.drawImageTransformed(6, 11 + this.posX + scrollX - 3, 13 + this.posY + bobOffset - 21 - 21 + 0, 6, 10, -62, -25, 8192);
               }
            }
            break;
        // Covers state 0, state 4 and any state without its own case.
        default:
           if(moving) {
              if(this.animStep == 0) {
                 if(this.facingLeft) {
                    renderer.drawImageInClip(6, this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0);
                 } else {
                    renderer.drawImageTransformed(6, 1 + this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0, 8192);
                 }
              } else if(this.facingLeft) {
                 renderer.drawImageInClip(6, this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0);
              } else {
                 renderer.drawImageTransformed(6, 1 + this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0, 8192);
              }
           } else if(this.facingLeft) {
              renderer.drawImageInClip(6, this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0);
           } else {
              renderer.drawImageTransformed(6, 1 + this.posX + 0 + scrollX - 12, this.posY + bobOffset - 21 - 21, 24, 22, 0, 0, 8192);
           }
        }

        // Lets update know a visible frame was produced since its last call.
        this.drewFrame = true;
    }
    
    /**
     * Switches state after running the entry action for the new state. It always records the old
     * state in previousState2 and clears the movement flags.
     */
    protected final void setState(byte newState)
    {
       switch(newState) {
       case 2:
           this.frameCounter2 = 0;
           // Entering state 2 resolves the attack through the inherited checkAttacks before the
           // attack frame is queued and the sound plays.
           checkAttacks();
           this.stepPending = true;
           SoundManager.playSound(1, false);
           break;
       case 3:
           // Dropping onCooldown on entering state 3 stops render from skipping frames.
           this.onCooldown = false;
           break;
       case 4:
           // textOffset is not reset here. parsePages does not reset it either; it is zeroed only
           // when a page is left.
           this.pageIndex = 0;
           break;
       case 7:
           this.frameCounter2 = 0;
           break;
       case 8:
           this.state = this.previousState2;
       }

       // Clearing the flags stops the player even while a direction key is still held. Movement
       // resumes only after that key is pressed again.
       this.clearKeys();
       this.previousState2 = this.state;
       this.state = newState;
    }
    
    protected final int getState()
    {
        return this.state;
    }
    
    /**
     * Handles a key press. Keys are handled only in states 0 and 1 (free movement) and state 4
     * (text page). currentKeyCode and lastKeyCode are recorded in every state.
     */
    public final void onKeyPressed(int keyCode)
    {
       this.currentKeyCode = keyCode;
       switch(this.state) {
       case 0:
       case 1:
           // Each direction and the action key accept both a negative code and an ASCII digit: 50
           // is '2', 56 is '8', 52 is '4', 54 is '6' and 53 is '5'.
           switch(keyCode) {
           case -2:
           case 56:
               // Vertical keys do not cancel each other. If up and down are both held, update
               // applies down last, so targetY ends at posY + 2.
               this.movingDown = true;
               break;
           case -1:
           case 50:
               this.movingUp = true;
               break;
           case -5:
           case 53:
               if(!this.inputLocked) {
                  // The action key fires a mode 1 trigger at the player's position. Its return
                  // value is ignored.
                  this.fireLink((byte)1);
               }
               break;
           case -4:
           case 54:
               // Horizontal keys clear the opposite direction and set the facing, so render and
               // the held piece point the way the player last moved.
               this.movingRight = true;
               this.movingLeft = false;
               this.facingLeft = false;
               break;
           case -3:
           case 52:
               this.movingLeft = true;
               this.movingRight = false;
               this.facingLeft = true;
           default:
              break;
        case 35: // '#'
            // Debug chords use the digit pressed just before '#', since lastKeyCode is updated
            // only after each press. '1' kills the player, '3' ends cheatMode, '7' clears the
            // three flags, '9' clears the whole walkable grid, '0' starts animation 6, and '#'
            // again sets hitDamage to 0x1869f, which is 99999.
            if(debugMode)
            {
                // Only entered when debugMode is set; the chord keys are compared as ASCII codes.
                if(lastKeyCode == 49)
                {
                    hp = 0;
                    setState((byte)7);
                }
                 
                else if(lastKeyCode == 51)
                    cheatMode = false;
                else if(lastKeyCode == 55)
                    world.flags[0] = world.flags[1] = world.flags[2] = false;
                else if(lastKeyCode == 57)
                {
                    for(int j = 0; j < world.walkable.length; j++)
                    {
                        for(int i = 0; i < world.walkable[j].length; i++)
                            world.walkable[j][i] = false;

                    }

                }
                
                else if(lastKeyCode == 48)
                    ((GameScene)world.entities[0]).game.beginAnimation(6, 0, 0);
                else if(lastKeyCode == 35)
                    hitDamage = 0x1869f;
            }
            break;

        case 42: // '*'
           // Counterparts of the '#' chords. '1' sets world state 5, '3' turns on cheatMode and
           // refills hp, '7' sets the three flags, '9' marks the whole grid walkable, and '0'
           // starts animation 34. '*' again forces a mode 3 trigger with targetType 31, then
           // checks for a map change.
           if (debugMode)
            {
                if (lastKeyCode == 49)
                    world.setState((byte)5);
                else if (lastKeyCode == 51)
                {
                    cheatMode = true;
                    hp = maxHp;
                } else if(lastKeyCode == 55)
                    world.flags[0] = world.flags[1] = world.flags[2] = true;
                else if(lastKeyCode == 57)
                {
                    for(int j = 0; j < world.walkable.length; j++)
                    {
                        for(int i = 0; i < world.walkable[j].length; i++)
                            world.walkable[j][i] = true;

                    }

                } else if(lastKeyCode == 48)
                    ((GameScene)world.entities[0]).game.beginAnimation(34, 0, 0);
                else if(lastKeyCode == 42)
                {
                    targetType= 31;
                    fireLink((byte)3);
                    checkMapTransition();
                }
            }
            break;

        // '3' uses the item in world.slot3 and '9' the one in world.slot9. These keys also prime
        // the debug chords, so pressing one first still uses its item.
        case 51: // '3'
            // Example: slot3 holds an item of frame 33 and no mode 3 trigger lies under the
            // player. fireLink returns -1, so the player enters state 2 and attacks. Frames 5, 33
            // and 34 are the ones that fall back to the attack in this way.
            Sprite sprite;
            if((sprite = (Sprite)world.slot3) != null)
            {
                targetType = sprite.frame;
                if(targetType != 5 && targetType != 33 && targetType !=34 || state == 2)
                {
                    // An item of frame 6 used below full hp heals to maxHp and is consumed. Slot3
                    // is then refilled with another frame 6 item from game.findItem, unless that
                    // item already sits in slot9. At full hp it is treated like any other item.
                    if(targetType == 6 && hp != maxHp)
                    {
                        game.skipFrame = true;
                        hp = maxHp;
                        // keyCode is 51 here, so useUpItem empties slot3.
                        useUpItem(keyCode);
                        Sprite sprite2;
                        if((sprite2 = game.findItem(6)) != null && sprite2 != world.slot9)
                            world.slot3 = sprite2;
                        SoundManager.playSound(4, false);
                    } else
                    {
                        fireLink((byte)3);
                    }
                } else
                if(fireLink((byte)3) == -1)
                    setState((byte)2);

                // Set whenever slot3 held an item, whatever the outcome.
                game.flashSlot3 = true;
            }
            break;

        // Mirror of the '3' case for slot9. A refill is skipped when the found item already sits
        // in slot3.
        case 57: // '9'
            Sprite sprite1;
            if((sprite1 = (Sprite)world.slot9) != null)
            {
                targetType = sprite1.frame;
                if(targetType != 5 && targetType != 33 && targetType !=34 || state == 2)
                {
                    if(targetType == 6 && hp != maxHp)
                    {
                        game.skipFrame = true;
                        hp = maxHp;
                        useUpItem(keyCode);
                        Sprite sprite3;
                        if((sprite3 = game.findItem(6)) != null && sprite3 != world.slot3)
                            world.slot9 = sprite3;
                        SoundManager.playSound(4, false);
                    } else
                    {
                        fireLink((byte)3);
                    }
                } else
                if(fireLink((byte)3) == -1)
                    setState((byte)2);
                game.flashSlot9 = true;
            }
             break;
           }
           break;
       // In state 4, down and action scroll the page. Example: a 10-line page goes from offset 0
       // to 4 to 8. At 8, down stays put, while action moves to the next page at offset 0. Action
       // on the last page keeps pageIndex there and sets state 0, and update then switches to 1 if
       // world.armed is set.
       case 4:
           switch(keyCode) {
           case -2:
           case -5:
           case 53:
           case 56:
               if(this.textOffset + 4 < this.pages[this.pageIndex].length) {
                  this.textOffset += 4;
                  break;
               }

               // scrolling down stops at the last line of a page
               if(keyCode != -2 && keyCode != 56) {
                  this.textOffset = 0;
                  if(++this.pageIndex > this.pages.length - 1) {
                     this.pageIndex = this.pages.length - 1;
                     this.setState((byte)0);
                  }
               }
               break;
           }
       }

       // Recorded after handling, so during the next press it still names this key.
       this.lastKeyCode = keyCode;
    }
    
    /**
     * Fires the trigger found at the current position for the given mode. Returns its link index,
     * or -1 when there is none or its conditions are not met. A trigger may demand an item type,
     * require linked sprites to be in a given state, show text, consume the held item, grant an
     * item, set another sprite's or fighter's state, open a walkable cell and set the world state.
     */
    private int fireLink(byte mode)
    {
        // Step order matters: the item check and link check can reject the trigger, and its
        // effects follow in a fixed order.
        Level room;
        int linkIndex;
        // findCollision, inherited, gives the index into the current room's links for a trigger at
        // the player's position in this mode, or -1.
        if((linkIndex = this.findCollision(this.posX, this.posY, mode)) == -1) {
           return -1;
        } else {
           Sprite trigger;
           // The room comes from typeIndex, which checkMapTransition keeps pointing at the room
           // the player is in. An attr2 other than -1 demands an item. It passes when targetType
           // equals attr2 or is 31, and plays sound 5 if it does.
           if((trigger = (room = this.world.camera.rooms[this.typeIndex]).links[linkIndex]).attr2 != -1) {
              if(!(this.targetType == trigger.attr2 || this.targetType == 31)) {
                 return -1;
              }
              SoundManager.playSound(5, false);
           }

           Sprite other;
           // Unless cheatMode is set, every sprite in the room sharing this trigger's link must
           // already be in state trigger.value.
           if(!this.cheatMode && trigger.link != -1) {
              int i = 0;
              Sprite[] sprites = room.sprites;

              // Any one sprite with the same link in another state rejects the whole trigger
              // before any effect runs.
              for(i = 0; i < sprites.length; ++i) {
                 other = sprites[i];
                 if(other.link == trigger.link && other.state != trigger.value) {
                    return -1;
                 }
              }
           }

           //显示文本脚本
           if(trigger.label != null && !trigger.label.equals("")) {
              // A non-empty label becomes the text pages, and state 4 opens them at page 0.
              this.parsePages(trigger.label);
              this.setState((byte)4);
           }

           // The used item is taken from the slot named by the key that started this action: '3'
           // for slot3 and '9' for slot9. Any other key only updates the hit damage.
           if(trigger.flag && trigger.attr2 != 31)
           this.useUpItem(this.currentKeyCode);
           
           //拾取物品
           if(trigger.attr != -1) {
              // Without a label, the page shows a fixed prefix followed by
              // GameData.itemNames[attr]. Values 10, 11 and 12 set flags 0, 1 and 2. Any other
              // value starts animation attr 40 pixels above the player. Sound 5 plays here too, so
              // a trigger with both attr2 and attr plays it twice.
              if(trigger.label == null || trigger.label.equals("")) {
                 this.parsePages("\u4f60\u627e\u5230\u4e86" + GameData.itemNames[trigger.attr] + "");
                 this.setState((byte)4);
              }
              if(trigger.attr == 10)
          	    {
                  world.flags[0] = true;
          	    }
              else if(trigger.attr == 11)
          	    {
                  world.flags[1] = true;
          	    }
              else if(trigger.attr == 12)
          	    {
                  world.flags[2] = true;
          	    } else
          	    {
          	        game.beginAnimation(trigger.attr, posX, posY - 40);
          	    }
              SoundManager.playSound(5, false);
           }


           // counter names a link target. The first sprite in the room with that link gets state
           // level. If no sprite matches, the first fighter in the same room whose team equals
           // counter is switched with setState(level). Only one target is changed either way.
           if(trigger.counter != -1) {
              boolean found = false;
              Sprite[] sprites = room.sprites;

              int i;
              for(i = 0; i < sprites.length; ++i) {
                 other = sprites[i];
                 if(other.link == trigger.counter) {
                    other.state = trigger.level;
                    found = true;
                    break;
                 }
              }

              if(!found) {
                 for(i = 0; i < this.world.count; ++i) {
                    Fighter fighter;
                    if((fighter = this.world.entities[i]).typeIndex == this.typeIndex && fighter.team == trigger.counter) {
                       fighter.setState(trigger.level);
                       break;
                    }
                 }
              }
           }

           if(trigger.ext2 != -1) {
              // ext2 is the row and ext3 the column of the walkable cell that opens.
              this.world.walkable[trigger.ext2][trigger.ext3] = true;
           }

           if(trigger.ext4 != -1) {
              this.world.setState(trigger.ext4);
           }

           this.lastTriggerId = trigger.link;
           // The same position is then also checked with mode 2, the mode update checks on every
           // call. A mode 2 trigger does not check itself again, or one that stays armed would
           // recurse without end.
           if(mode != 2)
              this.fireLink((byte)2);    
           // The index returned is that of the trigger for the requested mode, even after the mode
           // 2 follow-up has fired.
           return linkIndex;
        }
    }
    
    
    /**
     * Empties the item slot belonging to keyCode, 51 for slot3 and 57 for slot9, and removes that
     * item from world.events. Any other keyCode leaves both slots as they are.
     */
    private void useUpItem(int keyCode)
    {
        // Vector.removeElement drops the first element equal to the slot's item. If the slot is
        // empty, the slot stays null and removeElement is passed null.
        if(keyCode == 51) {
           Sprite cached = (Sprite)this.world.slot3;
           this.world.slot3 = null;
           this.world.events.removeElement(cached);
        } else if(keyCode == 57) {
           Sprite targeted = (Sprite)this.world.slot9;
           this.world.slot9 = null;
           this.world.events.removeElement(targeted);
        }
        // Hit damage is recomputed after every call, including when no slot changed.
        this.game.updateHitDamage();
    }
    
    /**
     * Splits text of the form "key;text;key;text" into pages, each wrapped to width 103 with the
     * small font. Example: "3;Hello;7;Bye" has 3 semicolons, giving (3+1)/2 = 2 pages, key 3 with
     * "Hello" and key 7 with "Bye". Text with no semicolon becomes one page with key -1.
     */
    protected final void parsePages(String text)
    {
        int count = 0;
        int index = 0;

        // Counts semicolons. indexOf returns -1 when none is left, so the +1 result of 0 ends the
        // loop.
        while((index = text.indexOf(';', index) + 1) != 0) {
           ++count;
        }

        count = (count + 1) / 2;
        if(count != 0) {
           this.pageKeys = new int[count];
           this.pages = new String[count][];
           this.pageTitles = new String[count];
           String rest = text;

           index = 0;
           for(index = 0; index < count; ++index) {
              int sep = rest.indexOf(';');
              // Every key must parse as an integer, or parseInt throws NumberFormatException.
              // Example: "a;b;c" gives one page and fails on "a".
              this.pageKeys[index] = Integer.parseInt(rest.substring(0, sep));
              this.pageTitles[index] = "";
              // The search starts at the semicolon just found, so it returns that same position,
              // and +1 moves past it.
              sep = rest.indexOf(';', sep) + 1;
              rest = rest.substring(sep);
              // A page with no semicolon after it takes the rest of the string.
              if((sep = rest.indexOf(';')) == -1) {
                 sep = rest.length();
                 this.pages[index] = GameScreen.smallFont.wrapText(rest.toCharArray(), 103);
              } else {
                 this.pages[index] = GameScreen.smallFont.wrapText(rest.substring(0, sep).toCharArray(), 103);
                 rest = rest.substring(sep + 1);
              }
           }

        } else {
           this.pageKeys = new int[1];
           this.pages = new String[1][];
           this.pageKeys[0] = -1;
           this.pageTitles = new String[] {""};
           this.pages[0] = GameScreen.smallFont.wrapText(text.toCharArray(), 103);
        }
    }
    
    
    /**
     * Clears only the direction whose key was released. Facing is kept and all other keys are
     * ignored.
     */
    protected final void releaseKey(int keyCode)
    {
       switch(keyCode) {
       case -4:
       case 54:
           this.movingRight = false;
           break;
       case -3:
       case 52:
           this.movingLeft = false;
           break;
       case -2:
       case 56:
           this.movingDown = false;
           break;
       case -1:
       case 50:
           this.movingUp = false;
       }
    }
    
    /**
     * Stops all movement without touching the facing. setState calls it on every state change.
     */
    protected final void clearKeys()
    {
        this.movingLeft = false;
        this.movingRight = false;
        this.movingUp = false;
        this.movingDown = false;
    }
    
    /**
     * Runs one game tick: movement, state timers, cooldown and death, blinking, triggers and map
     * changes, cheat refill, then the walk animation. Steps are 4 pixels sideways and 2 pixels up
     * or down per update. moveAndCollide, inherited, decides how much of the step from target to
     * position is applied.
     */
    public final void update()
    {
        this.targetX = this.posX;
        this.targetY = this.posY;
        if(this.movingLeft) {
           this.targetX = this.posX - 4;
        }

        if(this.movingRight) {
           this.targetX = this.posX + 4;
        }

        if(this.movingUp) {
           this.targetY = this.posY - 2;
        }

        if(this.movingDown) {
           this.targetY = this.posY + 2;
        }

        this.moveAndCollide();
        // States 0 and 1 follow world.armed.
        if(this.state == 0 && this.world.armed) {
           this.state = 1;
        } else {
           if(this.state == 1 && !this.world.armed) {
              this.state = 0;
           } else if(this.state == 2) {
              if(this.frameCounter2 > 6) {
                 this.frameCounter2 = 0;
                 this.setState((byte)1);
                 if(this.animFlip) {
                    this.animFlip = !this.animFlip;
                 }
              }

              ++this.frameCounter2;
           } else if(this.state == 7) {
              if(this.frameCounter2 > 5) {
                 this.frameCounter2 = 0;
                 if(this.hp > 0) {
                    this.setState(this.world.armed?(byte)1:(byte)0);
                 } else {
                    this.setState((byte)3);
                 }
              }

              ++this.frameCounter2;
           }
        }
        
        // Example: after takeDamage sets idleTimer to 30, the timer drops below zero on the 31st
        // update, and onCooldown is cleared there. Death with hp at or below zero is only noticed
        // at that point, and it sets world state 4 once, since dead blocks this branch afterwards.
        if(!this.dead && --this.idleTimer < 0) {
           this.idleTimer = 0;
           this.onCooldown = false;
           if(this.hp <= 0) {
              this.dead = true;
              world.setState((byte)4);
           }
        } else if(this.dead) {
           ++this.idleTimer;
           if(this.idleTimer == 20) {
              SoundManager.playSound(2, false);
           }
        }

        // Reset to 10 and decremented first, so blinkOn flips once every 11 calls.
        if(--this.blinkTimer < 0) {
           this.blinkTimer = 10;
           this.blinkOn = !this.blinkOn;
        }

        // Triggers armed for mode 2 fire on every update while the player stands on them.
        // checkMapTransition follows, and it fires mode 4 triggers only while a direction is held.
        this.fireLink((byte)2);
        this.checkMapTransition();
        //无敌模式
        if(this.cheatMode) {
           this.hp = this.maxHp;
        }
        
        boolean moving = this.movingUp || this.movingDown || this.movingLeft || this.movingRight;
        // With onCooldown skipping half of the draws, drewFrame is set less often and the walk
        // animation slows with it.
        if(moving && this.drewFrame) {
           this.drewFrame = false;
           this.stepPending = false;
           ++this.animCounter;
           if(this.animCounter >= 2) {
              this.animCounter = 0;
              this.animFlip = !this.animFlip;
              ++this.animStep;
              if(this.animStep >= 2) {
                 this.animStep = 0;
              }
           }
        }

    }
    
    /**
     * Uses a mode 4 trigger as a door. The held direction must match the link's direction: 1 is
     * right, 3 is left, 0 is up and 2 is down. Any other direction value passes without a key
     * check. The player is placed on the sprite in the target room whose link equals the trigger's
     * cellIndex.
     */
    private void checkMapTransition()
    {
        Level room;
        Level previousRoom = room = this.world.camera.rooms[this.typeIndex];
        boolean moving = this.movingUp || this.movingDown || this.movingLeft || this.movingRight;
        int linkIndex;
        if(moving && (linkIndex = this.fireLink((byte)4)) != -1) {
           byte targetRoom = room.links[linkIndex].gameIndex;
           byte direction;
           if((direction = room.links[linkIndex].direction) == 1) {
              if(!this.movingRight) {
                 return;
              }
           } else if(direction == 3) {
              if(!this.movingLeft) {
                 return;
              }
           } else if(direction == 0) {
              if(!this.movingUp) {
                 return;
              }
           } else if(direction == 2 && !this.movingDown) {
              return;
           }

           byte cellIndex = room.links[linkIndex].cellIndex;
           Level nextRoom = this.world.camera.rooms[targetRoom];

           // Example: the target sprite is at (100, 50) with info width 20 and height 30. The
           // player lands at its bottom centre, (110, 80), and a rightward link then adds 10,
           // giving (120, 80). If no sprite matches, the old position is only shifted by the 10
           // pixels.
           int frameIndex;
           for(int i = 0; i < nextRoom.sprites.length; ++i) {
              if(nextRoom.sprites[i].link == cellIndex) {
                  this.posX = nextRoom.sprites[i].x;
                  this.posY = nextRoom.sprites[i].y;
                  frameIndex = nextRoom.sprites[i].frame;
                  Sprite info = GameData.spriteInfos[frameIndex];
                  this.posX += info.width / 2;
                  this.posY += info.height;
                  // The target room's tick is reset only when a matching sprite is found.
                  nextRoom.tick = 0;
                  break;
              }

           }

           //角色传送时坐标偏移
           if(direction == 1) {
              this.posX += 10;
           } else if(direction == 3) {
              this.posX -= 10;
           } else if(direction == 0) {
              this.posY -= 10;
           } else if(direction == 2) {
              this.posY += 10;
           }

           // Links inside the same room move the player without touching typeIndex or the images.
           if(previousRoom != nextRoom) {
              // typeIndex is what fireLink and the fighter checks use as the current room.
              this.typeIndex = nextRoom.index;
              this.releaseImages();
              
              //章节跳转
              if(nextRoom.floor != previousRoom.floor) {
                 // Changing floor saves the game with the new level before switching to screen 9.
                 // Any exception from saving or switching is caught and dropped here.
                 try {
                    // 将章节编号保存
                    world.level = (byte)nextRoom.floor;
                    //保存游戏数据
                    saveGameData();
                    // Set before setScreen(9), so it is already in place while the screen switch
                    // runs.
                    world.loadOnEnter = true;
                    game.engine.setScreen((byte) 9);
                    //显示存档提示: setScreen built a new player, so the page goes to it
                    ((GameScene) world.entities[0]).parsePages("游戏已储存");
                    ((GameScene) world.entities[0]).setState((byte) 4);
                 } catch (Exception exception) {
                 }
              }
           }
        }
    }
    
    //设置章节并加载地图
    public final void loadFloor(int floor)
    {
       // Floors 0, 1 and 2 each load their map set. Any other value only sets world.level.
       // Exceptions are printed and the method returns normally.
       try {
          this.world.level = (byte)floor;
          if(floor == 0) {
             world.camera.loadEarlyMaps();
          } else if(floor == 1) {
             world.camera.loadMiddleMaps();
          } else if(floor == 2) {
             world.camera.loadLateMaps();
          }
       } catch (Exception e) {
          e.printStackTrace();
       }
    }
    
    //读取游戏数据
    public final void loadGame() throws Exception
    {
       // Restores the game from record 1 of the "trap" store, and does nothing if the store is
       // absent. Every read must match saveGameData in order and type, or later values come out
       // shifted.
       if(SaveStorage.exists("trap"))
        {
           byte data[];
           ByteArrayInputStream bytearrayinputstream;
           DataInputStream datainputstream;
           data = SaveStorage.readRecord("trap", 1);
           bytearrayinputstream = new ByteArrayInputStream(data);
           datainputstream = new DataInputStream(bytearrayinputstream);
           world.previousState = datainputstream.readByte();
           for(int j = 0; j < world.walkable.length; j++)
           {
               for(int i = 0; i < world.walkable[j].length; i++)
                   world.walkable[j][i] = datainputstream.readBoolean();

           }
            
           world.flags[0] = datainputstream.readBoolean();
           world.flags[1] = datainputstream.readBoolean();
           world.flags[2] = datainputstream.readBoolean();
           world.armed = datainputstream.readBoolean();
           world.frame = datainputstream.readInt();           world.timer = datainputstream.readInt();
           // Reads one block per entity for the current world.count, so the record must have been
           // written with the same count.
           for(int k = 0; k < world.count; k++)
           {
               Fighter fighter = world.entities[k];
               fighter.posX = datainputstream.readInt();
               fighter.posY = datainputstream.readInt();
               fighter.offsetY = datainputstream.readInt();
               fighter.startX = datainputstream.readInt();
               fighter.startY = datainputstream.readInt();
               fighter.targetX = datainputstream.readInt();
               fighter.targetY = datainputstream.readInt();
               fighter.moveSpeed = datainputstream.readInt();
               fighter.velocityY = datainputstream.readInt();
               fighter.typeIndex = datainputstream.readByte();
               fighter.kind = datainputstream.readInt();
               fighter.team = datainputstream.readByte();
               fighter.state = datainputstream.readByte();
               fighter.maxHp = datainputstream.readInt();
               fighter.hp = datainputstream.readInt();
               fighter.facingLeft = datainputstream.readBoolean();
               fighter.backward = datainputstream.readBoolean();
               fighter.decisionMade = datainputstream.readBoolean();
               fighter.frame = datainputstream.readInt();
               fighter.stateTimer = datainputstream.readInt();
               fighter.dyingFrame = datainputstream.readInt();
               fighter.frameCounter = datainputstream.readInt();
               fighter.decisionTimer = datainputstream.readInt();
               fighter.previousState = datainputstream.readByte();
               fighter.onCooldown = datainputstream.readBoolean();
               fighter.cooldown = datainputstream.readInt();
               fighter.dead = datainputstream.readBoolean();
           }

           // Fields of entity 0 only, read in the same order saveGameData writes them.
           GameScene gamescene;
           (gamescene = (GameScene)world.entities[0]).hitDamage = datainputstream.readInt();
           gamescene.targetType = datainputstream.readInt();
           gamescene.frameCounter2 = datainputstream.readInt();
           gamescene.idleTimer = datainputstream.readInt();
           gamescene.blinkTimer = datainputstream.readInt();
           gamescene.lastKeyCode = datainputstream.readInt();
           gamescene.previousState2 = datainputstream.readByte();
           gamescene.currentKeyCode = datainputstream.readInt();
           gamescene.skipFrame = datainputstream.readBoolean();
           gamescene.stepPending = datainputstream.readBoolean();
           gamescene.blinkOn = datainputstream.readBoolean();
           gamescene.inputLocked = datainputstream.readBoolean();
           // The pages are not saved. A game saved while a text page was open therefore comes back
           // in the state recorded before the page, not in state 4.
           if(gamescene.state == 4)
               gamescene.state = previousState2;
           // Maps load before the events and object states that refer to them.
           loadFloor(datainputstream.readByte());
           Vector vector = new Vector();
           int eventCount = datainputstream.readInt();
           // Only each event's frame is saved, so every event comes back as a new Sprite built
           // from its frame.
           for(int idx = 0; idx < eventCount; idx++)
               vector.addElement(new Sprite(datainputstream.readInt()));

            world.events = vector;
            int slot3Index;
            // Slot values are indexes into the rebuilt events, and -1 means an empty slot.
            if((slot3Index = datainputstream.readInt()) == -1)
                world.slot3 = null;
            else
                world.slot3 = world.events.elementAt(slot3Index);
            int slot9Index;
            if((slot9Index = datainputstream.readInt()) == -1)
                world.slot9 = null;
            else
                world.slot9 = world.events.elementAt(slot9Index);
            datainputstream.close();
            bytearrayinputstream.close();
            // Object states are read last, after loadFloor has loaded the maps whose sprites
            // receive them.
            loadObjectState();
            return;
        }
    }
    
    //读取对象状态
    public final void loadObjectState() throws Exception
    {
        // Restores the per-room sprite states from record 1 of "objstate", and does nothing if the
        // store is absent. tileData keeps its current shape, and exactly that many bytes are read,
        // row by row.
        if(SaveStorage.exists("objstate")) {
           byte[] data = SaveStorage.readRecord("objstate", 1);
           ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
           DataInputStream dataStream = new DataInputStream(byteStream);

           int room;
           int i;
           for(room = 0; room < this.world.tileData.length; ++room) {
              for(i = 0; i < this.world.tileData[room].length; ++i) {
                 this.world.tileData[room][i] = dataStream.readByte();
              }
           }

           // Only rooms 0 to 39 that are loaded receive states, and each row of tileData must be
           // at least as long as that room's sprite list.
           for(room = 0; room < 40; ++room) {
              if(this.world.camera.rooms[room] != null) {
                 Sprite[] sprites = this.world.camera.rooms[room].sprites;

                 for(i = 0; i < sprites.length; ++i) {
                    sprites[i].state = this.world.tileData[room][i];
                 }
              }
           }

           dataStream.close();
           byteStream.close();
        }
    }
    
    /**
     * Save current game state to persistent storage.
     * 保存游戏数据
     */
    public final void saveGameData() throws Exception {
        // Builds the whole record in memory first, and writes it to storage only once it is
        // complete.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        // Layout: the previous world state, the walkable grid row by row, three flags, armed,
        // frame and timer, then one block per entity, then the extra fields of entity 0, the
        // level, the event frames, and finally the slot3 and slot9 indexes.
        dataoutputstream.writeByte(world.previousState);
        // Row by row, the same order loadGame reads the grid back in.
        for (int j = 0; j < world.walkable.length; j++) {
            for (int i = 0; i < world.walkable[j].length; i++) {
                dataoutputstream.writeBoolean(world.walkable[j][i]);
            }
        }
        //任务旗标
        dataoutputstream.writeBoolean(world.flags[0]);
        dataoutputstream.writeBoolean(world.flags[1]);
        dataoutputstream.writeBoolean(world.flags[2]);
        dataoutputstream.writeBoolean(world.armed);
        dataoutputstream.writeInt(world.frame);
        dataoutputstream.writeInt(world.timer);
        //精灵数据
        for (int k = 0; k < world.count; k++) {
            Fighter fighter = world.entities[k];
            dataoutputstream.writeInt(fighter.posX);
            dataoutputstream.writeInt(fighter.posY);
            dataoutputstream.writeInt(fighter.offsetY);
            dataoutputstream.writeInt(fighter.startX);
            dataoutputstream.writeInt(fighter.startY);
            dataoutputstream.writeInt(fighter.targetX);
            dataoutputstream.writeInt(fighter.targetY);
            dataoutputstream.writeInt(fighter.moveSpeed);
            dataoutputstream.writeInt(fighter.velocityY);
            dataoutputstream.writeByte(fighter.typeIndex);
            dataoutputstream.writeInt(fighter.kind);
            dataoutputstream.writeByte(fighter.team);
            dataoutputstream.writeByte(fighter.state);
            dataoutputstream.writeInt(fighter.maxHp);
            dataoutputstream.writeInt(fighter.hp);
            dataoutputstream.writeBoolean(fighter.facingLeft);
            dataoutputstream.writeBoolean(fighter.backward);
            dataoutputstream.writeBoolean(fighter.decisionMade);
            dataoutputstream.writeInt(fighter.frame);
            dataoutputstream.writeInt(fighter.stateTimer);
            dataoutputstream.writeInt(fighter.dyingFrame);
            dataoutputstream.writeInt(fighter.frameCounter);
            dataoutputstream.writeInt(fighter.decisionTimer);
            dataoutputstream.writeByte(fighter.previousState);
            dataoutputstream.writeBoolean(fighter.onCooldown);
            dataoutputstream.writeInt(fighter.cooldown);
            dataoutputstream.writeBoolean(fighter.dead);
        }

        GameScene gamescene = (GameScene) world.entities[0];
        dataoutputstream.writeInt(gamescene.hitDamage);
        dataoutputstream.writeInt(gamescene.targetType);
        dataoutputstream.writeInt(gamescene.frameCounter2);
        dataoutputstream.writeInt(gamescene.idleTimer);
        dataoutputstream.writeInt(gamescene.blinkTimer);
        dataoutputstream.writeInt(gamescene.lastKeyCode);
        dataoutputstream.writeByte(gamescene.previousState2);
        dataoutputstream.writeInt(gamescene.currentKeyCode);
        dataoutputstream.writeBoolean(gamescene.skipFrame);
        dataoutputstream.writeBoolean(gamescene.stepPending);
        dataoutputstream.writeBoolean(gamescene.blinkOn);
        dataoutputstream.writeBoolean(gamescene.inputLocked);
        // loadGame hands this byte to loadFloor, which both restores world.level and loads the
        // matching map set.
        dataoutputstream.writeByte(world.level);
        // Only frames are written, which is why loadGame rebuilds each event from its frame.
        Vector vector = world.events;
        dataoutputstream.writeInt(vector.size());
        for (int l = 0; l < vector.size(); l++) {
            dataoutputstream.writeInt(((Sprite) vector.elementAt(l)).frame);
        }

        Vector vector1 = world.events;
        if (world.slot3 != null) {
            int i1;
            // Finds the slot's item in the events by identity and writes its position.
            for (i1 = 0; i1 < vector1.size() && vector1.elementAt(i1) != world.slot3; i1++) {
            }
            dataoutputstream.writeInt(i1);
        } else {
            dataoutputstream.writeInt(-1);
        }
        if (world.slot9 != null) {
            int j1;
            for (j1 = 0; j1 < vector1.size() && vector1.elementAt(j1) != world.slot9; j1++) {
            }
            dataoutputstream.writeInt(j1);
        } else {
            dataoutputstream.writeInt(-1);
        }
        // The first save creates the store and adds the record. Later saves overwrite record 1,
        // which loadGame reads.
        if (!SaveStorage.exists("trap")) {
            SaveStorage.createStore("trap");
            SaveStorage.addRecord("trap", bytearrayoutputstream.toByteArray());
        } else {
            SaveStorage.writeRecord("trap", 1, bytearrayoutputstream.toByteArray());
        }
        dataoutputstream.close();
        bytearrayoutputstream.close();
        // Object states go to their own store after the main record is written.
        saveObjectState();
    }
    
    //保存对象状态
    public final void saveObjectState() throws Exception
    {
       // A new store gets a one-byte first record, so writeRecord on record 1 below has a record
       // to replace.
       if(!SaveStorage.exists("objstate")) {
          SaveStorage.createStore("objstate");
          SaveStorage.addRecord("objstate", new byte[]{(byte)0});
       }

       ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
       DataOutputStream dataStream = new DataOutputStream(byteStream);

       // Copies the current sprite states of loaded rooms 0 to 39 into tileData. Rows of rooms
       // that are not loaded keep their earlier values and are saved as they are.
       for(int room = 0; room < 40; ++room) {
          if(this.world.camera.rooms[room] != null) {
             Sprite[] sprites = this.world.camera.rooms[room].sprites;

             for(int i = 0; i < sprites.length; ++i) {
                this.world.tileData[room][i] = sprites[i].state;
             }
          }
       }

       // write sends each row's raw bytes in row order, the same order loadObjectState reads them
       // back.
       for(int row = 0; row < this.world.tileData.length; ++row) {
          dataStream.write(this.world.tileData[row]);
       }

       dataStream.flush();
       SaveStorage.writeRecord("objstate", 1, byteStream.toByteArray());
       dataStream.close();
       byteStream.close();
    }

    public final int getTeam()
    {
        // Team value returned for the player.
        return -2;
    }

    public final int getWidth()
    {
        // Matches the 24-pixel width of the body clip drawn in render.
        return 24;
    }

    public final int getHeight()
    {
        // Matches the top of the body clip, which render draws at posY - 42.
        return 42;
    }
    
    /**
     * Damage is ignored in state 3, and hp is clamped at zero. If the inherited takeDamage leaves
     * the player in state 7, the player flickers and stays on cooldown: idleTimer of 30 lasts 30
     * updates before update clears onCooldown. The device also vibrates.
     */
    protected final void takeDamage(int damage, boolean knockback)
    {
       if(this.state != 3) {
          super.takeDamage(damage, knockback);
          if(this.hp <= 0) {
             this.hp = 0;
          }

          if(this.state == 7) {
             this.game.skipFrame = true;
             this.onCooldown = true;
             this.idleTimer = 30;
             SoundManager.vibrate();
          }

       }
    }
}
