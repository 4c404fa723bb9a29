/*
 * The game's one Canvas: it owns the 100 ms frame loop, the screens around a stage (start-up
 * loading, level select, stage loading, play, the sub menu over the frozen game, credits), the key
 * state read by the game classes, the record-store saves and the shared drawing helpers.
 * Heavy screen work (start-up loads, stage restart) runs on a ScreenThread through setScreen;
 * every screen change asked for by the game is queued in pendingScreen and applied by the loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends ResourceLoader implements Runnable {
    static final int SCREEN_START = 0;
    static final int SCREEN_SELECT = 1;
    static final int SCREEN_STAGE = 2;
    static final int SCREEN_PLAY = 3;
    static final int SCREEN_CREDITS = 4;
    static final int SCREEN_SUBMENU = 9;

    static GameCanvas canvasRef;
    static int screenState = SCREEN_START;
    /** Screen to switch to at the start of the next frame, -1 for none. */
    private static volatile int pendingScreen = -1;

    private static final int FRAME_MS = 100;
    private static final int START_STEPS = 7;
    private static final int SELECT_ROWS = 7;
    private static final int PANEL_COLOR = 0x1C2838;
    private static final Font FONT = Font.getDefaultFont();
    private static final Random RANDOM = new Random();
    private static final String GAME_STORE = "tankGame";
    private static final String ATTR_STORE = "tankAttr";
    /** Shake offsets, indexed by the frames left. */
    private static final int[] SHAKE = {0, 1, -2, 2, -3, 3, -4};
    private static final String[] SUB_ITEMS = {"继续游戏", "退出游戏"};
    private static final String CREDITS =
            "恭喜通关！\n\n你已完成全部关卡。\n\n制作：坦克游戏开发组\n\n感谢游玩！";

    // Key bits: digits 0-9 use their own value.
    private static final int K_POUND = 10, K_LSOFT = 11, K_RSOFT = 12, K_UP = 13, K_DOWN = 14,
            K_LEFT = 15, K_RIGHT = 16, K_FIRE = 17, K_OTHER = 18;
    /** Presses since the last frame start, the presses of this frame, and keys down now. */
    private static int incoming;
    private static int pressed;
    private static int held;
    private static boolean digitPressed;

    static byte[] levelStars;
    static int levelCount;
    static int loadCounter;
    /** Step count that fills the progress bar. */
    private static int loadMax = START_STEPS;
    private static int stageSteps = 40;

    static Image shadowImage;
    static Image[] helperShadows;
    static Image poundImage;
    static Image poundPanelImage;
    Image newCancelImage;
    Image topLeftImage;
    Image bottomLeftImage;
    Image topBarImage;
    Image leftBarImage;
    Image bottomBarImage;
    Image digitsImage;
    /** Game.paint's last picture (play draws into it, the sub menu shows it). */
    Image cachedScreen;
    /** Gradient behind the level select and credits; Game.restart frees it. */
    Image cachedBackground;

    static int dialogY;
    static int hintY;
    static int animOffset;
    static int frameCounter;
    static boolean tankMode;
    static boolean showTank;
    static boolean soundOn = true;
    static final int tankTypeCount = 3;

    BaseComponent[] rankList;
    PlayerTank playerTank;

    private static Player music;
    private static String[] scrollLines;
    private static int scrollTick;
    private static int shakeFrames;
    private static int shakeDir;

    private final Object lock = new Object();
    private volatile Thread frameThread;
    private boolean started;
    private Game game;
    private int ticks;
    private int selIndex;
    private int selTop;
    private int subIndex;
    private String[] creditLines;
    private int cursorX, cursorY, cursorDir;
    private boolean cursorOn;

    public GameCanvas() {
        canvasRef = this;
        setFullScreenMode(true);
    }

    // ---------------------------------------------------------------- frame loop and screens

    /** Starts the start-up load once and the frame thread if it is not running. */
    public void showNotify() {
        synchronized (lock) {
            if (!started) {
                started = true;
                new ScreenThread(this).start();
            }
            if (frameThread == null) {
                frameThread = new Thread(this);
                frameThread.start();
            }
        }
    }

    /** Stops the frame thread; hiding during play opens the sub menu. */
    public void hideNotify() {
        if (screenState == SCREEN_PLAY && pendingScreen < 0) {
            Game.openSubMenu();
        }
        synchronized (lock) {
            frameThread = null;
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (frameThread == me) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: takes the keys pressed since the last one, applies a queued screen, runs the
     * screen's logic (on play Game.runEvents, Game.updateScreen and Game.paint into cachedScreen),
     * shows the result and clears the keys pressed this frame.
     */
    final void frame() {
        pressed = incoming;
        incoming = 0;
        if (digitPressed) {
            digitPressed = false;
            if (Game.inMenu) {
                Game.checkSecretCode();
            }
        }
        if (pendingScreen >= 0) {
            int s = pendingScreen;
            pendingScreen = -1;
            changeScreen(s);
        }
        switch (screenState) {
        case SCREEN_PLAY:
            game.runEvents();
            game.updateScreen();
            if (cachedScreen == null) {
                cachedScreen = Image.createImage(240, 320);
            }
            game.paint(cachedScreen.getGraphics());
            if (shakeFrames > 0) {
                shakeFrames--;
            }
            break;
        case SCREEN_SELECT:
            tickLevelSelect();
            break;
        case SCREEN_SUBMENU:
            tickSubMenu();
            break;
        case SCREEN_CREDITS:
            if (isAnyKeyPressed()) {
                changeScreen(SCREEN_SELECT);
            }
            break;
        }
        ticks++;
        repaint();
        serviceRepaints();
        clearKeyState();
    }

    /** Applies a screen in the frame thread; stage loading starts its ScreenThread. */
    private void changeScreen(int s) {
        boolean wasPlaying = screenState == SCREEN_PLAY || screenState == SCREEN_SUBMENU;
        if (wasPlaying && (s == SCREEN_SELECT || s == SCREEN_CREDITS)) {
            game.clearImages();
            stopMusic();
            cachedScreen = null;
            System.gc();
        }
        if (s == SCREEN_SUBMENU) {
            subIndex = 0;
        }
        screenState = s;
        if (s == SCREEN_STAGE) {
            new ScreenThread(this).start();
        }
    }

    /** The heavy work of a loading screen, run on a ScreenThread; queues the next screen. */
    final void setScreen(int s) {
        if (s == SCREEN_START) {
            loadMax = START_STEPS;
            setProgress(0, false);
            ResourceLoader.loadStageData("/dat/stage.dat");
            loadScripts("/dat/script.dat");
            showLoadStep(loadCounter++);
            loadPageData("/dat/page.dat");
            loadNameTable("/dat/name.dat");
            loadKeyTable("/dat/key.dat");
            loadTextTable("/dat/text.dat");
            showLoadStep(loadCounter++);
            Player2.loadUpgradeData("/dat/level.dat");
            Sprite.loadData("/dat/shot.dat");
            showLoadStep(loadCounter++);
            Monster2.loadStats("/dat/object.dat");
            Monster2.loadKindStats("/dat/kind.dat");
            showLoadStep(loadCounter++);
            loadAttributes();
            loadGame();
            showLoadStep(loadCounter++);
            poundImage = loadImage("/ui/pound.io");
            poundPanelImage = loadImage("/ui/poundPanel.io");
            newCancelImage = loadImage("/ui/newCancel.io");
            digitsImage = loadImage("/ui/digits.io");
            showLoadStep(loadCounter++);
            topLeftImage = loadImage("/ui/frameTL.io");
            bottomLeftImage = loadImage("/ui/frameBL.io");
            topBarImage = loadImage("/ui/frameTop.io");
            leftBarImage = loadImage("/ui/frameLeft.io");
            bottomBarImage = loadImage("/ui/frameBottom.io");
            showLoadStep(loadCounter++);
            setProgress(loadCounter, true);
            pendingScreen = SCREEN_SELECT;
        } else if (s == SCREEN_STAGE) {
            loadMax = stageSteps;
            frameCounter = 0;
            if (game == null) {
                game = new Game();
                game.targetImage = loadImage("/ui2/target.io");
                game.targetShadow = loadImage("/ui2/targetShadow.io");
            }
            game.restart();
            stageSteps = loadMax;
            if (soundOn) {
                playMusic();
            }
            pendingScreen = SCREEN_PLAY;
        }
    }

    static void gotoLevelSelect() {
        pendingScreen = SCREEN_SELECT;
    }

    static void gotoSubMenu() {
        pendingScreen = SCREEN_SUBMENU;
    }

    static void gotoCredits() {
        pendingScreen = SCREEN_CREDITS;
    }

    private void tickLevelSelect() {
        if (levelCount > 0) {
            if (isActionUp()) {
                selIndex = (selIndex + levelCount - 1) % levelCount;
            } else if (isActionDown()) {
                selIndex = (selIndex + 1) % levelCount;
            } else if (isActionFire()) {
                Game.stage = selIndex;
                changeScreen(SCREEN_STAGE);
                return;
            }
            // keep the choice inside the visible rows
            if (selIndex < selTop) {
                selTop = selIndex;
            } else if (selIndex >= selTop + SELECT_ROWS) {
                selTop = selIndex - SELECT_ROWS + 1;
            }
        }
        if (isKeyLeftSoft()) {
            quit();
        }
    }

    private void tickSubMenu() {
        if (isActionUp() || isActionDown()) {
            subIndex = 1 - subIndex;
        } else if (isKeyLeftSoft() || (isActionFire() && subIndex == 0)) {
            Game.subMenuOpen = false;
            changeScreen(SCREEN_PLAY);
        } else if (isActionFire()) {
            quit();
        }
    }

    private void quit() {
        frameThread = null;
        stopMusic();
        AppMidlet.quitApp();
    }

    // ---------------------------------------------------------------- loading progress

    /** Records a finished load step and repaints the progress bar. */
    static void showLoadStep(int step) {
        if (step + 1 > loadCounter) {
            loadCounter = step + 1;
        }
        canvasRef.repaint();
    }

    /** Sets the progress; done marks a full bar, and its value sizes the next bar. */
    static void setProgress(int value, boolean done) {
        loadCounter = value;
        if (done && value > 0) {
            loadMax = value;
        }
        canvasRef.repaint();
    }

    // ---------------------------------------------------------------- painting

    protected void paint(Graphics g) {
        resetClip(g);
        switch (screenState) {
        case SCREEN_PLAY:
            paintPlay(g);
            break;
        case SCREEN_SUBMENU:
            paintSubMenu(g);
            break;
        case SCREEN_SELECT:
            paintLevelSelect(g);
            break;
        case SCREEN_CREDITS:
            paintCredits(g);
            break;
        default:
            paintLoading(g);
        }
    }

    /** Shows the frame's picture of the game, shaken, then the cursor. */
    private void paintPlay(Graphics g) {
        Image buf = cachedScreen;
        if (buf == null) {
            return;
        }
        int d = SHAKE[shakeFrames];
        int dx = shakeDir >= 2 ? d : 0;
        int dy = shakeDir < 2 ? d : 0;
        if (d != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        g.translate(dx, dy);
        g.drawImage(buf, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.translate(-dx, -dy);
        if (cursorOn) {
            drawCursor(g);
        }
    }

    private void paintSubMenu(Graphics g) {
        if (cachedScreen != null) {
            g.drawImage(cachedScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        fillGradientRect(g, 50, 110, 140, 90, 0x4A7A8B, 0x395370);
        g.setColor(0xFFFFFF);
        g.drawRect(50, 110, 139, 89);
        g.drawString("暂停", 120, 116, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < SUB_ITEMS.length; i++) {
            int y = 144 + i * 24;
            if (i == subIndex) {
                g.setColor(0xFFE040);
                g.fillTriangle(68, y + 2, 68, y + 12, 76, y + 7);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(SUB_ITEMS[i], 120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintLevelSelect(Graphics g) {
        paintMenuBackground(g);
        g.setColor(0xFFFFFF);
        g.drawString("选择关卡", 120, 16, Graphics.TOP | Graphics.HCENTER);
        if (levelCount == 0) {
            g.drawString("没有关卡", 120, 150, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = selTop; i < levelCount && i < selTop + SELECT_ROWS; i++) {
            int y = 56 + (i - selTop) * 32;
            if (i == selIndex) {
                fillGradientRect(g, 20, y, 200, 26, 0x4A7A8B, 0x395370);
                g.setColor(0xFFE040);
                g.fillTriangle(26, y + 7, 26, y + 19, 34, y + 13);
            }
            g.setColor(0xFFFFFF);
            g.drawString("第" + (i + 1) + "关", 44, y + 13 - textHeight() / 2, Graphics.TOP | Graphics.LEFT);
            int stars = levelStars != null && i < levelStars.length ? levelStars[i] : 0;
            for (int k = 0; k < 3; k++) {
                g.setColor(k < stars ? 0xFFD020 : 0x506070);
                g.drawString("★", 150 + k * 22, y + 13 - textHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString("退出", 4, 318, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("5键开始", 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintCredits(Graphics g) {
        paintMenuBackground(g);
        if (creditLines == null) {
            creditLines = wrapText(CREDITS, 200);
        }
        g.setColor(0xFFFFFF);
        int y = 160 - creditLines.length * textHeight() / 2;
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], 120, y + i * textHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("按任意键返回", 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void paintLoading(Graphics g) {
        g.setColor(PANEL_COLOR);
        g.fillRect(0, 0, 240, 320);
        int max = loadMax > 0 ? loadMax : 1;
        int n = loadCounter < 0 ? 0 : (loadCounter > max ? max : loadCounter);
        g.setColor(0xFFFFFF);
        if (screenState == SCREEN_STAGE) {
            g.drawString("第" + (Game.stage + 1) + "关", 120, 130, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("加载中…", 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(40, 180, 160, 10);
        g.setColor(0x30C030);
        g.fillRect(42, 182, 157 * n / max, 7);
        g.setColor(0xFFFFFF);
        g.drawString(n * 100 / max + "%", 120, 196, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintMenuBackground(Graphics g) {
        Image bg = cachedBackground;
        if (bg == null) {
            bg = Image.createImage(240, 320);
            fillGradientRect(bg.getGraphics(), 0, 0, 240, 320, 0x2A4A6A, 0x0C1420);
            cachedBackground = bg;
        }
        g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows a small pointer at (x,y) after the game picture until the next key press. */
    void setCursor(int x, int y, int dir, boolean on) {
        cursorX = x;
        cursorY = y;
        cursorDir = dir;
        cursorOn = on;
    }

    /** Pointer tip at the cursor: 0 points left, 1 up, 2 right, 3 down; it bobs 0..2 pixels. */
    private void drawCursor(Graphics g) {
        int b = ticks / 2 % 3;
        int x = cursorX;
        int y = cursorY;
        g.setColor(0xFFE040);
        switch (cursorDir) {
        case 0:
            g.fillTriangle(x + b, y, x + b + 8, y - 5, x + b + 8, y + 5);
            break;
        case 1:
            g.fillTriangle(x, y + b, x - 5, y + b + 8, x + 5, y + b + 8);
            break;
        case 2:
            g.fillTriangle(x - b, y, x - b - 8, y - 5, x - b - 8, y + 5);
            break;
        default:
            g.fillTriangle(x, y - b, x - 5, y - b - 8, x + 5, y - b - 8);
        }
    }

    /** Shakes the play view for a few frames along the axis of dir (0/1 vertical, 2/3 horizontal). */
    static void setShakeMode(int dir) {
        shakeDir = dir;
        shakeFrames = SHAKE.length - 1;
    }

    // ---------------------------------------------------------------- input

    /** Records the press for the next frame; a new digit press is checked against the secret code there. */
    protected void keyPressed(int keyCode) {
        cursorOn = false;
        int bit = keyBit(keyCode);
        if (bit <= 9 && (held & (1 << bit)) == 0) {
            digitPressed = true;
        }
        held |= 1 << bit;
        incoming |= 1 << bit;
    }

    protected void keyReleased(int keyCode) {
        held &= ~(1 << keyBit(keyCode));
    }

    /** Digits, pound and soft keys by code; other keys by game action. */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_POUND) {
            return K_POUND;
        }
        if (keyCode == -6) {
            return K_LSOFT;
        }
        if (keyCode == -7) {
            return K_RSOFT;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP:
            return K_UP;
        case DOWN:
            return K_DOWN;
        case LEFT:
            return K_LEFT;
        case RIGHT:
            return K_RIGHT;
        case FIRE:
            return K_FIRE;
        }
        return K_OTHER;
    }

    private static boolean isPressed(int bit) {
        return (pressed & (1 << bit)) != 0;
    }

    /** Down now, or pressed this frame (so a short tap is seen once). */
    private static boolean isHeld(int bit) {
        return ((held | pressed) & (1 << bit)) != 0;
    }

    static void clearKeyState() {
        pressed = 0;
    }

    static boolean isKey0() { return isPressed(0); }
    static boolean isKey1() { return isPressed(1); }
    static boolean isKey2() { return isPressed(2); }
    static boolean isKey3() { return isPressed(3); }
    static boolean isKey4() { return isPressed(4); }
    static boolean isKey5() { return isPressed(5); }
    static boolean isKey6() { return isPressed(6); }
    static boolean isKey7() { return isPressed(7); }
    static boolean isKey8() { return isPressed(8); }
    static boolean isKey9() { return isPressed(9); }
    static boolean isKeyPound() { return isPressed(K_POUND); }
    static boolean isKeyLeftSoft() { return isPressed(K_LSOFT); }
    static boolean isKeyRightSoft() { return isPressed(K_RSOFT); }
    static boolean isActionFire() { return isPressed(K_FIRE) || isPressed(5); }
    static boolean isActionLeft() { return isPressed(K_LEFT) || isPressed(4); }
    static boolean isActionRight() { return isPressed(K_RIGHT) || isPressed(6); }
    static boolean isActionDown() { return isPressed(K_DOWN) || isPressed(8); }
    static boolean isActionUp() { return isPressed(K_UP) || isPressed(2); }
    static boolean isAnyKeyPressed() { return pressed != 0; }

    static boolean isUpHeld() { return isHeld(K_UP); }
    static boolean isDownHeld() { return isHeld(K_DOWN); }
    static boolean isLeftHeld() { return isHeld(K_LEFT); }
    static boolean isRightHeld() { return isHeld(K_RIGHT); }
    static boolean isUpKeyDown() { return isHeld(2); }
    static boolean isDownKeyDown() { return isHeld(8); }
    static boolean isLeftKeyDown() { return isHeld(4); }
    static boolean isRightKeyDown() { return isHeld(6); }
    static boolean isFireHeld() { return isHeld(K_FIRE) || isHeld(5); }

    // ---------------------------------------------------------------- progress and saves

    /** Stars by play time against the stage's minute thresholds; the best result is kept. */
    static void markLevelCleared(int stage) {
        if (levelStars == null || stage < 0 || stage >= levelStars.length) {
            return;
        }
        int minutes = Game.instance.elapsedMinutes;
        short[] row = ResourceLoader.stageData[stage];
        byte stars = (byte) (minutes < row[0] ? 3 : (minutes < row[1] ? 2 : 1));
        if (stars > levelStars[stage]) {
            levelStars[stage] = stars;
        }
    }

    static boolean isAllCleared() {
        if (levelStars == null || levelStars.length == 0) {
            return false;
        }
        for (int i = 0; i < levelStars.length; i++) {
            if (levelStars[i] <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Saves cash (the real cash, prevCash, during the stage-0 run) and the stars. */
    static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Game.fastForward ? Game.prevCash : Game.cash);
            int n = levelStars == null ? 0 : levelStars.length;
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                out.writeByte(levelStars[i]);
            }
            out.close();
            writeStore(GAME_STORE, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Loads cash and stars; with nothing saved the cash is the default (the real cash in stage 0). */
    static void loadGame() {
        byte[] data = readStore(GAME_STORE);
        if (data == null) {
            Game.cash = Game.fastForward ? Game.prevCash : 0;
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Game.cash = in.readInt();
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                byte stars = in.readByte();
                if (levelStars != null && i < levelStars.length) {
                    levelStars[i] = stars;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Saves the upgrade levels, one byte each. */
    static void saveAttributes() {
        int[] levels = Player2.upgradeLevels;
        byte[] data = new byte[levels.length];
        for (int i = 0; i < levels.length; i++) {
            data[i] = (byte) levels[i];
        }
        writeStore(ATTR_STORE, data);
    }

    /** Loads the upgrade levels; levels not saved are 0. */
    static void loadAttributes() {
        byte[] data = readStore(ATTR_STORE);
        int[] levels = Player2.upgradeLevels;
        for (int i = 0; i < levels.length; i++) {
            levels[i] = data != null && i < data.length ? data[i] : 0;
        }
    }

    /** Writes data as record 1 of the store, creating it when missing. */
    private static void writeStore(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    /** Record 1 of the store, or null when nothing is saved. */
    private static byte[] readStore(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------- data

    /**
     * rankList = the scripted units: the player (type id 0) and the stage's monsters, never a null
     * entry; playerTank = the player's helper tank.
     */
    void refreshRankList() {
        rankList = new BaseComponent[Game.units.length + 1];
        rankList[0] = Game.player;
        System.arraycopy(Game.units, 0, rankList, 1, Game.units.length);
        playerTank = Game.player.helperTank;
    }

    /** Loads tank bank i (/tank/t{i}.ct + .pkg) into Sprite2.allSheets/frameSets once. */
    static void loadTankBank(int i) {
        if (Sprite2.allSheets == null) {
            Sprite2.allSheets = new Sheet[tankTypeCount];
        }
        if (Sprite2.frameSets == null) {
            Sprite2.frameSets = new Image[tankTypeCount][];
        }
        if (Sprite2.allSheets[i] == null) {
            Sprite2.allSheets[i] = Sheet.loadSheet("/tank/t" + i + ".ct");
            Sprite2.frameSets[i] = Sheet.loadSheetImages(Sprite2.allSheets[i], "/tank/t" + i + ".pkg", "f");
        }
    }

    /** (Re)starts the looping background tune; any failure leaves the game silent. */
    static void playMusic() {
        stopMusic();
        try {
            InputStream in = canvasRef.getClass().getResourceAsStream("/music/bg.mid");
            music = Manager.createPlayer(in, "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable e) {
            music = null;
        }
    }

    private static void stopMusic() {
        Player p = music;
        music = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }

    /** A random int from lo to hi, both included. */
    static int randomInt(int lo, int hi) {
        return hi <= lo ? lo : lo + RANDOM.nextInt(hi - lo + 1);
    }

    static boolean chance(int percent) {
        return RANDOM.nextInt(100) < percent;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** True when the first rectangle's centre lies inside the second. */
    static boolean isTouchingNarrow(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int cx = x1 + w1 / 2;
        int cy = y1 + h1 / 2;
        return cx >= x2 && cx < x2 + w2 && cy >= y2 && cy < y2 + h2;
    }

    // ---------------------------------------------------------------- drawing helpers

    static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /** Shades the current clip with the dark panel colour on every other line, the picture showing between. */
    static void drawBackground(Graphics g) {
        g.setColor(PANEL_COLOR);
        int x = g.getClipX();
        int y = g.getClipY();
        for (int i = 0; i < g.getClipHeight(); i += 2) {
            g.drawLine(x, y + i, x + g.getClipWidth() - 1, y + i);
        }
    }

    static int textHeight() {
        return FONT.getHeight();
    }

    static int textWidth(String s) {
        return FONT.stringWidth(s);
    }

    /** Splits text into lines no wider than width, breaking between characters and at '\n'. */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            int cw = FONT.charWidth(c);
            if (w + cw > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw;
        }
        lines.addElement(line.toString());
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Fills a rectangle with a vertical gradient from colorTop to colorBottom. */
    static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom) {
        int last = h > 1 ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            int r = mix(colorTop >> 16, colorBottom >> 16, i, last);
            int gr = mix(colorTop >> 8, colorBottom >> 8, i, last);
            int b = mix(colorTop, colorBottom, i, last);
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int mix(int a, int b, int i, int n) {
        a &= 0xFF;
        b &= 0xFF;
        return a + (b - a) * i / n;
    }

    /** A number left-aligned at (x,y); alt draws it red (e.g. a price above the cash). */
    static void drawNumber(Graphics g, int x, int y, int n, boolean alt) {
        drawNum(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), x, y, n,
                alt ? 0xFF4040 : 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A small number: the plain value ends at x (right-aligned); alt is the preview value, drawn
     * green starting at x.
     */
    static void drawNumberSmall(Graphics g, int x, int y, int n, boolean alt) {
        drawNum(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), x, y, n,
                alt ? 0x60FF60 : 0xFFFFFF, Graphics.TOP | (alt ? Graphics.LEFT : Graphics.RIGHT));
    }

    /** A number left-aligned at (x,y) for the floating labels; alt draws it yellow. */
    static void drawNumberMedium(Graphics g, int x, int y, int n, boolean alt) {
        drawNum(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), x, y, n,
                alt ? 0xFFE040 : 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawNum(Graphics g, Font font, int x, int y, int n, int color, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(String.valueOf(n), x, y, anchor);
        g.setFont(FONT);
    }

    private static String twoDigits(int n) {
        if (n < 0) {
            n = 0;
        }
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** "mm:ss" at (x,y) in white. */
    static void drawScorePair(Graphics g, int x, int y, int min, int sec) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString(twoDigits(min) + ":" + twoDigits(sec), x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(FONT);
    }

    /** The countdown panel of a timed stage, top-left at (x,y). */
    static void drawStatsBar(Graphics g, int x, int y, int min, int sec) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = small.getHeight() + 4;
        fillGradientRect(g, x, y, 96, h, 0x8B3A3A, 0x5A1E1E);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 95, h - 1);
        g.setFont(small);
        g.drawString("剩余 " + twoDigits(min) + ":" + twoDigits(sec), x + 48, y + 2, Graphics.TOP | Graphics.HCENTER);
        g.setFont(FONT);
    }

    /** The shop's key hint strip with its top at y. */
    static void drawHintBar(Graphics g, int y) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fillGradientRect(g, 0, y, 240, small.getHeight() + 2, 0x3A5A70, 0x1C2838);
        g.setFont(small);
        g.setColor(0xFFFFFF);
        g.drawString("5键购买  右软键返回", 120, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setFont(FONT);
    }

    /** Lines inside (x,y,w,h) in the current colour; text taller than h scrolls up and restarts. */
    static void drawScrollableText(Graphics g, String[] lines, int x, int y, int w, int h) {
        if (lines == null) {
            return;
        }
        if (lines != scrollLines) {
            scrollLines = lines;
            scrollTick = 0;
        }
        int lh = textHeight();
        int overflow = lines.length * lh - h;
        int off = 0;
        if (overflow > 0) {
            // hold 10 frames, scroll a pixel a frame, hold 20 frames at the end
            off = scrollTick - 10;
            off = off < 0 ? 0 : (off > overflow ? overflow : off);
            if (++scrollTick > overflow + 30) {
                scrollTick = 0;
            }
        }
        g.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lh - off, Graphics.TOP | Graphics.LEFT);
        }
        resetClip(g);
    }

    /** Draws img with its top-left at (x,y); manipulation 8192 mirrors it horizontally. */
    static void drawImageTransformed(Graphics g, Image img, int x, int y, int manipulation) {
        int transform = manipulation == 8192 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A speaker portrait: a flat box (colour from the name) centred on x, top at y, name inside. */
    static void drawTankPreview(Graphics g, String name, int x, int y) {
        int hash = name == null ? 0 : name.hashCode();
        g.setColor((hash & 0x7F7F7F) | 0x303030);
        g.fillRect(x - 28, y, 56, 72);
        g.setColor(0xFFFFFF);
        g.drawRect(x - 28, y, 55, 71);
        if (name != null) {
            g.drawString(name, x, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The row-th w x h strip of src. */
    static Image cropRow(Image src, int w, int h, int row) {
        return src == null ? null : Image.createImage(src, 0, row * h, w, h, 0);
    }
}
