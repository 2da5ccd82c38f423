/*
 * Plays the game through key presses and checks the canvas's fields, its saved record and the
 * screen after each step. Two tests start the real MIDlet, whose own thread runs the frame loop,
 * and poll it with sleeps; the rest step a fresh canvas frame by frame through GameTestBase, with
 * random rolls fixed by roll. The in-memory record store outlives newSession, so a test can save,
 * start a new session and read the save back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of shared/JOBS.md, played through the keys.
 */
public class JobsTest extends GameTestBase {

    /** Starts GameMidlet as the emulator does and records the scenes its frame loop shows. */
    private GameCanvas launch(List<Integer> scenes) throws Exception {
        // GameMidlet.startApp makes the canvas, shows it and starts its thread, so from here the
        // scenes change on their own and are only sampled.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        GameCanvas canvas = null;
        // Polls the current display every 5 ms, at most 2000 times, keeping each scene the first
        // time it is seen; a scene that lasts less than one poll can be missed.
        for (int i = 0; i < 2000 && (canvas == null || canvas.sceneState != 46); i++) {
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            if (canvas == null) {
                Thread.sleep(5);
                continue;
            }
            if (!scenes.contains(canvas.sceneState)) {
                scenes.add(canvas.sceneState);
            }
            Thread.sleep(5);
        }
        // Adds the scene the canvas shows when polling ends.
        scenes.add(canvas.sceneState);
        return canvas;
    }

    /** Picks Exit on the launched game's title menu and waits until the MIDlet is destroyed. */
    private void exit(GameCanvas canvas) throws Exception {
        // LEFT from the first entry wraps to the last, Exit at 5; the canvas thread takes the key
        // in its own time, hence the wait before FIRE.
        canvas.keyPressed(LEFT);
        canvas.keyReleased(LEFT);
        for (int i = 0; i < 200 && canvas.menuSelect != 5; i++) {
            Thread.sleep(10);
        }
        canvas.keyPressed(FIRE);
        // Waits, up to 200 sleeps of 10 ms, until exitGame's notifyDestroyed has removed the
        // MIDlet's context.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void startShowsLogoSplashThenTitleMenu() throws Exception {
        List<Integer> scenes = new ArrayList<Integer>();
        exit(launch(scenes));
        // The logo, the splash and the title, in the order launch first saw them.
        assertEquals("[1, 11, 46]", scenes.toString());
        // A fresh canvas stepped by frame() shows the splash for the pixel checks.
        newSession();
        untilScene(11);
        frame();
        // cp.png is centred on white.
        assertEquals(0xffffff, pixel(2, 2));
        assertTrue(pixel(120, 160) != 0xffffff);
        // A pack stream may hand an image over in several reads.
        InputStream pack = new FilterInputStream(getClass().getResourceAsStream("/images/dialog.bin")) {
            // Hands over at most 16 bytes per read, so readImage must keep reading until the image
            // is whole.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        assertEquals(176, game.readImage(pack).getWidth());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        exit(launch(new ArrayList<Integer>()));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void titleMenuCyclesItsSixEntries() {
        untilScene(46);
        press(LEFT);
        assertEquals(5, game.menuSelect);
        // Five RIGHT presses go 5, 0, 1, 2, 3, 4.
        press(RIGHT, 5);
        assertEquals(4, game.menuSelect);
        // Key code 53 is the 5 key, which selects like FIRE; entry 4 opens the character list,
        // scene 54.
        press(53);
        assertEquals(54, game.sceneState);
    }

    @Test
    public void newGameResetsTellsTheStoryAndPlaysTheIntro() throws Exception {
        untilScene(46);
        // A level-5 save that starting a new game must overwrite: afterwards the record holds
        // level 1.
        game.level = 5;
        game.saveGame();
        press(FIRE);
        assertEquals(10, game.sceneState);
        assertEquals(1, saved(50));
        int y = game.storyScrollY;
        frames(5);
        assertEquals(y - 5, game.storyScrollY);
        press(RIGHT_SOFT);
        untilScene(58);
        // The intro, scene 58, plays music 0; play on map 0 then runs music 1.
        assertEquals(Player.STARTED, music(0).getState());
        untilScene(34);
        assertEquals(0, game.mapId);
        assertEquals(Player.STARTED, music(1).getState());
    }

    @Test
    public void continueGoesOnAtTheSavedStage() throws Exception {
        newGame();
        // The experience and the ready skill are saved with the stage when enterStage's warp
        // reaches stage 2.
        game.experience = 500;
        game.skillReady[0] = true;
        enterStage(2);
        newSession();
        untilScene(46);
        // RIGHT selects entry 1, Continue, which passes through scene 8 before the stage loads.
        press(RIGHT);
        press(FIRE);
        untilScene(8);
        assertEquals(2, game.currentStage);
        untilScene(34);
        assertEquals(2, game.mapId);
        assertEquals(500, game.experience);
        // The skill that was ready when saved comes back charging.
        assertTrue(game.skillCharging[0]);
        // On the stage's back warp.
        assertEquals(48, game.playerX);
        assertEquals(0, game.playerY);
    }

    @Test
    public void soundOffPlaysNoMusic() throws Exception {
        untilScene(46);
        // Entry 2 opens the sound setting, scene 53, where DOWN and the left soft key turn sound
        // off and return to the title.
        press(RIGHT, 2);
        press(FIRE);
        assertEquals(53, game.sceneState);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(46, game.sceneState);
        assertFalse(game.soundOn);
        newGame();
        assertEquals(34, game.sceneState);
        assertNull(music(1));
    }

    @Test
    public void helpShowsFourScrollingTexts() {
        untilScene(46);
        press(RIGHT, 3);
        press(FIRE);
        // From the help list, scene 48, entries 0 to 3 open scenes 49 to 52.
        int[] scenes = {49, 50, 51, 52};
        for (int entry = 0; entry < 4; entry++) {
            assertEquals(48, game.sceneState);
            press(FIRE);
            assertEquals(scenes[entry], game.sceneState);
            // Key code 56 is the 8 key, which scrolls like DOWN.
            press(56);
            assertEquals(1, game.scrollOffset);
            press(UP);
            assertEquals(0, game.scrollOffset);
            press(RIGHT_SOFT);
            press(DOWN);
        }
        press(RIGHT_SOFT);
        assertEquals(46, game.sceneState);
    }

    @Test
    public void charactersListScrolls() {
        untilScene(46);
        press(LEFT, 2);
        press(FIRE);
        assertEquals(54, game.sceneState);
        // The offset stops at the list length minus 5, which is 2 for the seven lines, so the last
        // presses change nothing.
        press(DOWN, 5);
        assertEquals(GameData.characterText.length - 5, game.scrollOffset);
        press(UP);
        assertEquals(GameData.characterText.length - 6, game.scrollOffset);
        press(RIGHT_SOFT);
        assertEquals(46, game.sceneState);
    }

    @Test
    public void walkingMovesThePlayerAndTheCamera() {
        newGame();
        // With no sprites on the map, none of them can clear the canMove flags.
        Arrays.fill(game.spriteSlots, null);
        int y = game.playerY;
        game.keyPressed(UP);
        frames(5);
        game.keyReleased(UP);
        // Four pixels a frame: five frames move 20.
        assertEquals(y - 20, game.playerY);
        game.keyPressed(RIGHT);
        frames(40);
        game.keyReleased(RIGHT);
        // Forty frames at 4 pixels take x from 0 to 160, split into the view's 48 and the screen's
        // 112.
        assertEquals(160, game.playerX);
        assertEquals(48, game.viewX);
        assertEquals(112, game.screenX);
        // The background ring moved on by three tiles.
        assertEquals(3, game.tileOffsetX);
    }

    @Test
    public void plainAttackDefeatsAnEnemyForExperienceAndALevel() {
        newGame();
        game.experience = 950;
        Sprite enemy = alone(1);
        besidePlayer(enemy);
        // Action 5 is the plain attack; facing right, its reach covers the sprite that
        // besidePlayer puts 16 pixels to the right.
        press(FIRE);
        assertEquals(5, game.actionState);
        kill(enemy);
        frame();
        // A type-1 enemy on map 0 uses column 1 of its table, worth 120 experience, and 1070 in
        // total brings level 2. With roll at -1 the defeat rolls 5, which drops nothing.
        assertEquals(950 + 120, game.experience);
        assertEquals(2, game.level);
        assertEquals(525, game.maxHp);
        assertEquals(105, game.attackPower);
    }

    @Test
    public void enemiesCloseInHitAndKnockThePlayerBack() {
        newGame();
        Sprite enemy = alone(2);
        // Sixty-four pixels straight above, inside the 120-pixel range where the enemy fights, so
        // it walks down onto the player.
        enemy.x = game.playerX;
        enemy.y = game.playerY - 64;
        int hp = game.playerHp;
        int y = game.playerY;
        for (int i = 0; i < 100 && game.actionState != 6; i++) {
            frame();
        }
        assertTrue(enemy.y > y - 64);
        assertEquals(42, game.hitKind);
        // The type-2 table's map-0 attack of 250 is ten times the 25 taken per hit; the enemy
        // above faces down, so the knockback pushes the player down.
        assertEquals(hp - 25, game.playerHp);
        frames(6);
        assertTrue(game.playerY > y);
        assertEquals(hp - 25 - 8, game.playerHp);
    }

    @Test
    public void defeatedEnemiesDropAnAttackBuffAndAHeal() {
        newGame();
        Sprite[] enemies = only(1, 2);
        // Roll 0 drops item 0, the attack buff; neither kill is map 0's third, so no scroll
        // replaces these drops.
        roll = 0;
        kill(enemies[0]);
        frame();
        assertEquals(2, game.buffType);
        assertEquals(150, game.attackPower);
        // Roll 2 drops the heal, run as action 4, which brings hp from 100 to 250 within 15
        // frames.
        roll = 2;
        kill(enemies[1]);
        assertEquals(4, game.actionState);
        game.playerHp = 100;
        frames(15);
        assertEquals(250, game.playerHp);
    }

    @Test
    public void aScrollTeachesASkillThatIsCastAndRecharges() {
        newGame();
        // The third kill on map 0 matches scrollKills[0], so it drops the skill scroll whatever
        // the roll.
        kill(firstSprite(1));
        kill(firstSprite(2));
        kill(firstSprite(3));
        assertEquals(1, game.scrollsFound);
        for (int i = 0; i < 40 && game.actionState != 0; i++) {
            frame();
        }
        assertTrue(game.skillReady[0]);
        Sprite enemy = alone(1);
        besidePlayer(enemy);
        // Forty more pixels put the enemy beyond the plain attack's reach but inside the arrows'
        // 112-pixel strip to the right.
        enemy.x += 40;
        // Key code 49, the 1 key, casts skill 0, the arrows, as action 1.
        press(49);
        assertEquals(1, game.actionState);
        frames(20);
        assertTrue(game.skillCharging[0]);
        // The arrows took half of its hp: one plain attack ends it.
        besidePlayer(enemy);
        press(FIRE);
        frame();
        assertEquals(14, enemy.state);
    }

    @Test
    public void warpsLeadThroughTheEightStagesAndSave() throws Exception {
        newGame();
        for (int stage = 1; stage < 8; stage++) {
            // Stands the player 16 pixels above each forward warp's corner and presses FIRE, which
            // also steps frames, until the warp leaves play.
            int[] warp = game.forwardWarpRects[stage - 1];
            game.playerX = warp[0];
            game.playerY = warp[1] - 16;
            for (int i = 0; game.sceneState == 34; i++) {
                assertTrue(i < 200);
                press(FIRE);
            }
            untilScene(34);
            assertEquals(stage, game.mapId);
            // Each warp saves the stage it reaches.
            assertEquals(stage, saved(66));
        }
        // On stage 7 a short walk up and back down crosses its back warp to stage 6.
        game.keyPressed(UP);
        frames(3);
        game.keyReleased(UP);
        game.keyPressed(DOWN);
        frames(3);
        game.keyReleased(DOWN);
        untilScene(34);
        assertEquals(6, game.mapId);
        // On stage 6's forward warp.
        assertEquals(256, game.playerX);
        assertEquals(448, game.playerY);
    }

    @Test
    public void storyDialogTypesOutAndTurnsPagesOnKeys() {
        newGame();
        enterStage(3);
        // This spot on stage 3 starts dialog 10, the Leader's, and halts play.
        game.playerX = 464;
        game.playerY = 96;
        frame();
        assertFalse(game.gameplayActive);
        assertEquals(10, game.dialogIndex);
        press(FIRE);
        assertEquals(0, game.dialogLine);
        int pages = 0;
        // Steps frames while a line types and turns the page with FIRE once it has, until play
        // resumes.
        for (int i = 0; !game.gameplayActive; i++) {
            assertTrue(i < 1000);
            if (game.typing) {
                frame();
            } else {
                press(FIRE);
                pages++;
            }
        }
        assertTrue(pages >= GameData.dialogs[10].length);
        frame();
        // Once dialog 10 ends, the stage wipe, scene 7, starts.
        assertEquals(7, game.sceneState);
    }

    @Test
    public void pauseStopsPlayAndMusic() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        assertEquals(55, game.sceneState);
        // Pausing drops music 1 back to PREFETCHED; resuming starts it again.
        assertEquals(Player.PREFETCHED, music(1).getState());
        press(RIGHT_SOFT);
        assertEquals(34, game.sceneState);
        assertEquals(Player.STARTED, music(1).getState());
        // Losing the screen pauses the game as the right soft key does.
        game.hideNotify();
        assertEquals(55, game.sceneState);
    }

    @Test
    public void inGameMenuResumesOrLoadsTheSavedGame() {
        newGame();
        game.keyPressed(RIGHT);
        frames(10);
        game.keyReleased(RIGHT);
        int x = game.playerX;
        press(LEFT_SOFT);
        // The left soft key opens the in-game menu, scene 47; its first entry resumes where the
        // player stood, and its second loads the save, which puts him back at x 0.
        untilScene(47);
        press(FIRE);
        untilScene(34);
        assertEquals(x, game.playerX);
        press(LEFT_SOFT);
        untilScene(47);
        press(DOWN);
        press(FIRE);
        untilScene(34);
        assertEquals(0, game.playerX);
    }

    @Test
    public void gameOverSavesTheRunAndOffersContinue() throws Exception {
        newGame();
        game.experience = 300;
        // A type-5 enemy beside a player with 10 hp ends the run through scene 36.
        besidePlayer(alone(5));
        game.playerHp = 10;
        untilScene(36);
        untilScene(46);
        // The title returns with Continue selected and the run's experience saved.
        assertEquals(1, game.menuSelect);
        assertEquals(300, saved(54));
    }

    @Test
    public void defeatingTheLastBossWinsTheGame() throws Exception {
        untilScene(46);
        // Keys 1, 3, 7 and 9 on the title menu turn on invincibility, which keeps the player alive
        // through the boss fight.
        press(49);
        press(51);
        press(55);
        press(57);
        newGame();
        enterStage(7);
        kill(alone(7));
        assertEquals(35, game.sceneState);
        untilScene(46);
        assertEquals(0, game.menuSelect);
        // Winning resets the save to level 1 on stage 0 and the menu to entry 0.
        assertEquals(1, saved(50));
        assertEquals(0, saved(66));
    }

    @Test
    public void cheatKeysOnTheTitleMenu() throws Exception {
        untilScene(46);
        // Keys 2, 4, 6 and 8 turn on the all-skills cheat, which lets key 9 cast action 9, hitting
        // each sprite on screen.
        press(50);
        press(52);
        press(54);
        press(56);
        newGame();
        assertTrue(game.allSkillsCheat);
        press(57);
        assertEquals(9, game.actionState);

        newSession();
        untilScene(46);
        press(49);
        press(51);
        press(55);
        press(57);
        newGame();
        assertTrue(game.invincibleCheat);
        Sprite enemy = alone(5);
        // With invincibility, zero hp and an enemy kept beside him for 100 frames, play goes on.
        game.playerHp = 0;
        for (int i = 0; i < 100; i++) {
            besidePlayer(enemy);
            frame();
        }
        assertEquals(34, game.sceneState);
    }

    @Test
    public void musicLoopsInPlayAndStopsOnMenuWarpAndDeath() throws Exception {
        untilScene(46);
        press(FIRE);
        press(RIGHT_SOFT);
        untilScene(58);
        assertEquals(Player.STARTED, music(0).getState());
        // Read from the emulator's player: the intro plays once, and play music loops without end
        // at -1.
        assertEquals(1, read(music(0), "iLoopCount"));
        untilScene(34);
        assertNull(music(0));
        assertEquals(Player.STARTED, music(1).getState());
        assertEquals(-1, read(music(1), "iLoopCount"));
        press(LEFT_SOFT);
        assertEquals(Player.PREFETCHED, music(1).getState());
        untilScene(47);
        press(FIRE);
        untilScene(34);
        assertEquals(Player.STARTED, music(1).getState());
        frame();
        // This spot on stage 0 is a warp: music stops during it and starts again on arrival.
        game.playerX = 384;
        game.playerY = 320;
        frame();
        assertEquals(Player.PREFETCHED, music(1).getState());
        untilScene(34);
        assertEquals(Player.STARTED, music(1).getState());
        // Hp below zero stops the music as the run ends.
        game.playerHp = -1;
        frame();
        assertEquals(Player.PREFETCHED, music(1).getState());
    }
}
