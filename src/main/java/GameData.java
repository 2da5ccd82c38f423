/**
 * The game's tables and texts.
 *
 * Help and character lists, the story dialogs, the stage names and which stages open at the
 * start, and the enemy stats by map.
 */
public interface GameData {
    /**
     * One line per list row; a description runs on over two entries. The characters list scrolls
     * no further than length - 5, which is 2 for these seven lines.
     */
    String[] characterText = {
            "Bruce Lee: an orphan knight of Tian",
            "Mountain, taught by a Taoist.",
            "The Princess: held by West Viper.",
            "Leader: keeper of the eastern pass.",
            "West Viper: master of the bandits.",
            "Dinosaur monster: the beast that",
            "sleeps below the old temple."};

    /**
     * Help text with one line per key or key group.
     */
    String[] nameText = {
            "2 or Up: move up",
            "8 or Down: move down",
            "4 or Left: move left",
            "6 or Right: move right",
            "5 or Fire: attack, select",
            "1, 3, 7, 9: cast the skills",
            "Left soft key: menu",
            "Right soft key: pause, back, skip"};

    // Indexed by dialogIndex; only the entries that checkStoryTriggers starts hold lines.
    String[][] dialogs = {{}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            {"Leader:The road east is closed. West Viper's men hold the pass.",
                    "Bruce Lee:Then I will open it. Stand aside.",
                    "Leader:Go, young knight. The pass is yours."},
            {}, {},
            {"The Princess:Help me! West Viper keeps me in the valley beyond.",
                    "Bruce Lee:Wait for me, Princess. I am coming."},
            {}, {}, {},
            {"West Viper:You will never reach the old temple, swordsman.",
                    "Bruce Lee:Your men have fallen. Now it is your turn.",
                    "Dinosaur monster:Who wakes me from my sleep?"}};

    // [map][enemy type 1 to 6]: the 1-based column of the type's stat table.
    int[][] enemyLevels = {{1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {4, 4, 4, 4, 4, 4},
            {5, 5, 5, 5, 5, 5}, {6, 6, 6, 6, 6, 6}, {7, 7, 7, 7, 7, 7}, {8, 8, 8, 8, 8, 8}};

    // Rows: hp x 10, attack power x 10, experience.
    int[][] enemyType1Stats = {{2000, 2200, 2400, 2600, 2800, 3000, 3200, 3400},
            {200, 220, 240, 260, 280, 300, 320, 340},
            {120, 135, 150, 165, 180, 195, 210, 225}};

    /**
     * Same layout as enemyType1Stats. The damage column divides by 10: on map 0 a type 2 hits for
     * 250 / 10 = 25.
     */
    int[][] enemyType2Stats = {{2500, 2750, 3000, 3250, 3500, 3750, 4000, 4250},
            {250, 270, 290, 310, 330, 350, 370, 390},
            {150, 165, 180, 195, 210, 225, 240, 255}};

    /**
     * Same layout as enemyType1Stats: 150 hp and a 15-point hit on map 0.
     */
    int[][] enemyType3Stats = {{1500, 1650, 1800, 1950, 2100, 2250, 2400, 2550},
            {150, 165, 180, 195, 210, 225, 240, 255},
            {130, 145, 160, 175, 190, 205, 220, 235}};

    /**
     * Same layout as enemyType1Stats. A type 5 on map 0 hits for 300 / 10 = 30, which is enough to
     * end a player left with 10 hp.
     */
    int[][] enemyType5Stats = {{3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100},
            {300, 320, 340, 360, 380, 400, 420, 440},
            {180, 195, 210, 225, 240, 255, 270, 285}};

    /**
     * Indexed by stage, like stageOpenAtStart. Stage n plays on mapId n.
     */
    String[] stageNames = {"Tian Mountain", "Bamboo Forest", "River Town", "Eastern Pass", "Misty Valley",
            "Old Temple", "Viper Cave", "Dragon Lair"};

    // Stages 3, 4 and 5 open after their story dialogs; stage 7 has no forward warp.
    boolean[] stageOpenAtStart = {true, true, true, false, false, false, true, false};
}
