/**
 * Thread that makes its owning canvas switch to the current screen state.
 */
final class ScreenThread extends Thread {
    private final GameCanvas owner;

    ScreenThread(GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.setScreen(GameCanvas.screenState);
    }
}
