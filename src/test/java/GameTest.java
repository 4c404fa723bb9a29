/*
 * Boots the game headless, waits until its screen-state field reads 1, then loads the job class
 * through the MIDlet's own class loader and calls its static methods by reflection, one per test.
 * The game starts once for the whole class, so every test works on the same running game and its
 * static state. Setup must finish before any test, since it stores the job class and runs the job
 * that captures the canvas. Tests run in name order, and the two-digit numbers keep t10 after t09.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the game once as MicroEmulator runs it, then runs each job of Jobs, which the MIDlet's
 * class loader loads so that it shares the game's classes and resources.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Set by startGame and used by run, so run cannot be called before startGame has loaded it.
     */
    private static Class<?> jobs;

    @BeforeClass
    public static void startGame() throws Throwable {
        // The poll below waits for the game itself to reach the level select.
        org.microemu.app.Headless.main(new String[] {"AppMidlet"});
        // The game's classes must come from this loader: a copy loaded by the test's loader would
        // have separate statics and would not see the running game.
        ClassLoader cl = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Read by reflection because this test class is not loaded by the MIDlet's loader.
        Field screen = cl.loadClass("GameCanvas").getDeclaredField("screenState");
        screen.setAccessible(true);
        // A 30 second limit, polled every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (screen.getInt(null) != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level select never appeared");
            }
            Thread.sleep(20);
        }
        jobs = cl.loadClass("Jobs");
        // Runs before any test, so every job finds the canvas and key codes already set.
        run("setup");
    }

    private static void run(String name) throws Throwable {
        Method m = jobs.getDeclaredMethod(name);
        m.setAccessible(true);
        try {
            // A null receiver, because each job is a static method.
            m.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the job's own error so a failed check shows its message and not the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    @Test public void t01_start() throws Throwable { run("start"); }
    @Test public void t02_levelSelect() throws Throwable { run("levelSelect"); }
    @Test public void t03_drive() throws Throwable { run("drive"); }
    @Test public void t04_fire() throws Throwable { run("fire"); }
    @Test public void t05_monsters() throws Throwable { run("monsters"); }
    @Test public void t06_shieldAndDash() throws Throwable { run("shieldAndDash"); }
    @Test public void t07_helperTank() throws Throwable { run("helperTank"); }
    @Test public void t08_upgradeShop() throws Throwable { run("upgradeShop"); }
    @Test public void t09_scriptedEvents() throws Throwable { run("scriptedEvents"); }
    @Test public void t10_missionComplete() throws Throwable { run("missionComplete"); }
    @Test public void t11_timedStage() throws Throwable { run("timedStage"); }
    @Test public void t12_pause() throws Throwable { run("pause"); }
    @Test public void t13_progressKept() throws Throwable { run("progressKept"); }
    @Test public void t14_credits() throws Throwable { run("credits"); }
    @Test public void t15_scriptConditions() throws Throwable { run("scriptConditions"); }
    @Test public void t16_scriptedShopAndStage0Run() throws Throwable { run("scriptedShop"); }
    @Test public void t17_wrapText() throws Throwable { run("wrapText"); }
    @Test public void t18_sheetParsing() throws Throwable { run("sheetParsing"); }
    @Test public void t19_mapAndTiles() throws Throwable { run("mapAndTiles"); }
    @Test public void t20_tutorialReplay() throws Throwable { run("tutorialReplay"); }
    @Test public void t21_leftoverEffect() throws Throwable { run("leftoverEffect"); }
    @Test public void t22_mapObjects() throws Throwable { run("mapObjects"); }
}
