import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GameMidlet's canvas on a display-less MicroEmulator device set up as
 * org.microemu.app.Headless does, with an in-memory record store. Each frame does what the
 * canvas's run() loop does: handleInput, updateScene, then paint on an off-screen Graphics.
 */
public abstract class GameTestBase {
    /**
     * Game-action codes as the canvas gets them. Digit keys arrive as character codes, 49 for '1'
     * to 57 for '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Common emulator;
    GameMidlet midlet;
    GameCanvas game;
    Image screen;
    Graphics g;
    // What the game's random numbers give; -1 gives the highest, so that a defeat drops nothing.
    int roll = -1;

    @Before
    public void startDevice() throws Exception {
        // The emulator is static and set up once for all tests; only the record store is cleared
        // per test.
        if (emulator == null) {
            // Headless builds its emulator in its constructor and keeps it in a private field,
            // read here by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // "--rms memory" gives the in-memory store that the deleteStores call below relies on.
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        midlet = new GameMidlet();
        // Made current so Display and RecordStore calls resolve to this MIDlet.
        MIDletBridge.setCurrentMIDlet(midlet);
        newSession();
    }

    /** A new launch on the same record store. */
    void newSession() throws Exception {
        // A new canvas on the same record store, so saved games carry over.
        game = new GameCanvas(midlet);
        GameCanvas.random = new Random() {
            public int nextInt(int bound) {
                // roll must stay below every bound the game asks for.
                return roll < 0 ? bound - 1 : roll;
            }
        };
        // run() loads the splash before its loop.
        GameCanvas.splashImage = Image.createImage("/images/cp.png");
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    void frame() {
        // Same order as the canvas's run() loop.
        game.handleInput();
        game.updateScene();
        game.paint(g);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    void untilScene(int scene) {
        for (int i = 0; game.sceneState != scene; i++) {
            // Fails after 3000 frames rather than hanging.
            assertTrue("scene " + scene + " not reached, still " + game.sceneState, i < 3000);
            frame();
        }
    }

    void press(int key) {
        game.keyPressed(key);
        frame();
        // The key is held for exactly one frame.
        game.keyReleased(key);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** New game from the title menu, story and intro skipped: play on stage 0. */
    void newGame() {
        // FIRE starts a new game, the right soft key skips the story, the intro (58) is then
        // skipped, and one frame enters play.
        untilScene(46);
        press(FIRE);
        press(RIGHT_SOFT);
        untilScene(58);
        press(RIGHT_SOFT);
        frame();
    }

    /** Enters a stage the way a warp does, through the wipe. */
    void enterStage(int stage) {
        game.currentStage = stage;
        game.enteredForward = true;
        game.sceneState = 7;
        untilScene(34);
        frame();
    }

    Sprite firstSprite(int type) {
        for (int i = 0; i < game.spriteSlots.length; i++) {
            if (game.spriteSlots[i] != null && game.spriteSlots[i].type == type) {
                return game.spriteSlots[i];
            }
        }
        throw new AssertionError("no sprite of type " + type);
    }

    /** The first sprite of each type, with every other sprite taken off the map. */
    Sprite[] only(int... types) {
        Sprite[] kept = new Sprite[types.length];
        for (int i = 0; i < types.length; i++) {
            kept[i] = firstSprite(types[i]);
        }
        // The slots are cleared and the kept sprites packed at the front, so their slot indexes
        // change.
        Arrays.fill(game.spriteSlots, null);
        System.arraycopy(kept, 0, game.spriteSlots, 0, kept.length);
        return kept;
    }

    Sprite alone(int type) {
        return only(type)[0];
    }

    /** Puts the sprite right beside the player, who faces it. */
    void besidePlayer(Sprite sprite) {
        // Sixteen pixels right: boxes touch without overlapping, and the sprite lies inside the
        // right-facing reach of x + 24 to x + 40. animFrame 7 faces right.
        sprite.x = game.playerX + 16;
        sprite.y = game.playerY;
        GameCanvas.animFrame = 7;
    }

    /** Steps frames, at most 100, until the player's action has ended. */
    void untilIdle() {
        for (int i = 0; i < 100 && game.actionState != 0; i++) {
            frame();
        }
    }

    /** One plain attack on the sprite, put beside the player once he is idle. */
    void strike(Sprite sprite) {
        untilIdle();
        besidePlayer(sprite);
        press(FIRE);
        // Four frames let the attack land.
        frames(4);
    }

    /** Attacks the sprite until the canvas has taken it off the map. */
    void kill(Sprite sprite) {
        // Also stops when play ends, for example on a win or a game over.
        for (int i = 0; isOnMap(sprite) && game.sceneState == 34; i++) {
            assertTrue("sprite still on the map", i < 500);
            // Only living sprites are struck. A dying one just needs frames until the canvas
            // removes it.
            if (sprite.state == 0) {
                strike(sprite);
            } else {
                frame();
            }
        }
    }

    boolean isOnMap(Sprite sprite) {
        // Sprite does not override equals, so this tests identity.
        return Arrays.asList(game.spriteSlots).contains(sprite);
    }

    Player music(int which) throws Exception {
        return ((Player[]) read(game, "musicPlayers"))[which];
    }

    int hp(Sprite sprite) throws Exception {
        return ((Integer) read(sprite, "hp")).intValue();
    }

    static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** An int of the saved record: 50 level, 54 experience, 66 stage, 70 scrolls found. */
    int saved(int offset) throws Exception {
        byte[] record = RecordStore.openRecordStore("dbname", false).getRecord(1);
        // Reads 4 bytes at the offset of record 1 in "dbname".
        return game.readInt32(new ByteArrayInputStream(record, offset, 4));
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
