/*
 * Plays the game as a user would: the jobs call GameCanvas.frame() by hand, feed key presses
 * through keyPressed and keyReleased, and then check the game's static state, such as screen
 * state, play state, cash, script steps and unit positions. The helpers build on each other: begin
 * returns to the level select with saved defaults, startStage chooses a stage and waits through
 * loading and the opening wipe, skip and page move scripts on, and park and place pin monsters in
 * place. The jobs share the game's statics, so most of them open and close with begin. setup must
 * run first, because it captures the canvas, its load counter and the key codes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The jobs of JOBS.md, each driven through GameCanvas.frame() with key presses as a player makes
 * them. Loaded by the MIDlet's class loader (GameTest), so it sees the game's own classes.
 */
final class Jobs {
    /**
     * The running canvas, captured in setup; every helper drives its frames through it.
     */
    static GameCanvas c;
    /**
     * Taken once in setup, before any job loads a stage, so start() can check the start-up
     * progress.
     */
    static int startCounter;
    /**
     * The key codes this canvas maps to each game action, filled in setup.
     */
    static int UP, DOWN, LEFT, RIGHT, FIRE;
    static final int LSOFT = -6, RSOFT = -7, POUND = Canvas.KEY_POUND;

    /**
     * An AssertionError, which GameTest rethrows as the test's failure, message included.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    static void setup() throws Exception {
        c = GameCanvas.canvasRef;
        startCounter = GameCanvas.loadCounter;
        c.hideNotify(); // stops the canvas's own frame thread: the tests run the frames
        // A pause after the canvas's own thread is stopped, before the jobs drive frames
        // themselves.
        Thread.sleep(300);
        // Asking the canvas for its codes means each press is one the canvas reads as that game
        // action.
        UP = c.getKeyCode(Canvas.UP);
        DOWN = c.getKeyCode(Canvas.DOWN);
        LEFT = c.getKeyCode(Canvas.LEFT);
        RIGHT = c.getKeyCode(Canvas.RIGHT);
        FIRE = c.getKeyCode(Canvas.FIRE);
    }

    // ------------------------------------------------------------------ helpers

    static void frames(int n) {
        // Runs n frames with whatever keys are currently down.
        for (int i = 0; i < n; i++) {
            c.frame();
        }
    }

    /** Presses and releases a key, then runs the frame that sees the press. */
    static void tap(int key) {
        // Both calls come before the frame, so no key is held during it: in drive a tap only turns
        // the tank, while hold moves it.
        c.keyPressed(key);
        c.keyReleased(key);
        c.frame();
    }

    /**
     * The key stays down for all n frames; the release is not followed by a frame.
     */
    static void hold(int key, int n) {
        c.keyPressed(key);
        frames(n);
        c.keyReleased(key);
    }

    /**
     * An interrupt only ends the pause early; the loading loops that call this check their own
     * limits.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Back to the level select, with cash, upgrades, stars and flags at their defaults (saved). */
    static void begin() {
        if (GameCanvas.screenState != 1) {
            // Lets a stage that is still loading (state 2) finish first, for at most 2000 frames
            // with 2 ms pauses.
            for (int i = 0; i < 2000 && GameCanvas.screenState == 2; i++) {
                c.frame();
                sleep(2);
            }
            // Needs the frame after it before the screen state reads 1.
            GameCanvas.gotoLevelSelect();
            c.frame();
        }
        check(GameCanvas.screenState == 1, "back at the level select");
        // Cash, flags, the seven upgrade rows and every stage's stars are reset, then saved, so
        // later load checks compare against these defaults.
        Game.cash = Game.prevCash = 0;
        Game.fastForward = Game.secretUnlocked = false;
        for (int i = 0; i < 7; i++) {
            Player2.upgradeLevels[i] = 0;
        }
        for (int i = 0; i < GameCanvas.levelStars.length; i++) {
            GameCanvas.levelStars[i] = 0;
        }
        GameCanvas.saveGame();
        GameCanvas.saveAttributes();
    }

    /** From the level select: moves the choice down to stage i, fires, waits for play after the wipe. */
    static void startStage(int i) {
        int n = GameCanvas.levelCount;
        // Counts the downs needed, wrapping round. For example, with 3 stages, the choice on stage
        // 2 and a target of 1, (1 - 2 + 3) % 3 = 2 downs go 2 to 0 to 1.
        for (int k = (i - Game.stage + n) % n; k > 0; k--) {
            tap(DOWN); // the choice stays where the last stage started
        }
        tap(FIRE);
        // Fire moves to the loading state (2) with the chosen stage.
        check(GameCanvas.screenState == 2 && Game.stage == i, "stage " + i + " loading");
        play();
    }

    static void play() {
        // Loading: frames with short pauses, for at most 2000 rounds, until play begins (screen
        // state 3).
        for (int k = 0; k < 2000 && GameCanvas.screenState != 3; k++) {
            c.frame();
            sleep(2);
        }
        check(GameCanvas.screenState == 3, "the stage loaded");
        // Then up to 60 frames of the opening wipe (Game.state 0) until play (state 1).
        for (int k = 0; k < 60 && Game.state != 1; k++) {
            c.frame();
        }
        check(Game.state == 1, "play after the opening wipe");
    }

    /** # skips the running script up to its 102 marker; the rows after it run. */
    static void skip() {
        // One # press, then 8 frames for the rows after the marker.
        tap(POUND);
        frames(8);
    }

    /** Fire pages the open dialog on until the script goes past its row; returns the presses. */
    static int page(FrameData s) {
        // The row at the call; each press is followed by up to 12 frames that wait for the step to
        // change, with at most 40 presses. The count includes the press that moved it on.
        int row = s.step, n = 0;
        for (; n < 40 && s.step == row; n++) {
            tap(FIRE);
            for (int k = 0; k < 12 && s.step == row; k++) {
                c.frame();
            }
        }
        return n;
    }

    static FrameData script(int event) {
        for (int i = 0; i < ResourceLoader.scripts.length; i++) {
            // Scripts are found by the event id in their first row, not by their index.
            if (ResourceLoader.scripts[i].rows[0][1] == event) {
                return ResourceLoader.scripts[i];
            }
        }
        throw new AssertionError("no script " + event);
    }

    /** From the level select into stage 1 with its first script skipped and its monsters parked. */
    static void quietStage1() {
        begin();
        startStage(1);
        skip();
        park();
    }

    /** Stops every monster and parks it on map row 1, out of view. */
    static void park() {
        // Monster i goes to x = 36 + 40 * i, y = 36: unit 0 at 36 and unit 4 at 196, all in the
        // band 24..48 of row 1.
        for (int i = 0; i < Game.units.length; i++) {
            place(Game.units[i], 36 + 40 * i, 36, 0);
        }
    }

    static void place(Monster m, int x, int y, int facing) {
        // A zero speed keeps it where it is put; state and bounds are refreshed after the direct
        // writes so that collisions use the new position.
        m.moveSpeed = 0;
        m.posX = x;
        m.posY = y;
        m.facing = (byte) facing;
        m.updateState();
        m.updateBounds((byte) 2);
    }

    static void killAll() {
        for (int i = 0; i < Game.units.length; i++) {
            // 1000 damage is used to kill each unit outright, whatever its health.
            Game.units[i].takeDamage(1000);
        }
    }

    /** Runs frames, skipping each script, until the mission-complete state. */
    static void untilComplete() {
        for (int k = 0; k < 600 && Game.state != 3; k++) {
            // Every tenth frame (k = 9, 19, …) is a # press instead, skipping scripts that open
            // when monsters die; at most 600 rounds.
            if (k % 10 == 9) {
                tap(POUND);
            } else {
                c.frame();
            }
        }
        check(Game.state == 3, "mission complete");
    }

    /** Runs the closing wipe and the fade until the result panel starts sliding in. */
    static void untilPanel() {
        // dialogY stays at -100 until the result panel starts to slide in.
        for (int k = 0; k < 200 && GameCanvas.dialogY == -100; k++) {
            c.frame();
        }
        check(GameCanvas.dialogY > -100, "the result panel shows");
    }

    static boolean allRetired() {
        for (int i = 0; i < Game.units.length; i++) {
            if (!Game.units[i].retired) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ the 14 jobs

    static void start() {
        // The start-up counter ends at 7.
        check(startCounter == 7, "start-up progress filled its 7 steps: " + startCounter);
        check(GameCanvas.screenState == 1, "the level select shows after start-up");
        check(GameCanvas.levelCount == 3 && GameCanvas.levelStars.length == 3, "3 stages listed");
        check(ResourceLoader.stageData[2][7] == 90 && ResourceLoader.stageData[1][9] == 10, "stage table read");
        check(ResourceLoader.scripts.length == 8 && script(21).endIndex == 7, "8 scripts read");
        int[] counts = {3, 3, 3, 2, 3, 1, 1};
        for (int i = 0; i < 7; i++) {
            check(Player2.maxLevels[i] == counts[i], "upgrade row " + i + " levels");
        }
        check(Player2.prices[4][2] == 8000, "upgrade prices read");
        // The finally block reloads the real table, so later jobs get it back even if the check
        // fails.
        try {
            Player2.loadUpgradeData("/levelMarker.dat"); // row 1 holds three triples, then -1
            check(Player2.maxLevels[1] == 2 && Player2.prices[1][1] == 6000, "a marked row of triples: " + Player2.maxLevels[1]);
        } finally {
            Player2.loadUpgradeData("/dat/level.dat");
        }
        check(Sprite.shotData.length == 16 && Camera.hitRanges[4][1] == 9, "shot table read");
        check(Monster2.statTable.length == 2 && Monster2.kindStatTable[1][7] == 81, "object tables read");
        check(ResourceLoader.textTable.length == 23 && ResourceLoader.nameTable.length == 25
                && ResourceLoader.pageWords.length == 9 && ResourceLoader.keyNames.length == 4, "texts read");
        check(c.digitsImage != null && c.digitsImage.getWidth() == 80, "start-up images loaded");
    }

    static void levelSelect() {
        begin();
        int s = Game.stage;
        // Not a menu key, so it changes nothing.
        tap(Canvas.KEY_NUM7); // not a menu key
        // Up wraps from s to the stage before it, and the two downs end one past s, so fire starts
        // (s + 1) % 3.
        tap(UP); // wraps round
        tap(DOWN);
        tap(DOWN);
        check(GameCanvas.screenState == 1, "moving the choice stays on the level select");
        tap(FIRE);
        check(GameCanvas.screenState == 2 && Game.stage == (s + 1) % 3, "fire starts the chosen stage");
        int max = 0;
        // Tracks the highest load counter seen while the stage loads.
        for (int k = 0; k < 2000 && GameCanvas.screenState == 2; k++) {
            c.frame();
            max = Math.max(max, GameCanvas.loadCounter);
            sleep(2);
        }
        check(GameCanvas.screenState == 3 && max > 30, "the stage loaded, progress " + max);
        c.frame();
        int wipe = 1;
        // Counts the frames spent in the opening wipe (Game.state 0); more than 20 are expected.
        for (; wipe < 60 && Game.state == 0; wipe++) {
            c.frame();
        }
        check(Game.state == 1 && wipe > 20, "the opening wipe ran " + wipe + " frames, then play");
        // The map's cells are 24 pixels, so the start column times 24 gives posX.
        check(Game.player.posX == Camera.getPlayerStart()[0] * 24 && Camera.mapRows == 30, "the player on the map's start cell");
        GameCanvas.gotoLevelSelect();
        c.frame();
        s = Game.stage;
        // 8 moves the choice down a stage and 5 starts it, as (s + 1) % 3 shows.
        tap(Canvas.KEY_NUM8);
        tap(Canvas.KEY_NUM5);
        check(Game.stage == (s + 1) % 3, "8 and 5 choose and start too");
        play();
        begin();
    }

    static void drive() {
        quietStage1();
        Player2 p = Game.player;
        int x = p.posX;
        tap(RIGHT);
        // Facing 3 is the direction the first RIGHT press sets.
        check(p.posX == x && p.facing == 3, "the first press turns the tank");
        hold(RIGHT, 1);
        // One held frame moves it 4 pixels.
        check(p.posX == x + 4, "then it moves at its speed: " + p.posX);
        hold(RIGHT, 80);
        c.frame();
        // The tank's edges are taken as 11 pixels either side of posX. The right edge must end
        // before 456 = 19 * 24, the left line of the last column of the 480-pixel-wide map.
        check(p.posX + 11 < 456 && p.posX + 11 > 440, "the east wall stops it: " + p.posX);
        // 240 = 480 - 240, the widest scroll of a 240-pixel-wide view.
        check(Camera.cameraX == 240, "the view follows to the map edge: " + Camera.cameraX);
        // 348, the middle of column 14.
        p.posX = 14 * 24 + 12; // below the barrel of row 20
        tap(UP);
        hold(UP, 40);
        c.frame();
        // 504 = 21 * 24, the lower line of row 20, where the barrel is; the top edge must stop
        // there or within 6 pixels below it.
        check(p.posY - 11 >= 504 && p.posY - 11 < 510, "the barrel stops it: " + p.posY);
        // The view keeps the tank 120 pixels from its left and 147 from its top.
        check(Camera.cameraY == p.posY - 147 && Camera.cameraX == p.posX - 120, "the view follows: " + Camera.cameraY);
        // Top edge at 484 = 20 * 24 + 4, inside the barrel's cell.
        p.posY = 484 + 11; // the top edge 4 pixels into the barrel's cell
        hold(UP, 1);
        check(p.posY - 11 == 504, "up onto the barrel's top line: pushed out below it: " + p.posY);
        Monster m = Game.units[4];
        place(m, 386, 515, 0);
        p.posX = 362; // only the top-left corner meets the barrel: it slides right, into the monster
        p.posY = 517;
        hold(UP, 1);
        check(p.posX < m.posX, "the monster on the right stops the slide: " + p.posX);
        // Left edge at 111 - 11 = 100 = 4 * 24 + 4, inside column 4 (96..120), so the push-out
        // ends at 120.
        p.posX = 111; // the left edge 4 pixels into the wall of row 27
        p.posY = 660;
        tap(LEFT);
        hold(LEFT, 1);
        check(p.posX - 11 == 120, "left onto the wall's left line: pushed out to its right: " + p.posX);
        begin();
    }

    static void fire() {
        quietStage1();
        Player2 p = Game.player;
        Vector shells = Player2.shells;
        tap(UP);
        tap(FIRE);
        check(shells.size() == 1, "fire shoots one shell from the one shot point");
        Enemy e = (Enemy) shells.elementAt(0);
        // The shell starts on the tank's axis and above its top.
        check(e.center[0] == p.posX && e.center[1] < p.posY - 12, "from the barrel tip: " + e.center[1]);
        tap(FIRE);
        // The tap's single frame falls within the reload time.
        check(shells.size() == 1, "a second fire before the reload time adds none");
        int low = 9999;
        boolean effect = false;
        for (int k = 0; k < 40 && shells.size() > 0; k++) {
            // Holds the shell's last y before the frame that removes it.
            low = e.center[1];
            c.frame();
            effect |= Player2.pendingEffects.size() > 0;
        }
        // The wall of row 18 ends at 456 = 19 * 24; the shell's last y must lie just below it, at
        // 456..470.
        check(shells.isEmpty() && low > 456 && low < 470 && effect, "the wall of row 18 stops it with an effect: " + low);
        Player2.upgradeLevels[3] = 2;
        // The jobs wait in real time before each new shot.
        sleep(650);
        tap(FIRE);
        check(shells.size() == 3, "multi-shot level 2 fires 3 shells: " + shells.size());
        // Three shells, 8 pixels apart on either side of the tank's axis.
        check(((Enemy) shells.elementAt(0)).center[0] == p.posX - 8 && ((Enemy) shells.elementAt(2)).center[0] == p.posX + 8,
                "side by side");
        frames(30);
        Monster m = Game.units[4];
        place(m, p.posX, 500, 0);
        sleep(650);
        tap(FIRE);
        for (int k = 0; k < 30 && m.health == 20; k++) {
            c.frame();
        }
        // A hit takes 10 off the monster's 20 health.
        check(m.health == 10, "a shell hit takes the player's energy off the monster: " + m.health);
        begin();
    }

    static void monsters() {
        quietStage1();
        Player2 p = Game.player;
        Monster m = Game.units[4];
        for (int k = 0; k < 100 && p.health == 100; k++) {
            // 72 pixels is three cells; facing 1 points down at the player. It is placed again
            // each frame until a shot lands.
            place(m, p.posX, p.posY - 72, 1); // three cells above, facing down
            c.frame();
        }
        park();
        frames(2);
        check(p.health == 90, "its shot takes its damage off the player: " + p.health);
        check(script(11).step > 0, "the hit starts the stage's hit script");
        skip();
        p.shielded = true;
        // A shot is added straight into the monster's shot list, just above the shielded player.
        m.shots.addElement(new Sprite(p.posX, p.posY - 30, 1, 4));
        frames(10);
        check(p.health == 90 && m.shots.isEmpty(), "the shield stops a shot");
        p.shielded = false;
        // x 84 = 3 * 24 + 12 is the middle of column 3, and y 650 lies in row 27 (648..672), just
        // above the base cell, row 28 and column 3.
        m.shots.addElement(new Sprite(84, 650, 1, 4)); // above the base
        frames(5);
        check(Game.state == 2 && Camera.base[2] == 1, "a shot on the base starts the defeat");
        for (int k = 0; k < 100 && GameCanvas.screenState == 3; k++) {
            c.frame();
        }
        c.frame();
        check(GameCanvas.screenState == 1, "the defeat wipe returns to the level select");
        startStage(1);
        skip();
        park();
        // 200 damage is more than the player's 100 health.
        Game.player.takeDamage(200);
        for (int k = 0; k < 200 && GameCanvas.screenState == 3; k++) {
            c.frame();
        }
        c.frame();
        check(GameCanvas.screenState == 1 && !Player2.finished, "health at zero ends the stage in defeat too");
        startStage(1);
        skip();
        park();
        p = Game.player;
        m = Game.units[4];
        // Health is set to exactly one shot of this monster's damage, so the next hit leaves it at
        // zero.
        p.health = m.shotDamage; // the light tank's shot is the killing hit
        for (int k = 0; k < 100 && p.health > 0; k++) {
            place(m, p.posX, p.posY - 72, 1);
            c.frame();
        }
        park();
        skip(); // the hit script
        for (int k = 0; k < 200 && Game.state == 1; k++) {
            c.frame();
        }
        check(p.health == 0 && Game.state == 2, "the light tank's killing shot starts the defeat wipe: " + Game.state);
        for (int k = 0; k < 200 && GameCanvas.screenState == 3; k++) {
            c.frame();
        }
        c.frame();
        check(GameCanvas.screenState == 1, "then the level select");
        begin();
    }

    static void shieldAndDash() {
        quietStage1();
        Player2 p = Game.player;
        Game g = Game.instance;
        g.powerGauge = 1000;
        tap(Canvas.KEY_NUM1);
        check(!p.shielded, "no shield before its shop level is bought");
        Player2.upgradeLevels[5] = 1;
        g.powerGauge = 500;
        tap(Canvas.KEY_NUM1);
        frames(9);
        // Ten frames (the tap's frame and nine more) took the gauge from 500 to 520, 2 a frame.
        check(!p.shielded && g.powerGauge == 520, "no shield on a part gauge, which refills when idle: " + g.powerGauge);
        g.powerGauge = 1000;
        tap(Canvas.KEY_NUM1);
        Player2.upgradeLevels[6] = 1;
        tap(Canvas.KEY_NUM3);
        // The shield's frames cost 12 over the first two frames, and key 3 dashes nothing while
        // the shield is up.
        check(p.shielded && !p.dashing && g.powerGauge == 988, "key 1 raises the shield, the gauge drains: " + g.powerGauge);
        int n = 2;
        for (; n < 300 && p.shielded; n++) {
            c.frame();
        }
        // At 6 a frame, 1000 lasts about 167 frames, and n counts the two frames already run.
        check(!p.shielded && g.powerGauge == 0 && n == 167, "the shield ends at zero after " + n + " frames");
        g.powerGauge = 1000;
        tap(Canvas.KEY_NUM3);
        // Dashing sets speed to 10, where the normal speed is 4 (see 613).
        check(p.dashing && p.speed == 10, "key 3 dashes");
        tap(LEFT);
        int x = p.posX;
        hold(LEFT, 1);
        check(p.posX == x - 10, "at dash speed: " + (x - p.posX));
        // n == 100 at the end fits a drain of 10 a frame from 1000.
        for (n = 3; n < 300 && p.dashing; n++) {
            c.frame();
        }
        check(!p.dashing && p.speed == 4 && g.powerGauge == 0 && n == 100, "the dash ends at zero after " + n + " frames");
        begin();
    }

    static void helperTank() {
        quietStage1();
        Player2 p = Game.player;
        PlayerTank h = p.helperTank;
        int hx = h.posX, hy = h.posY;
        tap(RIGHT);
        hold(RIGHT, 20);
        check(h.posX == hx && h.posY == hy, "no helper before its shop row is bought");
        Player2.upgradeLevels[4] = 1;
        frames(40);
        // The helper must be within 20 pixels of a spot 40 pixels behind the player on x.
        check(Math.abs(h.posX - (p.posX - 40)) <= 20 && Math.abs(h.posY - p.posY) <= 20,
                "the helper follows behind the player: " + h.posX + "," + h.posY + " / " + p.posX + "," + p.posY);
        Monster m = Game.units[4];
        // 100 pixels above the helper.
        place(m, h.posX, h.posY - 100, 0);
        check(Player2.shells.isEmpty(), "no shells yet");
        boolean fired = false;
        for (int k = 0; k < 80 && m.health == 20; k++) {
            c.frame();
            fired |= !Player2.shells.isEmpty();
        }
        // The helper must have fired, its hit must have taken 10 health, and it must face
        // direction 0, towards the monster.
        check(fired && m.health == 10 && h.getDirection() == 0, "it turns to the monster in range and hits it: " + m.health);
        h.showText((short) 0, true);
        Image screen = Image.createImage(240, 320);
        h.drawMessage(screen.getGraphics());
        int[] px = new int[1];
        // Samples the bubble drawn on a 240x320 image, three glyph widths left of the helper and
        // 20 pixels below it, with the camera subtracted so the point is in screen coordinates.
        screen.getRGB(px, 0, 1, h.posX - Camera.cameraX - GameCanvas.textWidth("正") * 3, h.posY + 20 - Camera.cameraY, 1, 1);
        check(Camera.cameraY > 0 && px[0] == 0xff000000, "its speech bubble is drawn below it on the scrolled screen");
        begin();
    }

    static void upgradeShop() {
        quietStage1();
        Game.cash = 10000;
        tap(RSOFT);
        check(Game.inMenu, "the right soft key opens the shop");
        // Two downs reach the reload row, where two levels are chosen; the health row gets one.
        // 1500 + 3000 + 2000 = 6500, so 10000 leaves 3500.
        tap(DOWN);
        tap(DOWN);
        tap(RIGHT);
        tap(RIGHT); // reload: 1500 + 3000
        tap(UP);
        tap(UP);
        tap(RIGHT); // health: 2000
        tap(FIRE);
        check(Game.cash == 10000 && Player2.upgradeLevels[0] == 0, "fire asks first");
        tap(FIRE);
        check(Game.cash == 3500 && Player2.upgradeLevels[0] == 1 && Player2.upgradeLevels[2] == 2,
                "confirm pays the summed price and raises the levels: " + Game.cash);
        check(Game.player.health == 130, "buying health restores it: " + Game.player.health);
        // The values are cleared in memory, then read back from the record stores.
        Player2.upgradeLevels[0] = Player2.upgradeLevels[2] = 0;
        Game.cash = 0;
        GameCanvas.loadGame();
        GameCanvas.loadAttributes();
        check(Game.cash == 3500 && Player2.upgradeLevels[0] == 1 && Player2.upgradeLevels[2] == 2, "and saves");
        tap(RIGHT);
        // The next health level costs 4000, more than the 3500 held.
        tap(FIRE); // 4000 > 3500
        tap(FIRE);
        frames(10);
        check(Game.cash == 3500 && Player2.upgradeLevels[0] == 1, "too little money buys nothing");
        Game.cash = 12000;
        // More presses than levels left; the left then right checks that the choice stops at the
        // cap.
        for (int k = 0; k < 5; k++) {
            tap(RIGHT); // only the 2 levels left can be chosen
        }
        tap(LEFT);
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        check(Game.cash == 0 && Player2.upgradeLevels[0] == 3, "levels 2 and 3 cost 4000 + 8000: " + Game.cash);
        tap(FIRE);
        tap(FIRE);
        check(Game.cash == 0 && Player2.upgradeLevels[0] == 3, "a maxed row sells nothing");
        // A 9 after thirteen 0s breaks the sequence; the run that follows must then unlock it.
        tap(Canvas.KEY_NUM9);
        for (int k = 0; k < 13; k++) {
            tap(Canvas.KEY_NUM0);
        }
        tap(Canvas.KEY_NUM9);
        tap(Canvas.KEY_NUM0);
        check(!Game.secretUnlocked && Game.cash == 0, "a wrong digit breaks the secret sequence");
        for (int k = 0; k < 14; k++) {
            tap(Canvas.KEY_NUM0);
        }
        c.frame();
        check(Game.secretUnlocked && Game.cash == 999999, "the secret sequence holds cash at its maximum");
        tap(Canvas.KEY_NUM9);
        tap(RSOFT);
        check(!Game.inMenu, "the right soft key closes the shop");
        Image screen = Image.createImage(240, 320);
        // Draws a frame 20 wide, narrower than the top tile.
        ResourceLoader.drawFrame(screen.getGraphics(), c.topLeftImage, c.bottomLeftImage, c.topBarImage, c.leftBarImage,
                c.bottomBarImage, 0, 0, 20, 100, 0, (byte) 7);
        int[] px = new int[2];
        screen.getRGB(px, 0, 1, 8, 5, 1, 1);
        // px[0] is the screen pixel at (8, 5), and px[1] is the top tile's own pixel at (0, 0).
        c.topBarImage.getRGB(px, 1, 1, 0, 0, 1, 1);
        check(px[0] == px[1], "a frame narrower than its top tile centres one tile");
        begin();
    }

    static void scriptedEvents() {
        begin();
        startStage(0);
        // The frame after play opens the first script.
        c.frame();
        FrameData s1 = script(1), s2 = script(2), s3 = script(3);
        check(s1.step == 1 && !Game.runFlag && Game.player.paused, "the stage's first script opens its dialog");
        tap(FIRE);
        frames(5);
        check(s1.step == 1, "fire pages the dialog without closing it");
        // Plus one for the fire pressed before page was called.
        int presses = page(s1) + 1;
        check(s1.step == 2 && !Game.runFlag && presses > 4, "paged through " + presses + ", then the key prompt");
        tap(FIRE);
        frames(3);
        check(s1.step == 2, "the prompt ignores a key it does not wait for");
        tap(UP);
        c.frame();
        check(s1.step == 3, "its key goes on to the wait");
        int n = 0;
        for (; n < 30 && s1.step == 3; n++) {
            c.frame();
        }
        // The wait row holds exactly 10 frames.
        check(n == 10, "the wait holds 10 frames: " + n);
        check(s1.step == 4 && s2.step == 0, "then the second dialog, the next script not yet");
        page(s1);
        check(s1.step == 5 && Game.player.paused, "after the dialog the player is frozen");
        // The pan target: the light tank's y minus 147, clamped to 0..400, where 400 = 30 * 24 -
        // 320, the lowest scroll of a 720-pixel-tall map in a 320-pixel-tall view.
        int y = Camera.cameraY, to = Math.max(0, Math.min(400, Game.units[1].posY - 147));
        frames(2);
        // Two frames move it 16, 8 a frame, unless the target is closer.
        check(s1.step == 6 && Camera.cameraY == Math.max(to, y - 16), "the camera pans 8 a frame to the light tank: " + Camera.cameraY);
        for (n = 0; n < 30 && s1.step == 6; n++) {
            c.frame();
        }
        check(Camera.cameraY == to && s1.step == 7 && n > 2,
                "the script waits for the pan: " + n);
        n = 0;
        for (; n < 60 && s1.step == 7; n++) {
            c.frame();
        }
        check(n > 29, "and for the tank's speech bubble: " + n);
        for (int k = 0; k < 60 && s2.step == 0; k++) {
            c.frame();
        }
        check(s2.step == 1 && s1.step == 12, "the marker, unfreeze, pan back; the next script opens");
        skip();
        frames(5);
        // 119000 is the cash the stage-0 run starts with (see tutorialReplay).
        check(s2.step == 11 && !Game.inMenu && Game.cash == 119000, "# skipped the shop rows of the second script");
        frames(30);
        check(s3.step == 0, "the third script waits for the light tank's death");
        Game.units[1].takeDamage(1000);
        for (int k = 0; k < 100 && s3.step == 0; k++) {
            c.frame();
        }
        check(s3.step == 1, "its death starts it");
        begin();
    }

    static void missionComplete() {
        begin();
        startStage(1);
        skip();
        killAll();
        // 45 frames give the kills time to settle while the stage's scripts have not finished.
        frames(45);
        check(allRetired() && Game.state == 1, "the stage waits for its scripts");
        untilComplete();
        tap(FIRE);
        check(Game.cash == 0, "fire during the closing wipe pays nothing");
        untilPanel();
        tap(FIRE);
        check(Game.cash == 3800, "fire pays the bonus at once: (700 bounty + 3000 time) / 100 + 1 units: " + Game.cash);
        frames(10);
        check(Game.cash == 3800, "once");
        tap(RSOFT);
        c.frame();
        check(GameCanvas.levelStars[1] == 3 && GameCanvas.screenState == 1, "3 stars, back to the level select");
        GameCanvas.levelStars[1] = 0;
        Game.cash = 0;
        GameCanvas.loadGame();
        check(GameCanvas.levelStars[1] == 3 && Game.cash == 3800, "saved");
        begin();
    }

    static void timedStage() {
        begin();
        startStage(2);
        park();
        Player2 p = Game.player;
        FrameData s20 = script(20), s21 = script(21);
        int hp = p.health, last = 0, play = 0;
        for (int k = 0; k < 2000 && Game.state == 1; k++) {
            // While either script waits on row 1 with the game stopped, a # press skips it, and
            // that round counts no clock frame.
            if ((s20.step == 1 || s21.step == 1) && !Game.runFlag) {
                tap(POUND); // the opening and the gauge-full scripts: skipped
                continue;
            }
            c.frame();
            boolean busy = s20.step % 4 != 0 || s21.step % 4 != 0; // a script runs (rows 1..3)
            if (!p.paused && Game.state == 1 && !busy) {
                play++; // a frame of the stage clock
            }
            if (p.health != hp) {
                // Each drop must be exactly 10, and 201 counted frames after the previous one.
                check(hp - p.health == 10 && play - last == 201, "the gas hurts 10 every 201 frames: " + (play - last));
                last = play;
                hp = p.health;
            }
        }
        // 900 counted frames; the gas hits at 201, 402, 603 and 804, four drops of 10 from 100,
        // which leaves 60.
        check(Game.state == 3 && p.health == 60 && play == 900 && s21.step == 4, "the stage ended at 90 s: " + play);
        untilPanel();
        tap(RSOFT);
        // Cash goes from 0 to 2100.
        check(GameCanvas.levelStars[2] == 2 && Game.cash == 2100, "1 minute: 2 stars and 2000 bonus: " + Game.cash);
        c.frame();
        begin();
    }

    static void pause() {
        quietStage1();
        Game g = Game.instance;
        // The left soft key opens the sub menu, screen state 9.
        tap(LSOFT);
        c.frame();
        int gauge = g.powerGauge;
        frames(20);
        check(GameCanvas.screenState == 9 && Game.subMenuOpen && g.powerGauge == gauge, "the sub menu over a frozen game");
        tap(DOWN);
        tap(UP);
        tap(FIRE);
        check(GameCanvas.screenState == 3 && !Game.subMenuOpen, "resume returns to play");
        frames(10);
        // Ten frames add 20, the same 2 a frame as before the pause.
        check(g.powerGauge == gauge + 20, "the gauge runs again");
        // The flag the stage's hit script waits for.
        Game.playerHit = true; // a hit opens the stage's dialog
        frames(15);
        int row = script(11).step;
        tap(LSOFT);
        c.frame();
        check(GameCanvas.screenState == 9 && row == 1, "the left soft key pauses a dialog too");
        tap(LSOFT);
        frames(5);
        check(GameCanvas.screenState == 3 && script(11).step == 1, "resumed in the dialog");
        skip();
        // Hiding the canvas while playing must pause the game; the frame after it shows the menu.
        c.hideNotify();
        c.frame();
        check(GameCanvas.screenState == 9, "hiding the canvas during play pauses");
        // Closes the menu before begin.
        tap(LSOFT);
        begin();
    }

    static void progressKept() throws Exception {
        begin();
        Game.cash = 12345;
        int[] lv = {1, 2, 3, 2, 1, 1, 0};
        System.arraycopy(lv, 0, Player2.upgradeLevels, 0, 7);
        GameCanvas.levelStars[0] = 3;
        GameCanvas.levelStars[2] = 1;
        GameCanvas.saveGame();
        GameCanvas.saveAttributes();
        Game.cash = 0;
        Player2.resetUpgradeLevels();
        // Screen 0 reruns the start-up, which loads the saved cash, levels and stars back.
        c.setScreen(0); // the start-up loads again, as when the game is started again
        c.frame();
        check(GameCanvas.screenState == 1 && Game.cash == 12345, "cash kept: " + Game.cash);
        for (int i = 0; i < 7; i++) {
            check(Player2.upgradeLevels[i] == lv[i], "upgrade level " + i + " kept");
        }
        check(GameCanvas.levelStars[0] == 3 && GameCanvas.levelStars[1] == 0 && GameCanvas.levelStars[2] == 1, "stars kept");
        // With the stage-0 flag set, saving stores prevCash in place of the cash held.
        Game.fastForward = true; // the stage-0 run keeps the real cash aside
        Game.prevCash = 777;
        Game.cash = 119000;
        GameCanvas.saveGame();
        Game.fastForward = false;
        GameCanvas.loadGame();
        check(Game.cash == 777, "the stage-0 run saves the real cash");
        // With both stores gone, loading must give the defaults.
        RecordStore.deleteRecordStore("tankGame");
        RecordStore.deleteRecordStore("tankAttr");
        GameCanvas.loadGame();
        GameCanvas.loadAttributes();
        check(Game.cash == 0 && Player2.upgradeLevels[2] == 0, "with nothing saved the defaults");
        begin();
    }

    static void credits() {
        begin();
        // Stages 0 and 1 are starred first, so clearing stage 2 completes the set.
        GameCanvas.levelStars[0] = GameCanvas.levelStars[1] = 1;
        startStage(2);
        skip();
        killAll();
        untilComplete();
        untilPanel();
        tap(RSOFT);
        c.frame();
        check(GameCanvas.screenState == 4 && GameCanvas.levelStars[2] == 3, "the last clear shows the credits");
        frames(20);
        check(GameCanvas.screenState == 4, "they stay until a key");
        tap(Canvas.KEY_NUM7);
        check(GameCanvas.screenState == 1, "a key returns to the level select");
        begin();
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    static void scriptConditions() {
        quietStage1();
        FrameData s11 = script(11), s12 = script(12);
        frames(20);
        check(s11.step == 0, "no hit, no kill: the script waits");
        // Unit 0 is a heavy tank, not the type script 11 waits for.
        Game.units[0].takeDamage(1000); // a heavy tank: not this script's type
        frames(40);
        check(Game.units[0].retired && s11.step == 0 && s12.step == 0, "another type's death does not start it, nor the next script");
        Game.playerHit = true;
        c.frame();
        // The hit flag is cleared once the script uses it.
        check(s11.step == 1 && !Game.playerHit, "a hit starts it and is used up");
        skip();
        check(s12.step == 1, "the next script's kill condition already holds");
        skip();
        begin();
        startStage(2);
        skip();
        FrameData s21 = script(21);
        // Three frames at 2 a frame give 996, short of 1000; the next five pass it.
        Game.instance.powerGauge = 990;
        frames(3);
        check(s21.step == 0, "a gauge short of full does not start the stage-2 script");
        frames(5);
        check(s21.step == 1, "the full gauge does: " + Game.instance.powerGauge);
        begin();
    }

    static void scriptedShop() {
        begin();
        startStage(0);
        c.frame();
        skip();
        FrameData s2 = script(2);
        for (int k = 0; k < 40 && s2.step == 0; k++) {
            c.frame();
        }
        check(s2.step == 1 && Game.player.paused, "# skipped the first script; the shop script opens");
        page(s2);
        frames(2);
        // The script holds on row 3 with the shop open, and play is stopped.
        check(Game.inMenu && s2.step == 3 && !Game.runFlag, "the script opens the shop and holds row 4");
        tap(RIGHT);
        tap(LEFT);
        tap(DOWN);
        tap(RIGHT);
        tap(RIGHT);
        c.frame();
        // RIGHT, LEFT and DOWN are ignored; the two RIGHTs that follow bring the choice to 3
        // levels.
        check(s2.step == 4, "other keys ignored; 3 levels chosen release it");
        tap(RSOFT);
        tap(FIRE);
        tap(FIRE);
        // 3000 + 5000 + 8000 = 16000.
        check(Game.cash == 119000 - 16000 && Player2.upgradeLevels[4] == 3, "confirm pays 3000 + 5000 + 8000: " + Game.cash);
        frames(3);
        check(!Game.inMenu && s2.step >= 6, "the purchase releases the script, which closes the shop");
        frames(60);
        check(s2.step == 11, "the helper's speech, the wait and the rest ran: " + s2.step);
        Player2.upgradeLevels[4] = 0;
        GameCanvas.loadAttributes();
        // Reading the saved attributes back shows the level bought in the run was never saved.
        check(Player2.upgradeLevels[4] == 0, "the stage-0 run saves no purchase");
        killAll();
        untilComplete();
        untilPanel();
        tap(FIRE);
        // 103000 = 119000 - 16000: the bonus adds nothing.
        check(Game.cash == 103000, "the stage-0 run pays no bonus");
        tap(RSOFT);
        c.frame();
        Game.cash = 1;
        GameCanvas.loadGame();
        // The saved cash is the real 0 from begin, not the run's cash.
        check(Game.cash == 0 && GameCanvas.levelStars[0] == 3, "it saves the real cash and the stars");
        begin();
    }

    /** Defeated in the tutorial, then cleared on a replay: the saved cash is the real one. */
    static void tutorialReplay() {
        begin();
        Game.cash = 500;
        GameCanvas.saveGame();
        startStage(0);
        // Starting stage 0 sets the run's 119000 and keeps the real 500 in prevCash.
        check(Game.cash == 119000 && Game.prevCash == 500, "the stage-0 run sets its cash aside");
        Game.player.takeDamage(200);
        for (int k = 0; k < 300 && GameCanvas.screenState == 3; k++) {
            c.frame();
        }
        c.frame();
        check(GameCanvas.screenState == 1, "defeated in the stage-0 run");
        startStage(0);
        c.frame();
        killAll();
        untilComplete();
        untilPanel();
        tap(RSOFT);
        c.frame();
        Game.cash = 1;
        GameCanvas.loadGame();
        // The real 500 was saved, even after the earlier defeat in the same run.
        check(Game.cash == 500 && GameCanvas.levelStars[0] == 3, "the replay saved the real cash: " + Game.cash);
        begin();
    }

    /**
     * A shell still flying on the result panel hits a barrel; the player leaves at once and starts
     * the next stage, which must run.
     */
    static void leftoverEffect() {
        begin();
        startStage(1);
        skip();
        killAll();
        untilComplete();
        untilPanel();
        // x 132 = 5 * 24 + 12, the middle of column 5, and y 510 is just below the barrel's lower
        // line at 504.
        Player2.shells.addElement(new Enemy(5 * 24 + 12, 510, 0, 0)); // below the barrel of row 20
        frames(2);
        check(!Player2.pendingEffects.isEmpty(), "the barrel takes the hit");
        tap(RSOFT);
        c.frame();
        // The next stage must load and reach play with the effect left over.
        startStage(1);
        begin();
    }

    /** The breakable object standing at (x, y), the map position its place() gave it. */
    static Monster2 object(int x, int y) {
        // The map objects are taken from the second layer; empty slots are skipped.
        Monster2[] all = Camera.layers[1].units;
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && all[i].breakable && all[i].posX == x && all[i].posY == y) {
                return all[i];
            }
        }
        throw new AssertionError("no object at " + x + "," + y);
    }

    /** A player shell flying up from (x, y), run until it is gone. */
    static void shootUp(int x, int y) {
        Player2.shells.addElement(new Enemy(x, y, 0, 0));
        // At most 20 frames.
        for (int k = 0; k < 20 && !Player2.shells.isEmpty(); k++) {
            c.frame();
        }
    }

    /** Shells take a map object's lives: hurt, then broken, with its reward; a broken crate frees its cell. */
    static void mapObjects() {
        quietStage1();
        Monster2 barrel = object(132, 504);
        // y 490 lies in row 20 (480..504), the barrel's cell.
        int[] barrelCell = {132, 490};
        check(Camera.cellValue(barrelCell) == 1, "a barrel blocks its cell");
        shootUp(132, 520);
        // frameSet 1 shows the hurt barrel, 0 the standing one and 2 the broken one, as the checks
        // below read them.
        check(barrel.frameSet == 1, "the first shell hurts the barrel");
        frames(10);
        check(barrel.frameSet == 0, "then it stands again");
        shootUp(132, 520);
        frames(10);
        check(barrel.frameSet == 2 && Camera.cellValue(barrelCell) == 1, "the second shell breaks it; its rubble still blocks");
        Player2 p = Game.player;
        p.posX = 204;
        p.posY = 396;
        frames(2);
        // y 350 lies in row 14 (336..360), the box's cell in column 8 (192..216).
        int[] boxCell = {204, 350};
        check(Camera.cellValue(boxCell) == 1, "a supply box blocks its cell");
        p.health = 50;
        shootUp(204, 385);
        shootUp(204, 385);
        frames(20);
        // From 50 to 70.
        check(p.health == 70, "the broken supply box heals the player by 20: " + p.health);
        // -1 is the free-cell value, as at (30, 30) in mapAndTiles.
        check(Camera.cellValue(boxCell) == -1, "and frees its cell");
        begin();
    }

    static void wrapText() {
        // The trailing \n gives a fourth, empty line, and the double \n an empty line between.
        String[] l = GameCanvas.wrapText("ab\n\ncd\n", 1000);
        check(l.length == 4 && l[0].equals("ab") && l[1].length() == 0 && l[2].equals("cd") && l[3].length() == 0,
                "breaks at each \\n");
        int w = GameCanvas.textWidth("正");
        // Seven glyphs at three per line give lines of 3, 3 and 1.
        l = GameCanvas.wrapText("正正正正正正正", w * 3);
        check(l.length == 3 && l[0].equals("正正正") && l[2].equals("正"), "no line wider than the width");
        l = GameCanvas.wrapText("正正", w - 1);
        check(l.length == 2 && l[0].equals("正"), "a glyph wider than the width still gets a line");
        check(GameCanvas.wrapText(null, 10).length == 1, "no text: one empty line");
    }

    static void sheetParsing() {
        Sheet s = Sheet.loadSheet("/tank/t2.ct");
        check(s.frameRows.length == 39 && s.delays[12][2] == 2, "the player's bank: 39 animations");
        check(Sheet.getPartCount(s, 0, 0, 1) == 0 && Sheet.getPartCount(s, 9, 0, 1) == 1
                && Sheet.getPartCount(s, 35, 0, 1) == 3 && Sheet.getPartCount(s, 35, 0, 0) == 1, "shot points per level");
        int[] r = new int[4];
        // The body box, 24x24 and 12 pixels out from the anchor on each side, gives 100 - (-12) -
        // 24 = 88 when flipped, the same as unflipped, since it is symmetric.
        Sheet.computeBounds(s, 0, 0, 0, 0, 100, 100, true, true, r);
        check(r[0] == 88 && r[1] == 88 && r[2] == 24 && r[3] == 24, "the body box about the anchor");
        Sheet.computeBounds(s, 11, 0, 1, 0, 100, 100, false, false, r);
        // Unflipped, the shot point is 12 to the right of the anchor; mirrored, it gives 100 - 12
        // - 4 = 84 with its width of 4.
        check(r[0] == 112 && r[1] == 98, "the side barrel's shot point");
        Sheet.computeBounds(s, 11, 0, 1, 0, 100, 100, true, false, r);
        check(r[0] == 84 && r[1] == 98 && r[2] == 4, "mirrored to the left");
        Sheet.computeBounds(s, 9, 0, 1, 0, 100, 100, false, true, r);
        check(r[0] == 98 && r[1] == 112, "flipped down");
        // Animation 9 has only one type-1 rectangle, so index 1 is missing.
        Sheet.computeBounds(s, 9, 0, 1, 1, 100, 100, false, false, r);
        check(r[0] == 100 && r[2] == 0, "a missing box is empty at the anchor");
        check(Sheet.loadSheet("/tank/none.ct") == null, "a missing sheet is null");
    }

    static void mapAndTiles() {
        begin();
        startStage(1);
        check(Camera.mapCols == 20 && Camera.mapRows == 30 && Camera.spawnData.length == 5, "map 20x30, 5 spawns");
        check(Camera.base[0] == 28 && Camera.base[1] == 3 && Camera.base[2] == 0, "the base cell");
        check(Camera.getPlayerStart()[0] == 10 && Camera.getPlayerStart()[1] == 26, "the start cell");
        check(Camera.readTypeId(Camera.spawnData[0]) == 11 && Game.units[0].typeId == 2 && Game.units[2].typeId == 1, "spawn markers");
        // The points are pixels: (5, 5) lies in cell (0, 0), a wall.
        check(Camera.cellValue(new int[] {5, 5}) == 0 && !Camera.isWalkable(new int[] {5, 5}), "a wall");
        check(Camera.cellValue(new int[] {30, 30}) == -1 && Camera.isWalkable(new int[] {47, 47}), "free ground");
        check(Camera.cellValue(new int[] {4 * 24 + 3, 10 * 24 + 3}) == 1 && Camera.cellValue(new int[] {8 * 24, 5 * 24}) == 1,
                "a barrel and a crate block their cells");
        // x -1 and 480 lie outside 0..479, and y 720 = 30 * 24 is past the last row.
        check(!Camera.isWalkable(new int[] {-1, 30}) && !Camera.isWalkable(new int[] {480, 30})
                && Camera.cellValue(new int[] {30, 720}) == 0, "outside the map is wall");
        begin();
    }
}
