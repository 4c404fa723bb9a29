import javax.microedition.lcdui.Graphics;

/**
 * Holds shared position, motion and timing state for components; subclasses supply the per-tick
 * update and drawing.
 */
public abstract class BaseComponent extends Sprite2 {
    int state;
    int timer;
    boolean active = false;
    /**
     * Two-element arrays hold the X and Y values.
     */
    int[] currentPos = new int[2];
    int[] startPos = new int[2];
    int[] targetPos = new int[2];
    int[] lastPos = new int[2];
    int[] offset = new int[2];
    int[] velocity = new int[2];
    int[] anchor = new int[2];
    int[] size = new int[2];
    int frameIndex;
    boolean visible;
    int direction;
    boolean finished;
    int speed;
    public byte kind;
    int delay;
    int counter;
    int width;
    int height;
    int minValue;
    int maxValue;

    abstract void advance(int delta);

    abstract void paint2(Graphics graphics);

    /**
     * Reports the inherited Sprite2 position, not currentPos.
     */
    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }
}
