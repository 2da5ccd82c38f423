import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy, boss or item on the map.
 *
 * Enemies (types 1 to 6) and bosses (7) close in on a near player, block and hit him and
 * shoot into the canvas's effects; they take damage from his attacks and skills. Items (8) lie
 * still until he touches them. A defeated sprite sets state 15 and a dropType for the canvas.
 */
public class Sprite {
    // Steps in x and y for the directions 0 down, 1 left, 2 right, 3 up.
    private static final int[] stepX = {0, -1, 1, 0};
    private static final int[] stepY = {1, 0, 0, -1};
    // Reach of the plain attack and of the arrows from the player, by facing: x, y, width, height.
    private static final int[][] reachRects = {{0, 24, 16, 32}, {-24, 0, 16, 32}, {24, 0, 16, 32},
            {0, -24, 16, 32}};
    /**
     * Offsets are from the player's top-left corner. Facing right, arrows cover x + 16 to x + 128,
     * while the plain reach covers only x + 24 to x + 40.
     */
    private static final int[][] arrowRects = {{0, 32, 16, 112}, {-112, 0, 112, 32}, {16, 0, 112, 32},
            {0, -112, 16, 112}};
    // Effect kind shot by types 1 to 7; -1 fights only hand to hand.
    private static final int[] shotKinds = {-1, -1, 0, 1, -1, 2, 3};
    // The kill on each map that brings a skill scroll.
    private static final int[] scrollKills = {3, 4, 4, 5, 5, 6, 6, 6};

    int x;
    int y;
    int type;
    // 0 alive, 14 dying, 15 defeated.
    int state;
    int dropType;
    int expValue;
    /**
     * Set to 4 from outside; the next fight call steps aside once and clears it.
     */
    int moveState;
    private GameCanvas canvas;
    private int hp;
    private int power;
    /**
     * Compared with canvas.lockedTarget, so that one arrow volley stays on one sprite.
     */
    private int slot;
    private int direction;
    /**
     * Counts updates. It paces hits every 25, shots every 60, the 8-update dying delay and the
     * blink.
     */
    private int ticks;
    private int hitState;

    public Sprite(GameCanvas canvas, int type, int x, int y, int param, int hp, int power, int exp, int slot) {
        this.canvas = canvas;
        this.type = type;
        this.x = x;
        this.y = y;
        this.hp = hp;
        this.power = power;
        this.expValue = exp;
        this.slot = slot;
    }

    public void update(int playerX, int playerY) {
        ticks++;
        // Items neither fight nor block. Touching one clears the map's pickupAvailable flag and
        // rolls among 3 drops.
        if (type > 7) {
            if (overlaps(playerX, playerY, 16, 32)) {
                canvas.pickupAvailable[canvas.mapId] = false;
                defeat(3);
            }
            return;
        }
        if (state == 14) {
            // Lies dying until the player is idle again, so that he can take what it drops.
            if (ticks > 8 && canvas.actionState == 0) {
                if (type == 7) {
                    canvas.bossAvailable[canvas.mapId] = false;
                }
                // Six choices give drops 0, 1, 2, 4, 5 and 6, since 3 is kept for the scroll. Half
                // the rolls therefore drop nothing.
                defeat(6);
            }
            return;
        }
        // Hits land before the hp check, so a killing blow starts the dying state in the same
        // update.
        takeHits(playerX, playerY);
        if (hp <= 0) {
            state = 14;
            // Reset so the dying state lasts more than 8 updates counted from now.
            ticks = 0;
            return;
        }
        // Only sprites within 120 pixels on both axes act. Farther ones stand still but still
        // block.
        if (Math.abs(playerX - x) < 120 && Math.abs(playerY - y) < 120) {
            fight(playerX, playerY);
        }
        // Keeps the player from walking into this sprite where it now stands.
        int speed = canvas.moveSpeed;
        // Skipped while already overlapping, so a player caught inside can walk out. The flags are
        // only ever cleared here; each sprite can take a direction away but never give one back.
        if (!overlaps(playerX, playerY, 16, 32)) {
            GameCanvas.canMoveLeft &= !overlaps(playerX - speed, playerY, 16, 32);
            GameCanvas.canMoveRight &= !overlaps(playerX + speed, playerY, 16, 32);
            GameCanvas.canMoveUp &= !overlaps(playerX, playerY - speed, 16, 32);
            GameCanvas.canMoveDown &= !overlaps(playerX, playerY + speed, 16, 32);
        }
    }

    // Closes in on the near player, hits him when beside him, and shoots from a distance.
    private void fight(int playerX, int playerY) {
        int dx = playerX - x;
        int dy = playerY - y;
        if (moveState == 4) {
            // Steps aside from the sprite it overlaps.
            moveState = 0;
            // Facing up or down it steps right, otherwise it steps down.
            move(direction == 0 || direction == 3 ? 2 : 0, playerX, playerY);
        }
        // The longer axis wins, and ties go to up or down.
        direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 1 : 2) : (dy < 0 ? 3 : 0);
        // The player's box grown by 4 pixels on each side: the sprite hits from beside him without
        // overlapping.
        if (overlaps(playerX - 4, playerY - 4, 24, 40)) {
            if (ticks % 25 == 0) {
                canvas.playerHp -= power;
                // Knockback starts only from idle or the plain attack. During other actions the hp
                // is still lost.
                if (canvas.actionState == 0 || canvas.actionState == 5) {
                    canvas.actionState = 6;
                    canvas.frameCounter = 0;
                    canvas.knockbackDir = direction;
                    canvas.hitKind = 42;
                }
            }
            return;
        }
        // If blocked on the main axis, it tries the other axis toward the player.
        if (!move(direction, playerX, playerY)) {
            move(direction == 0 || direction == 3 ? (dx < 0 ? 1 : 2) : (dy < 0 ? 3 : 0), playerX, playerY);
        }
        // Shooters fire along a line with the player; the boss's blast is 144 pixels wide and
        // sweeps up or down.
        int kind = shotKinds[type - 1];
        // Others fire only when within 16 pixels of lining up with the player; the boss (kind 3)
        // fires every 60 updates regardless.
        if (kind >= 0 && ticks % 60 == 0 && (Math.abs(dx) < 16 || Math.abs(dy) < 16 || kind == 3)) {
            // Takes the first free effect slot. With none free, no shot is fired.
            for (int i = 0; i < canvas.effects.length; i++) {
                if (canvas.effects[i] == null) {
                    // The blast starts at x - 64: its 144 pixels, from x - 64 to x + 80, are
                    // centred on the 16-pixel sprite.
                    canvas.effects[i] = kind == 3 ? new int[]{x - 64, y, dy < 0 ? 3 : 0, 3, kind, 0}
                            : new int[]{x, y, direction, 4, kind, 0};
                    break;
                }
            }
        }
    }

    // Each attack or skill hits once: hitState keeps the action that hit until it ends.
    private void takeHits(int playerX, int playerY) {
        int action = canvas.actionState;
        // Frames 1 to 3 face down, 4 to 6 left, 7 to 9 right and 10 to 12 up. For example, (7 - 1)
        // / 3 = 2 is right.
        int facing = (GameCanvas.animFrame - 1) / 3;
        if (action != 1) {
            // Every sprite clears the lock outside the arrow action, so the next volley can pick a
            // new target.
            canvas.lockedTarget = -1;
        }
        if (action != hitState) {
            hitState = 0;
        }
        if (hitState != 0) {
            return;
        }
        boolean hit = false;
        if (action == 5) {
            hit = inRect(reachRects[facing], playerX, playerY);
        } else if (action == 1) {
            // Arrows hit one target along the facing line.
            hit = (canvas.lockedTarget == -1 || canvas.lockedTarget == slot)
                    && inRect(arrowRects[facing], playerX, playerY);
            if (hit) {
                canvas.lockedTarget = slot;
            }
        } else if (action == 3) {
            hit = overlaps(playerX - 16, playerY - 16, 54, 55);
        } else if (action == 7 && canvas.attackBoxes != null && canvas.frameCounter >= 16) {
            for (int i = 0; i < canvas.attackBoxes.length; i++) {
                hit |= overlaps(canvas.attackBoxes[i][0] + canvas.viewX, canvas.attackBoxes[i][1] + canvas.viewY,
                        52, 43);
            }
        } else if (action == 9) {
            hit = canvas.onScreen(x, y);
        }
        if (hit) {
            // Every action deals the same canvas.attackPower.
            hp -= canvas.attackPower;
            hitState = action;
        }
    }

    private boolean inRect(int[] rect, int playerX, int playerY) {
        return overlaps(playerX + rect[0], playerY + rect[1], rect[2], rect[3]);
    }

    private boolean move(int dir, int playerX, int playerY) {
        int step = canvas.slowSpeed;
        if (!canvas.canMove(x, y, dir, step)) {
            return false;
        }
        x += stepX[dir] * step;
        y += stepY[dir] * step;
        // The step is undone if it would cover the player, so a sprite never walks into him.
        if (overlaps(playerX, playerY, 16, 32)) {
            x -= stepX[dir] * step;
            y -= stepY[dir] * step;
            return false;
        }
        return true;
    }

    // Drops 0 to 2 are the buffs and the heal, 3 the map's skill scroll, 4 and up nothing.
    private void defeat(int choices) {
        int roll = GameCanvas.random.nextInt(choices);
        state = 15;
        dropType = roll < 3 ? roll : roll + 1;
        // killCount + 1 is this kill's number on the map. On map 0 the third kill brings the
        // scroll, and at most 4 scrolls ever drop.
        if (canvas.killCount + 1 == scrollKills[canvas.mapId] && canvas.scrollsFound < 4) {
            dropType = 3;
        }
    }

    public boolean overlaps(int x, int y, int w, int h) {
        // Half-open bounds on a 16x32 box: touching edges do not count as overlap.
        return this.x < x + w && x < this.x + 16 && this.y < y + h && y < this.y + 32;
    }

    public void draw(Graphics g) {
        if (type > 7) {
            canvas.drawSprite(g, GameCanvas.skillIcons, x - canvas.viewX, y - canvas.viewY, 0, 0, 16, 16, 20);
            return;
        }
        if (state == 14) {
            // Blinks while dying.
            if (ticks % 4 < 2) {
                canvas.drawImageSlice(g, GameCanvas.hurtSheet, x, y, direction);
            }
        } else {
            // Walk sheets are indexed by type - 1, for types 1 to 7.
            canvas.drawImageSlice(g, new Image[]{GameCanvas.walkFrames0, GameCanvas.walkFrames1,
                    GameCanvas.walkFrames2, GameCanvas.walkFrames3, GameCanvas.walkFrames4, GameCanvas.walkFrames5,
                    GameCanvas.walkFrames6}[type - 1], x, y, direction);
        }
        // drawImageSlice leaves its clip set.
        g.setClip(0, 0, 240, 320);
    }
}
