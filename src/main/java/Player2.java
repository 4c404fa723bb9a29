/*
 * Implements the player character: it reads a table of upgrade values from a resource, turns the
 * current upgrade levels into stats, and turns key input into turning, moving, firing, shielding
 * or dashing. `loadUpgradeData` must run before any stat is read, because `lookupStat` indexes
 * `upgradeData` directly. `spawnAt` must run before movement or collision updates, because it sets
 * the speed and creates `helperTank`. `updateMovement` moves the player through `moveAndCollide`,
 * which pushes it out of enemies and blocked tiles. `updateMovement` and `checkCollisions` set the
 * state, and `updateState` maps state and facing to an animation. Fired shots live in the static
 * `shells` vector, which `paintShots` draws and `checkCollisions` prunes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends BaseComponent {
    /**
     * Current upgrade level for each stat index 0 to 6; `getStat` reads it and
     * `resetUpgradeLevels` sets every entry back to 0.
     */
    static int[] upgradeLevels = new int[7];
    /**
     * Highest level per upgrade row, derived in `loadUpgradeData` from the row lengths or the
     * first -1 entry in each row.
     */
    static int[] maxLevels;
    /**
     * Shell type for each level of stat 1; firing indexes it with `upgradeLevels[1]`, and
     * `loadUpgradeData` replaces these defaults.
     */
    private static int[] shellTypes = new int[]{0, 1, 2, 3};
    /**
     * One price list per upgrade row, sized by `maxLevels` for that row.
     */
    static int[][] prices;
    /**
     * Pixels moved per step; `spawnAt` sets it from `Monster.typeData[0][2]` and starting a dash
     * sets it to 10.
     */
    int speed;
    /**
     * 1 while charges refill in `paint`; firing from phase 1 sets it to 0, and removing a finished
     * shell sets it back to 1.
     */
    private int phase;
    /**
     * Stored charges; `paint` adds one every `getStat(2)` paints while phase is 1 and the count is
     * below `getStat(3)`, and firing outside phase 1 spends one.
     */
    private int loopCount;
    /**
     * Paints counted toward the next charge; reset to 0 on each refill and on each shot.
     */
    private int rechargeTicks;
    private Game game;
    private Camera view;
    /**
     * Shots in flight, shared by all instances; each element is an `Enemy` created when firing.
     */
    static Vector shells = new Vector();
    static Vector pendingEffects = new Vector();
    Projectile animator;
    Projectile animatorAlt;
    /**
     * Objects the player cannot overlap; the game constructor points it at the same `Game.enemies`
     * vector, so later additions are seen too.
     */
    Vector collidables;
    /**
     * Counts paints while `attacking` is set; the end of the state-4 animation resets it.
     */
    private int idleTicks;
    private boolean attacking;
    /**
     * When set, the fire key ignores both the `paused` flag and the cooldown.
     */
    boolean waiting;
    /**
     * Blocks firing unless `waiting` is set; `spawnAt` turns it on.
     */
    boolean paused;
    /**
     * `spawnAt` clears every entry to -1.
     */
    private static int[] slots = new int[]{-1, -1, -1, -1, -1};
    public PlayerTank helperTank;
    /**
     * Raw upgrade table. Rows 0 and 2 hold pairs per level, row 1 holds triples, and each level's
     * stat is the first value of its group; rows 3 to 6 hold plain values.
     */
    private static short[][] upgradeData;
    /**
     * One tenth of the damage from the last hit, after the difficulty reduction.
     */
    int hudDrain;
    /**
     * World position copied on every paint so other code can read it without a reference to the
     * player.
     */
    public static int lastX;
    public static int lastY;
    /**
     * `loadSprites` fills entry 1 of this array and of `shieldSheets`; `paint` picks the entry
     * with `Monster.typeData[0][14]`.
     */
    public static Image[][] shieldImages;
    public static Sheet[] shieldSheets;
    /**
     * Paint counter for the shield animation; the frame advances when it is a multiple of 3.
     */
    private byte animTicks = 0;
    private int shieldFrame;
    boolean dashing = false;
    /**
     * Time of the last shot in milliseconds; firing needs at least `getStat(2)` milliseconds since
     * then unless `waiting` is set.
     */
    private long lastShotTime;
    public boolean shielded = false;
    public static byte shieldCost;
    public static byte dashCost;
    public static byte gaugeRefill;
    /**
     * Position before the latest move; if it differs after `moveAndCollide`, a movement effect is
     * added.
     */
    private int previousPosX;
    private int previousPosY;
    private Marker marker;
    /**
     * Set once the state-4 animation has ended and no message lines remain; `spawnAt` clears it.
     */
    public static boolean finished;
    /**
     * Toggled by `checkCollisions` on each call while not dashing.
     */
    private boolean wasIdle;

    static {
        long[] trainingSizes = new long[]{30000L, 60000L, 90000L, 10000L, 10000L};
        // Gauge costs and refill amount kept as bytes, so each value must fit in -128 to 127.
        shieldCost = (byte)6;
        dashCost = (byte)10;
        gaugeRefill = (byte)2;
        finished = false;
    }

    /**
     * Leaves `game`, `view` and `collidables` null, so `updateMovement`, `moveAndCollide` and
     * `checkCollisions` need an instance from the other constructor. The position starts at the
     * origin, facing right (3).
     */
    public Player2(int x, int y, byte direction) {
        int[] loopCountTable = new int[]{100, 30, -100, 1, 1};
        this.phase = 1;
        this.loopCount = 0;
        int[] frameRects3x = new int[]{48, 26, 30};
        int[] frameRects4x = new int[]{28, 26, 30};
        int[][] frameTable3x = new int[][]{{4, 5, 6, 7}, {12, 13, 14, 15}, {20, 21, 22, 23}};
        int[][] frameTable4x = new int[][]{{0, 1, 2, 3}, {8, 9, 10, 11}, {16, 17, 18, 19}};
        new Projectile();
        this.animator = new Projectile();
        this.animatorAlt = new Projectile();
        this.waiting = false;
        this.paused = false;
        this.animTicks = (byte)0;
        this.dashing = false;
        this.shielded = false;
        this.marker = new Marker();
        this.wasIdle = false;
        this.posX = 0;
        this.posY = 0;
        this.facing = 3;
    }

    /**
     * Main constructor: keeps the game and camera and uses type row 0 for all `Monster.typeData`
     * and `speechMasks` lookups.
     */
    public Player2(Game game, Camera view) {
        int[] loopCountTable = new int[]{100, 30, -100, 1, 1};
        this.phase = 1;
        this.loopCount = 0;
        int[] frameRects3x = new int[]{48, 26, 30};
        int[] frameRects4x = new int[]{28, 26, 30};
        int[][] frameTable3x = new int[][]{{4, 5, 6, 7}, {12, 13, 14, 15}, {20, 21, 22, 23}};
        int[][] frameTable4x = new int[][]{{0, 1, 2, 3}, {8, 9, 10, 11}, {16, 17, 18, 19}};
        new Projectile();
        this.animator = new Projectile();
        this.animatorAlt = new Projectile();
        this.waiting = false;
        this.paused = false;
        this.animTicks = (byte)0;
        this.dashing = false;
        this.shielded = false;
        this.marker = new Marker();
        this.wasIdle = false;
        this.game = game;
        this.view = view;
        this.collidables = Game.enemies;
        this.typeId = 0;
    }

    /**
     * Loads the sprite bank at index `tankTypeCount - 1` and the shield sheet, then sets the base
     * animation numbers that `updateState` adds to `getStat(3) * 13`.
     */
    final void loadSprites() {
        GameCanvas.loadTankBank(GameCanvas.tankTypeCount - 1);
        this.sheet = Sprite2.allSheets[GameCanvas.tankTypeCount - 1];
        this.frames = Sprite2.frameSets[GameCanvas.tankTypeCount - 1];
        shieldSheets = new Sheet[2];
        shieldImages = new Image[2][];
        shieldSheets[1] = Sheet.loadSheet("/things/b/b7.ct");
        shieldImages[1] = Sheet.loadSheetImages(shieldSheets[1], "/things/b/b7.pkg", "f");
        Sprite2 sprite = this;
        sprite.animAttack = 0;
        sprite.animWalk = 1;
        sprite.animStand = 2;
        sprite.animRun = 9;
        sprite.animJump = 10;
        sprite.animBlock = 11;
        sprite.animGuard = 12;
        sprite.animHeal = 16;
        sprite.animPose = 3;
        sprite.animIdle = 4;
        sprite.animTurn = 5;
        sprite.animHurt = 6;
        sprite.animDie = 7;
        sprite.animCast = 8;
        sprite.animSpecial = 15;
        sprite.animRecoil = 14;
        sprite.animFall = 13;
        sprite.animClimb = 23;
        sprite.animSwim = 24;
        sprite.animOpen = 22;
        sprite.animClose = 17;
        sprite.animFlee = 18;
        sprite.animSleep = 25;
        sprite.animWake = 28;
        sprite.animLoot = 27;
        sprite.animBurst = 26;
        sprite.animRise = 36;
        sprite.animSink = 37;
        sprite.animPush = 35;
        sprite.animPull = 30;
        sprite.animSpin = 31;
        sprite.animRest = 29;
        sprite.animEnd = 38;
    }

    /**
     * Reads a row count and a column count as shorts, then that many shorts row by row. Read
     * errors are swallowed. It then derives `maxLevels`, `prices` and `shellTypes`, so it needs at
     * least seven rows.
     */
    public static void loadUpgradeData(String path) {
        try {
            InputStream is = new Object().getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);

            // The header gives the rows, then the columns; every row has the same length.
            short n = dis.readShort();
            short n2 = dis.readShort();
            upgradeData = new short[n][n2];
            int i = 0;
            while (i < n) {
                int j = 0;
                while (j < n2) {
                    upgradeData[i][j] = dis.readShort();
                    ++j;
                }
                ++i;
            }
            dis.close();
            is.close();
        }
        catch (Exception e) {
        }
        // The arrays are sized from the row count read above; if loading failed, upgradeData is
        // still unset and this line throws rather than continuing with partial tables.
        maxLevels = new int[upgradeData.length];
        // For rows 0 and 2 the level count is the number of pairs before the first -1, minus one:
        // a -1 at index 8 gives 8/2-1 = 3. Row 1 uses triples: a -1 at index 12 gives 12/3-1 = 3.
        // With no -1 the whole row length is used.
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < upgradeData[k].length; ++l) {
                if (k != 1 && upgradeData[k][l] == -1) {
                    maxLevels[k] = l / 2 - 1;
                    break;
                }
                maxLevels[k] = upgradeData[k].length / 2 - 1;
                if (k == 1) {
                    if (upgradeData[k][l] == -1) {
                        maxLevels[k] = l / 3 - 1;
                        break;
                    }
                    maxLevels[k] = upgradeData[k].length / 3 - 1;
                }
            }
            // For rows 3 to 5 the maximum level is the index of the first -1, or the row length if
            // there is none.
            for (int i1 = 0; i1 < upgradeData[k + 3].length; ++i1) {
                if (upgradeData[k + 3][i1] == -1) {
                    maxLevels[k + 3] = i1;
                    break;
                }
                maxLevels[k + 3] = upgradeData[k + 3].length;
            }
        }
        // Row 6 only gets a value when a -1 is present; otherwise `maxLevels[6]` keeps its default
        // of 0.
        for (int j = 0; j < upgradeData[6].length; ++j) {
            if (upgradeData[6][j] == -1) {
                maxLevels[6] = j;
                break;
            }
        }
        prices = new int[upgradeData.length][];
        for (int k = 0; k < prices.length; ++k) {
            Player2.prices[k] = new int[Player2.maxLevels[k]];
        }
        // Price for level l of rows 0 and 2 is index 3 + 2l, the second value of pair l+1; row 1
        // uses 5 + 3l, the third value of triple l+1. For l = 0 these are indices 3 and 5. Rows 3
        // to 6 copy their first values directly.
        for (int k = 0; k < 4; ++k) {
            if (k < 3) {
                for (int l2 = 0; l2 < prices[k].length; ++l2) {
                    if (k == 1) {
                        prices[k][l2] = upgradeData[k][5 + l2 * 3];
                        continue;
                    }
                    prices[k][l2] = upgradeData[k][3 + (l2 << 1)];
                }
            }
            for (int i2 = 0; i2 < prices[k + 3].length; ++i2) {
                prices[k + 3][i2] = upgradeData[k + 3][i2];
            }
        }
        // One shell type per level of row 1, taken from the middle column of each triple (index
        // 1, 4, 7 and so on).
        shellTypes = new int[maxLevels[1] + 1];
        for (int k = 0; k < Player2.shellTypes.length; ++k) {
            Player2.shellTypes[k] = upgradeData[1][1 + k * 3];
        }
    }

    public static void resetUpgradeLevels() {
        for (int i = 0; i < upgradeLevels.length; ++i) {
            Player2.upgradeLevels[i] = 0;
        }
    }

    /**
     * Sets health to the maximum for the current stat-0 level.
     */
    public final void resetHealth() {
        this.health = this.getStat(0);
    }

    /**
     * Halving and shifting back rounds each box size down to an even number (27 becomes 26), so
     * the halves used by `updateBounds` and `moveAndCollide` are exact. Collision flags are then
     * set from the box width.
     */
    public final void initBounds() {
        this.boxWidth = Monster.typeData[0][12] / 2 << 1;
        this.boxHeight = Monster.typeData[0][13] / 2 << 1;
        this.setState((byte)0);
        this.updateState();
        this.updateBounds();
        this.setFlags(this.topRight[0] - this.topLeft[0]);
    }

    public final int getMaxHealth() {
        return this.getStat(0);
    }

    public final int getAttackPower() {
        return this.getStat(1);
    }

    public final int getHelperLevel() {
        return this.getStat(4);
    }

    public final int getStat(int statIndex) {
        // The level for each stat is its entry in upgradeLevels, so that array must have one entry
        // per stat index 0 to 6.
        return Player2.lookupStat(statIndex, upgradeLevels[statIndex]);
    }

    /**
     * Maps a stat and level to a value. Stat 0 reads `upgradeData[0][2*level]`, stat 1 reads
     * `upgradeData[1][3*level]` and stat 2 reads `upgradeData[2][2*level]`, so level 2 of stat 1
     * reads index 6. Stats 3 to 6 return the level itself, and any other index returns 0. A level
     * beyond the row throws `ArrayIndexOutOfBoundsException`.
     */
    public static int lookupStat(int statIndex, int level) {
        if (statIndex == 0) {
            return upgradeData[0][level * 2];
        }
        if (statIndex == 1) {
            return upgradeData[1][level * 3];
        }
        if (statIndex == 2) {
            return upgradeData[2][level * 2];
        }
        if (statIndex == 3) {
            return level;
        }
        if (statIndex == 4) {
            return level;
        }
        if (statIndex == 5) {
            return level;
        }
        if (statIndex == 6) {
            return level;
        }
        return 0;
    }

    /**
     * Converts tile coordinates to pixels: tile (3, 5) with 16-pixel tiles gives (48, 80). It
     * places the camera 120 left of and 147 above the player and resets health, flags, slots and
     * both animators. It also creates the helper that `checkCollisions` uses.
     */
    public final void spawnAt(int[] spawnPos, int direction) {
        this.posX = spawnPos[0] * Camera.tileWidth;
        this.posY = spawnPos[1] * Camera.tileHeight;
        this.speed = Monster.typeData[0][2];
        this.helperTank = new PlayerTank(this);
        Camera.moveTo(this.posX - 120, this.posY - 147);
        this.phase = 1;
        this.loopCount = 0;
        Player2.finished = false;
        this.attacking = false;
        this.paused = true;
        this.hurt = false;
        this.health = this.getStat(0);
        this.updateBounds();
        this.setFacing(1);
        int i = 0;
        while (i < Player2.slots.length) {
            Player2.slots[i] = -1;
            ++i;
        }
        this.animator.active = false;
        this.animatorAlt.active = false;
    }

    private void setFacing(int state) {
        if (this.facing != state) {
            this.facing = (byte)state;
        }
    }

    /**
     * On difficulty 1, integer division shrinks damage, so 10 becomes 3. While invulnerable or
     * unlocked, health is unchanged, but the hurt flag, `hudDrain` and speech still apply. Health
     * is clamped at 0, and choice set 3 is shown on death, otherwise set 2.
     */
    public final void takeDamage(int amount) {
        Game.syncDisplayHealth();
        this.hurt = true;
        if (Game.difficulty == 1) {
            amount /= 3;
        }
        if (!Game.invulnerable && !Game.secretUnlocked) {
            this.health -= amount;
            Game.clearMessages(this);
        }
        this.health = this.health < 0 ? 0 : this.health;
        this.hudDrain = amount / 10;
        if (this.health <= 0) {
            this.showChoices(Monster.speechMasks[this.typeId][3], true, (byte)3);
            return;
        }
        this.showChoices(Monster.speechMasks[this.typeId][2], true, (byte)2);
    }

    public final void paint(Graphics g) {
        // Refills charges one paint at a time: with `getStat(2)` at 5, a charge is added on every
        // fifth paint until `loopCount` reaches `getStat(3)`.
        if (this.phase == 1) {
            int n = this.loopCount;
            if (n < this.getStat(3)) {
                ++this.rechargeTicks;
                n = this.rechargeTicks;
                if (n >= this.getStat(2)) {
                    this.rechargeTicks = 0;
                    ++this.loopCount;
                }
            }
        }
        // Blasts are drawn before the player, so they appear beneath it.
        Game.paintBlasts(g);
        int offX = this.posX - Camera.cameraX;
        int offY = this.posY - Camera.cameraY;
        lastX = this.posX;
        lastY = this.posY;
        g.setClip(0, 0, Camera.viewWidth, Camera.viewHeight);
        // The shadow is drawn first, 12 right and 4 down from the sprite origin, so the sprite
        // covers it.
        ResourceLoader.drawImageRegionClipped(g, GameCanvas.shadowImage, 0, 0, GameCanvas.shadowImage.getWidth(), GameCanvas.shadowImage.getHeight(), offX + 12, offY + 4, 3, 3);
        this.drawAt(g, offX, offY);
        // The shield is placed in world coordinates 24 left of and 15 below the player, then
        // shifted by the camera.
        if (this.shielded) {
            int shieldX = this.posX - 24;
            int shieldY = this.posY + 15;
            byte sheetIndex = (byte)Monster.typeData[0][14];
            // Wrap the shield animation back to its first frame
            if (this.shieldFrame >= shieldSheets[sheetIndex].frameRows[0].length) {
                this.shieldFrame = 0;
            }
            Sheet.drawSheetFrame(g, shieldImages[sheetIndex], shieldSheets[sheetIndex], shieldSheets[sheetIndex].frameRows[0][this.shieldFrame], shieldX - Camera.cameraX, shieldY - Camera.cameraY, false, false);
            // Advance the shield frame every third paint
            if (this.animTicks++ % 3 == 0) {
                ++this.shieldFrame;
            }
        }
        if (this.attacking) {
            ++this.idleTicks;
        }
    }

    /**
     * Resets the clip set by `paint` before drawing the shots.
     */
    public final void paintShots(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        if (!Player2.shells.isEmpty()) {
            int i = 0;
            while (i < shells.size()) {
                Enemy enemy = (Enemy) shells.elementAt(i);
                enemy.draw(graphics);
                ++i;
            }
        }
    }

    /**
     * A dead player is not healed; otherwise health rises by the amount and is capped at the
     * stat-0 maximum.
     */
    public final void heal(int amount) {
        if (this.health <= 0) {
            return;
        }
        this.health = this.health + amount;
        if (this.health > this.getStat(0)) {
            this.health = this.getStat(0);
        }
    }

    /**
     * Runs only while alive and while `Game.state` is 1. Key 1 starts the shield and key 3 starts
     * a dash; each needs a power gauge of at least 1000, neither mode already active, its stat
     * above 0, and input enabled. Directions are tested in the order up, down, left, right, so up
     * wins when several are held. Fire is read only when no direction is pressed.
     */
    public final void updateMovement() {
        if (this.health > 0 && Game.state == 1) {
            if (this.game.powerGauge >= 1000 && !this.shielded && !this.dashing && GameCanvas.isKey1()) {
                if (this.getStat(5) > 0 && Game.inputEnabled) {
                    this.shielded = true;
                }
            }
            if (this.game.powerGauge >= 1000 && !this.shielded && !this.dashing && GameCanvas.isKey3()) {
                if (this.getStat(6) > 0 && Game.inputEnabled) {
                    this.dashing = true;
                    this.speed = 10;
                    this.setState((byte)2);
                    this.updateState();
                }
            }
            if (!GameCanvas.isUpHeld() && !GameCanvas.isUpKeyDown()) {
                if (!GameCanvas.isDownHeld() && !GameCanvas.isDownKeyDown()) {
                    if (!GameCanvas.isLeftHeld() && !GameCanvas.isLeftKeyDown()) {
                        if (!GameCanvas.isRightHeld() && !GameCanvas.isRightKeyDown()) {
                            if (GameCanvas.isFireHeld()) {
                                int canFire;
                                if (this.waiting) {
                                    canFire = 1;
                                } else if (!this.paused) {
                                    long elapsed = System.currentTimeMillis() - this.lastShotTime;
                                    if (elapsed >= this.getStat(2)) {
                                        canFire = 1;
                                    } else {
                                        canFire = 0;
                                    }
                                } else {
                                    canFire = 0;
                                }
                                if (canFire == 0) {
                                    return;
                                }
                                this.lastShotTime = System.currentTimeMillis();
                                this.setState((byte)3);
                                this.updateState();
                                this.attacking = true;
                                byte shotCount = (byte)Sheet.getPartCount(this.sheet, this.frameSet, 0, 1);
                                if (shotCount != 0) {
                                    this.showChoices(Monster.speechMasks[this.typeId][1], true, (byte)1);
                                }
                                // One shell per frame part, centred on the part's bounds: a part
                                // at (100, 40) sized 8x6 gives a shell at (104, 43).
                                for (byte n6 = 0; n6 < shotCount; n6++) {
                                    int[] frameRect = new int[4];
                                    Sheet.computeBounds(this.sheet, this.frameSet, 0, 1, n6, this.posX, this.posY, this.flipX, this.flipY, frameRect);
                                    Player2.shells.addElement(new Enemy(frameRect[0] + frameRect[2] / 2, frameRect[1] + frameRect[3] / 2, this.facing, Player2.shellTypes[Player2.upgradeLevels[1]]));
                                }
                                // The first shot after a refill only leaves phase 1 and costs no
                                // charge; later shots each spend one.
                                if (this.phase == 1) {
                                    this.phase = 0;
                                } else {
                                    --this.loopCount;
                                }
                                this.rechargeTicks = 0;
                            }
                            return;
                        }
                        // A direction change on its own only turns the player; movement starts on
                        // a later tick, once facing already matches.
                        if (this.facing != 3) {
                            this.setFacing(3);
                            this.updateState();
                            return;
                        }
                        this.moveAndCollide(this.speed, 0, this.facing);
                        this.updateState();
                        return;
                    }
                    // Left turns first and then moves by `-speed` on later ticks.
                    if (this.facing != 2) {
                        this.setFacing(2);
                        this.updateState();
                        return;
                    }
                    this.moveAndCollide(-this.speed, 0, this.facing);
                    this.updateState();
                    return;
                }
                // Down turns first and then moves by `+speed` on y.
                if (this.facing != 1) {
                    this.setFacing(1);
                    this.updateState();
                    return;
                }
                this.moveAndCollide(0, this.speed, this.facing);
                this.updateState();
                return;
            }
            // Up turns first and then moves by `-speed` on y, since facing 0 moves toward smaller
            // y.
            if (this.facing != 0) {
                this.setFacing(0);
                this.updateState();
                return;
            }
            this.moveAndCollide(0, -this.speed, this.facing);
            this.updateState();
        }
    }

    /**
     * Health as thousandths of the maximum: 45 of 60 gives 750.
     */
    public final int getHealthPermille(int currentHp) {
        return currentHp * 1000 / this.getStat(0);
    }

    /**
     * Builds eight edge points from the centre position and box size. Centre (100, 80) with a
     * 26x30 box gives top-left (87, 65) and bottom-right (113, 95). The tile checks in
     * `moveAndCollide` read these points, so it must run after every position change.
     */
    public final void updateBounds() {
        int[] bounds = new int[4];
        bounds[0] = this.posX - this.boxWidth / 2;
        bounds[1] = this.posY - this.boxHeight / 2;
        bounds[2] = this.boxWidth;
        bounds[3] = this.boxHeight;
        this.topLeft[0] = bounds[0];
        this.topLeft[1] = bounds[1];
        this.topRight[0] = bounds[0] + bounds[2];
        this.topRight[1] = this.topLeft[1];
        this.bottomLeft[0] = this.topLeft[0];
        this.bottomLeft[1] = this.topLeft[1] + bounds[3];
        this.bottomRight[0] = this.topRight[0];
        this.bottomRight[1] = this.topRight[1] + bounds[3];
        this.topMid[0] = bounds[0] + bounds[2] / 2;
        this.topMid[1] = this.topLeft[1];
        this.bottomMid[0] = this.topMid[0];
        this.bottomMid[1] = this.bottomLeft[1];
        this.leftMid[0] = this.topLeft[0];
        this.leftMid[1] = bounds[1] + bounds[3] / 2;
        this.rightMid[0] = this.topRight[0];
        this.rightMid[1] = this.leftMid[1];
    }

    /**
     * Moves by the delta and clamps to the map: x stays within half a box of each side, and y
     * stays between `boxHeight` and the map height. Overlapped collidables then push the player
     * back out, and blocked tiles snap it to the tile edge. Facing 0 to 3 means up, down, left and
     * right.
     */
    private void moveAndCollide(int dx, int dy, byte facing) {
        this.previousPosX = this.posX;
        this.previousPosY = this.posY;
        this.posX += dx;
        this.posY += dy;
        this.posX = this.posX < this.boxWidth / 2 ? this.boxWidth / 2 : this.posX;
        this.posX = this.posX > Camera.mapCols * Camera.tileWidth - this.boxWidth / 2 ? Camera.mapCols * Camera.tileWidth - this.boxWidth / 2 : this.posX;
        this.posY = this.posY < this.boxHeight ? this.boxHeight : this.posY;
        this.posY = this.posY > Camera.mapRows * Camera.tileHeight ? Camera.mapRows * Camera.tileHeight : this.posY;
        this.updateBounds();
        int n5 = 0;
        while (n5 < this.collidables.size()) {
            BaseComponent component = (BaseComponent) this.collidables.elementAt(n5);
            // Both rectangles are rebuilt from centre and size, so the component positions must
            // also be centres.
            boolean collision = GameCanvas.rectsOverlap(this.posX - this.boxWidth / 2, this.posY - this.boxHeight / 2, this.boxWidth, this.boxHeight, component.posX - component.boxWidth / 2, component.posY - component.boxHeight / 2, component.boxWidth, component.boxHeight);
            if (collision) {
                // Push the player back out of the overlapped component
                switch (facing) {
                    case 0: {
                        this.posY = component.posY + this.boxHeight / 2 + component.boxHeight / 2 + 1;
                        break;
                    }
                    case 1: {
                        this.posY = component.posY - component.boxHeight / 2 - this.boxHeight / 2 - 1;
                        break;
                    }
                    case 2: {
                        this.posX = component.posX + component.boxWidth / 2 + this.boxWidth / 2 + 1;
                        break;
                    }
                    case 3: {
                        // Moving right into a component at x 200 with width 20, a 26-wide player
                        // lands at 200-13-10-1 = 176, one pixel clear of it.
                        this.posX = component.posX - this.boxWidth / 2 - component.boxWidth / 2 - 1;
                        break;
                    }
                    default:
                        break;
                }
                this.updateBounds();
            }
            ++n5;
        }
        this.updateBounds();
        // Snap against blocked tiles and slide around corners
        if (facing == 0 && (!Camera.isWalkable(this.topMid) || !Camera.isWalkable(this.topLeft) || !Camera.isWalkable(this.topRight))) {
            this.posY = this.posY + Camera.tileHeight - (this.posY - this.boxHeight / 2) % Camera.tileHeight;
            if (Camera.isWalkable(this.topMid)) {
                if (Camera.isWalkable(this.topLeft)) {
                    this.moveAndCollide(-3, 0, (byte)2);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.leftMid) || !Camera.isWalkable(this.bottomLeft)) {
                        this.moveAndCollide(3, 0, (byte)3);
                    }
                } else if (Camera.isWalkable(this.topRight)) {
                    this.moveAndCollide(3, 0, (byte)3);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.rightMid) || !Camera.isWalkable(this.bottomRight)) {
                        this.moveAndCollide(-3, 0, (byte)2);
                    }
                }
            }
        }
        // Moving down puts the bottom one pixel above the tile boundary: with 16-pixel tiles and
        // the bottom at 53, y drops by 5 + 1, so the bottom sits at 47. The corner slide then
        // works as it does for up.
        if (facing == 1 && (!Camera.isWalkable(this.bottomMid) || !Camera.isWalkable(this.bottomLeft) || !Camera.isWalkable(this.bottomRight))) {
            this.posY = this.posY - (this.posY + this.boxHeight / 2) % Camera.tileHeight - 1;
            if (Camera.isWalkable(this.bottomMid)) {
                if (Camera.isWalkable(this.bottomLeft)) {
                    this.moveAndCollide(-3, 0, (byte)2);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.leftMid) || !Camera.isWalkable(this.topLeft)) {
                        this.moveAndCollide(3, 0, (byte)3);
                    }
                } else if (Camera.isWalkable(this.bottomRight)) {
                    this.moveAndCollide(3, 0, (byte)3);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.rightMid) || !Camera.isWalkable(this.topRight)) {
                        this.moveAndCollide(-3, 0, (byte)2);
                    }
                }
            }
        }
        // Moving left puts the left edge on the next tile boundary to the right. A blocked corner
        // with an open middle slides the player 3 pixels up or down.
        if (facing == 2 && (!Camera.isWalkable(this.leftMid) || !Camera.isWalkable(this.topLeft) || !Camera.isWalkable(this.bottomLeft))) {
            this.posX = this.posX + Camera.tileWidth - (this.posX - this.boxWidth / 2) % Camera.tileWidth;
            if (Camera.isWalkable(this.leftMid)) {
                if (Camera.isWalkable(this.topLeft)) {
                    this.moveAndCollide(0, -3, (byte)0);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.topMid) || !Camera.isWalkable(this.topRight)) {
                        this.moveAndCollide(0, 3, (byte)1);
                    }
                } else if (Camera.isWalkable(this.bottomLeft)) {
                    this.moveAndCollide(0, 3, (byte)1);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.bottomMid) || !Camera.isWalkable(this.bottomRight)) {
                        this.moveAndCollide(0, -3, (byte)0);
                    }
                }
            }
        }
        // Moving right puts the right edge one pixel left of its tile boundary. A blocked corner
        // with an open middle slides the player 3 pixels up or down.
        if (facing == 3 && (!Camera.isWalkable(this.rightMid) || !Camera.isWalkable(this.topRight) || !Camera.isWalkable(this.bottomRight))) {
            this.posX = this.posX - (this.posX + this.boxWidth / 2) % Camera.tileWidth - 1;
            if (Camera.isWalkable(this.rightMid)) {
                if (Camera.isWalkable(this.topRight)) {
                    this.moveAndCollide(0, -3, (byte)0);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.topMid) || !Camera.isWalkable(this.topLeft)) {
                        this.moveAndCollide(0, 3, (byte)1);
                    }
                } else if (Camera.isWalkable(this.bottomRight)) {
                    this.moveAndCollide(0, 3, (byte)1);
                    this.updateBounds();
                    if (!Camera.isWalkable(this.bottomMid) || !Camera.isWalkable(this.bottomLeft)) {
                        this.moveAndCollide(0, -3, (byte)0);
                    }
                }
            }
        }
        // A movement effect is added only when the position actually changed. Its offset depends
        // on the stored facing, so the recursive slide calls add effects of their own.
        if (this.previousPosX != this.posX || this.previousPosY != this.posY) {
            this.updateBounds();
            switch (this.facing) {
                case 0: {
                    this.game.addEffect(this.posX, this.posY + 40, this.facing);
                    return;
                }
                case 1: {
                    this.game.addEffect(this.posX, this.posY - 1, this.facing);
                    return;
                }
                case 2: {
                    this.game.addEffect(this.posX + this.boxWidth / 2 + 7, this.posY + 30, this.facing);
                    return;
                }
                case 3: {
                    this.game.addEffect(this.posX - this.boxWidth / 2 - 7, this.posY + 30, this.facing);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reports no blocking for any arguments; tile blocking is handled inside `moveAndCollide`.
     */
    final boolean isBlocked(int x, int y, int direction, int facing) {
        return false;
    }

    /**
     * Removes finished shells, runs the helper when stat 4 is above 0, and applies round and
     * game-over flags. It then advances the state machine: states 1 and 3 return to 2 while
     * dashing, otherwise to 0, once their animation ends. A pending hit is applied last, so it
     * overrides any transition made in the same call.
     */
    public final void checkCollisions() {
        if (Game.inMenu) {
            return;
        }
        if (!Player2.shells.isEmpty()) {
            int i = 0;
            while (i < shells.size()) {
                // Removing a finished shell puts the refill back into phase 1.
                if (((Enemy) shells.elementAt(i)).shouldRemove()) {
                    shells.removeElementAt(i);
                    if (this.phase == 0) {
                        this.phase = 1;
                    }
                }
                ++i;
            }
        }
        if (this.getStat(4) > 0 && Game.state == 1) {
            this.helperTank.checkCollisions();
        }
        if (this.game.roundOver) {
            this.setState((byte)0);
            this.updateState();
            this.game.roundOver = false;
        }
        // Game over forces state 4 on every call while the flag stays set.
        if (this.game.gameOver) {
            this.setState((byte)4);
            this.updateState();
        }
        switch (this.getState()) {
            case 1: {
                if (!this.frameEnded) break;
                if (this.dashing) {
                    this.setState((byte)2);
                    this.updateState();
                    break;
                }
                this.setState((byte)0);
                this.updateState();
                break;
            }
            case 3: {
                if (!this.frameEnded) break;
                if (this.dashing) {
                    this.setState((byte)2);
                    this.updateState();
                    break;
                }
                this.setState((byte)0);
                this.updateState();
                break;
            }
            // The end of the state-4 animation waits for the message lines to empty before it sets
            // `finished`.
            case 4: {
                if (!this.frameEnded) break;
                if (this.msgLines.size() != 0) break;
                finished = true;
                this.idleTicks = 0;
                break;
            }
            default:
                break;
        }
        if (this.hurt) {
            this.setState((byte)1);
            this.updateState();
            this.hurt = false;
        }
        if (((!this.dashing ? 1 : 0) & (!this.wasIdle ? 1 : 0)) != 0) {
            System.currentTimeMillis();
            this.wasIdle = true;
            return;
        }
        this.wasIdle = false;
    }

    /**
     * The animation index is `getStat(3) * 13` plus a base number, so each level of stat 3 uses
     * its own block of 13 animations. For example, `getStat(3)` of 2 in state 0 facing down gives
     * 26 + 1 = 27. Left reuses the right-facing animation with `flipX` set.
     */
    public final void updateState() {
        int animSlot = this.getStat(3);
        switch (this.getState()) {
            case 0: {
                switch (this.facing) {
                    case 0: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animAttack);
                        return;
                    }
                    case 1: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animWalk);
                        return;
                    }
                    case 2: {
                        this.flipX = true;
                        this.setAnimation(animSlot * 13 + this.animStand);
                        return;
                    }
                    case 3: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animStand);
                        return;
                    }
                }
                return;
            }
            case 1: {
                switch (this.facing) {
                    case 0: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animPose);
                        return;
                    }
                    case 1: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animIdle);
                        return;
                    }
                    case 2: {
                        this.flipX = true;
                        this.setAnimation(animSlot * 13 + this.animTurn);
                        return;
                    }
                    case 3: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animTurn);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (this.facing) {
                    case 0: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animHurt);
                        return;
                    }
                    case 1: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animDie);
                        return;
                    }
                    case 2: {
                        this.flipX = true;
                        this.setAnimation(animSlot * 13 + this.animCast);
                        return;
                    }
                    case 3: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animCast);
                        return;
                    }
                }
                return;
            }
            case 3: {
                switch (this.facing) {
                    case 0: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animRun);
                        break;
                    }
                    case 1: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animJump);
                        break;
                    }
                    case 2: {
                        this.flipX = true;
                        this.setAnimation(animSlot * 13 + this.animBlock);
                        break;
                    }
                    case 3: {
                        this.flipX = false;
                        this.setAnimation(animSlot * 13 + this.animBlock);
                        break;
                    }
                }
                // Once the firing animation has ended, the state falls back to 0 and the idle
                // animation is chosen in the same call.
                if (!this.frameEnded) return;
                this.setState((byte)0);
                this.updateState();
                return;
            }
            // State 4 uses one animation for every facing and clears the flip.
            case 4: {
                this.setAnimation(animSlot * 13 + this.animGuard);
                this.flipX = false;
                return;
            }
        }
    }

    final class Marker {
    }
}
