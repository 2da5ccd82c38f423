/*
 * Tests the game's core rules by driving a shared `game` from GameTestBase through frames and key
 * presses and reading its public fields. Most tests start with newGame, set fields directly to
 * stage a situation, often clear spriteSlots so no sprite interferes, then step frames and assert.
 * The local helpers knockBack and assertHits each stage one situation and run it to an end state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: movement, warps, saving, levels, buffs, skills, dialogs and sprites.
 */
public class RulesTest extends GameTestBase {

    @Test
    public void tryMoveStopsAtWallsAndMapEdges() {
        newGame();
        // tryMove takes x, y, a direction and a step; direction 2 adds to x, giving 116 from 112.
        // The third value is 0 for this free step and 1 in every blocked or clamped case below.
        assertArrayEquals(new int[]{116, 160, 0}, game.tryMove(112, 160, 2, 4));
        // Feet entering a wall tile snap back to the grid on the side they came from.
        assertArrayEquals(new int[]{112, 160, 1}, game.tryMove(112, 160, 0, 4));
        // Already against a wall on the right at 272, so x stays put and the move counts as
        // blocked.
        assertArrayEquals(new int[]{272, 128, 1}, game.tryMove(272, 128, 2, 4));
        // The map's edges clamp.
        assertArrayEquals(new int[]{0, 200, 1}, game.tryMove(2, 200, 1, 4));
        // Direction 0 adds to y: 366 plus 4 would be 370, so y is held at 368.
        assertArrayEquals(new int[]{112, 368, 1}, game.tryMove(112, 366, 0, 4));
    }

    @Test
    public void fastKnockbackStopsOnTheLastFreeLine() {
        // 352 and 448 are the expected stopping lines; the key press after each checks that he can
        // walk on by 4 from there.
        newGame();
        enterStage(1);
        Arrays.fill(game.spriteSlots, null);
        // At the speed buff's 6 the knockback's last step is a whole tile.
        knockBack(96, 352, 0);
        assertEquals(352, game.playerY);
        press(UP);
        assertEquals(348, game.playerY);
        knockBack(448, 160, 2);
        assertEquals(448, game.playerX);
        press(LEFT);
        assertEquals(444, game.playerX);
        // A knockback into the back warp ends there; he walks on at 4 on the stage before.
        knockBack(0, 250, 0);
        // Leaving through the back warp changes stage, so the test waits for scene 34 again before
        // checking the first step.
        untilScene(34);
        press(LEFT);
        assertEquals(380, game.playerX);
    }

    /**
     * Stages a knockback by writing the fields directly, so the test picks where it starts, which
     * way it goes and at what speed. It returns only once the player is idle.
     */
    void knockBack(int x, int y, int direction) {
        game.playerX = x;
        game.playerY = y;
        game.moveSpeed = game.fastSpeed;
        game.actionState = 6;
        game.frameCounter = 0;
        game.hitKind = 42;
        game.knockbackDir = direction;
        untilIdle();
    }

    @Test
    public void warpsDoNotFireWhereThePlayerArrives() {
        newGame();
        frames(5);
        // Stage 0's back warp has no size.
        assertEquals(0, game.mapId);
        // Entering stage 1 puts him at its arrival point; scene 34 holding for five frames shows
        // no warp fired there.
        enterStage(1);
        frames(5);
        assertEquals(34, game.sceneState);
        // Restages an arrival on stage 1 from the back, with enteredForward false. mapId staying 1
        // afterwards shows the warp beside that arrival point did not fire either.
        game.currentStage = 1;
        game.enteredForward = false;
        game.sceneState = 7;
        untilScene(34);
        frames(5);
        assertEquals(34, game.sceneState);
        assertEquals(1, game.mapId);
    }

    @Test
    public void saveAndLoadRoundTrip() {
        newGame();
        game.level = 3;
        game.experience = 2500;
        game.currentStage = 4;
        game.scrollsFound = 2;
        game.skillReady[1] = true;
        game.stageUnlocked[4] = true;
        game.storyFlags[4][2] = true;
        game.bossAvailable[1] = false;
        // resetGame runs between save and load, so each value asserted below has to come from the
        // stored data.
        game.saveGame();
        game.resetGame();
        assertTrue(game.loadGame());
        assertEquals(3, game.level);
        assertEquals(2500, game.experience);
        assertEquals(4, game.currentStage);
        assertEquals(2, game.scrollsFound);
        // A ready skill comes back charging.
        assertTrue(game.skillCharging[1]);
        assertFalse(game.skillReady[1]);
        assertTrue(game.stageUnlocked[4]);
        assertTrue(game.storyFlags[4][2]);
        assertFalse(game.bossAvailable[1]);
        // Max hp and the next threshold are rebuilt from the level.
        assertEquals(550, game.maxHp);
        // Level 3 gives 550, so max hp grows by 25 a level from 500 at level 1.
        assertEquals(3300, game.nextLevelExp);
    }

    @Test
    public void deathSavesTheRunOverTheStoredProgress() throws Exception {
        newGame();
        Arrays.fill(game.spriteSlots, null);
        game.currentStage = 5;
        game.level = 2;
        game.experience = 800;
        // Hp of exactly 0 keeps scene 34; only the drop to -1 switches to scene 36.
        game.playerHp = 0;
        frame();
        assertEquals(34, game.sceneState);
        game.playerHp = -1;
        frame();
        assertEquals(36, game.sceneState);
        // The stored data holds this run's level 2 and experience 800. The value read at 66 is 0,
        // not the 5 set in currentStage.
        assertEquals(0, saved(66));
        assertEquals(2, saved(50));
        assertEquals(800, saved(54));
    }

    @Test
    public void levelsRiseOnePerFrame() {
        newGame();
        Arrays.fill(game.spriteSlots, null);
        // 5000 experience is enough for several levels, yet one frame gives only level 2 and five
        // more reach 5. At level 5 that is 500 + 4 × 25 = 600 hp and 100 + 4 × 5 = 120 attack.
        game.experience = 5000;
        frame();
        assertEquals(2, game.level);
        frames(5);
        assertEquals(5, game.level);
        assertEquals(600, game.maxHp);
        assertEquals(120, game.attackPower);
        assertEquals(6000, game.nextLevelExp);
        // The tables end at level 30.
        game.experience = 100000;
        // Forty frames would pass level 30 at one level a frame, so the 30 shows the cap.
        frames(40);
        assertEquals(30, game.level);
    }

    @Test
    public void buffsWearOff() {
        newGame();
        Sprite[] enemies = only(1, 2);
        // roll picks the buff a kill drops: 1 raised speed from 4 to 6 and 0 adds 50 to attack.
        roll = 1;
        kill(enemies[0]);
        frame();
        assertEquals(6, game.moveSpeed);
        frames(100);
        assertEquals(4, game.moveSpeed);
        assertEquals(0, game.buffType);
        roll = 0;
        kill(enemies[1]);
        frame();
        assertEquals(150, game.attackPower);
        // The bonus stays on top of a new level and of a loaded game, and only it wears off.
        game.experience = 1001;
        frame();
        assertEquals(105 + 50, game.attackPower);
        // The load puts the base back to level 1's 100 while the 50 stays.
        game.loadGame();
        assertEquals(100 + 50, game.attackPower);
        frames(1000);
        assertEquals(100, game.attackPower);
        assertEquals(0, game.buffType);
    }

    @Test
    public void aCastSkillRechargesIn800Ticks() {
        newGame();
        Arrays.fill(game.spriteSlots, null);
        game.skillReady[2] = true;
        press(55);
        assertEquals(7, game.actionState);
        // Frames are counted from the one on which charging starts.
        while (!game.skillCharging[2]) {
            frame();
        }
        int ticks = 1;
        // ticks begins at 1 and is raised after each frame, so 800 here means 799 frames after the
        // charging frame.
        for (; !game.skillReady[2]; ticks++) {
            frame();
        }
        assertEquals(800, ticks);
        assertFalse(game.skillCharging[2]);
    }

    @Test
    public void dialogPagesTurnOnlyOnceTyped() {
        newGame();
        enterStage(4);
        // Standing at this spot on stage 4 opens dialog 13 within one frame.
        game.playerX = 464;
        game.playerY = 368;
        frame();
        assertEquals(13, game.dialogIndex);
        // The first line does not fit one page of two rows.
        assertEquals(2, game.pageCount);
        // The press during typing moves pageIndex only to 1. The page turns to 2 only when FIRE
        // comes after typing has ended.
        press(FIRE);
        assertEquals(1, game.pageIndex);
        while (game.typing) {
            frame();
        }
        press(FIRE);
        assertEquals(2, game.pageIndex);
        assertEquals(0, game.dialogLine);
        while (game.typing) {
            frame();
        }
        // After the last page of the line has been typed, FIRE moves on to the next line.
        press(FIRE);
        assertEquals(1, game.dialogLine);
    }

    @Test
    public void eachAttackHitsASpriteOnce() throws Exception {
        newGame();
        Sprite enemy = alone(1);
        // hp is read after the whole strike, so a second hit from the same swing would leave it
        // below the asserted 100.
        strike(enemy);
        assertEquals(100, hp(enemy));
    }

    @Test
    public void skillsHitTheSpritesTheyReach() throws Exception {
        newGame();
        game.allSkillsCheat = true;
        // Arrows: one target along the facing line.
        assertHits(49, 40, 80, 100, 200);
        // Whirl: close around him.
        assertHits(51, 16, 120, 100, 200);
        // Quake: the burst ring around him.
        assertHits(55, 40, 200, 100, 200);
        // Lightning: everything on screen.
        assertHits(57, 40, 120, 100, 100);
    }

    /** Casts the skill at two sprites of 200 hp to the player's right, as far as given. */
    private void assertHits(int key, int first, int second, int firstHp, int secondHp) throws Exception {
        // Runs until idle first so the previous cast cannot carry over.
        untilIdle();
        Arrays.fill(game.spriteSlots, null);
        Sprite[] enemies = new Sprite[2];
        for (int i = 0; i < 2; i++) {
            // Both sprites sit on the player's row at the given offsets to his right, with 200 hp
            // each.
            enemies[i] = new Sprite(game, 1, game.playerX + (i == 0 ? first : second), game.playerY, 0, 200, 20,
                    120, i);
            game.spriteSlots[i] = enemies[i];
        }
        GameCanvas.animFrame = 7;
        press(key);
        // Thirty frames give the cast time to finish before hp is read.
        frames(30);
        assertEquals(firstHp, hp(enemies[0]));
        assertEquals(secondHp, hp(enemies[1]));
    }

    @Test
    public void spritesBlockThePlayer() {
        newGame();
        Sprite enemy = alone(1);
        int x = game.playerX;
        // 18 pixels to the right is just beyond the player's 16-pixel width, so the first step
        // right would touch the sprite.
        enemy.x = x + 18;
        enemy.y = game.playerY;
        frame();
        // The key is pressed and not released, so the ten frames try to walk right the whole time.
        game.keyPressed(RIGHT);
        frames(10);
        assertTrue(game.playerX <= x);
        assertFalse(enemy.overlaps(game.playerX, game.playerY, 16, 32));
    }

    @Test
    public void shootersFireAlongTheirLine() {
        newGame();
        Sprite shooter = alone(3);
        int hp = game.playerHp;
        // Each frame puts the shooter back 100 pixels above the player until its first shot
        // appears in effects[0].
        for (int i = 0; i < 100 && game.effects[0] == null; i++) {
            shooter.x = game.playerX;
            shooter.y = game.playerY - 100;
            frame();
        }
        assertEquals(0, game.effects[0][4]);
        assertEquals(0, game.effects[0][2]);
        for (int i = 0; i < 100 && game.playerHp == hp; i++) {
            frame();
        }
        // One shot costs 6 hp; each later check adds another 6.
        assertEquals(hp - 6, game.playerHp);
        // A piercing shot that he walks out of leaves the next shot its hit.
        Arrays.fill(game.spriteSlots, null);
        untilIdle();
        // Lays a shot 8 pixels left of the player, which costs 6 more.
        game.effects[1] = new int[]{game.playerX - 8, game.playerY, 0, 3, 2, 0};
        frame();
        assertEquals(hp - 12, game.playerHp);
        untilIdle();
        press(RIGHT);
        // After he steps right, a new shot at his position still hits, bringing the loss to 18.
        game.effects[2] = new int[]{game.playerX, game.playerY, 0, 4, 0, 0};
        frame();
        assertEquals(hp - 18, game.playerHp);
    }

    @Test
    public void theScrollComesOnceAndItemsStayCollected() {
        newGame();
        // Killing the first sprite of each type from 1 to 4 yields exactly one scroll.
        for (int type = 1; type <= 4; type++) {
            kill(firstSprite(type));
        }
        assertEquals(1, game.scrollsFound);
        Sprite item = firstSprite(8);
        // With roll 2 the pickup goes through, and the item leaves both the map and
        // pickupAvailable.
        roll = 2;
        item.x = game.playerX;
        item.y = game.playerY;
        frame();
        assertFalse(isOnMap(item));
        assertFalse(game.pickupAvailable[0]);
        enterStage(0);
        for (Sprite sprite : game.spriteSlots) {
            assertTrue(sprite == null || sprite.type != 8);
        }
    }

    @Test
    public void aDefeatedBossDoesNotComeBack() {
        newGame();
        // The invincibility cheat keeps the player alive through the fight, so only the boss can
        // be defeated.
        game.invincibleCheat = true;
        enterStage(1);
        kill(alone(7));
        enterStage(1);
        for (Sprite sprite : game.spriteSlots) {
            assertTrue(sprite == null || sprite.type != 7);
        }
    }

    @Test
    public void continueWithoutASavedGameStaysOnTheMenu() {
        // Scene 46 is the menu; with nothing saved, the second entry keeps the menu open and stays
        // selected.
        untilScene(46);
        press(RIGHT);
        press(FIRE);
        assertEquals(46, game.sceneState);
        assertEquals(1, game.menuSelect);
    }

    @Test
    public void aSecondNewGameTellsTheStoryAgain() {
        // Walks the first new game out to scene 47 and back to the menu. The second FIRE must then
        // reach scene 10 again within five frames.
        untilScene(46);
        press(FIRE);
        untilScene(58);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        untilScene(47);
        press(DOWN, 4);
        press(FIRE);
        assertEquals(46, game.sceneState);
        press(FIRE);
        frames(5);
        assertEquals(10, game.sceneState);
    }
}
