import javax.microedition.lcdui.Graphics;

/**
 * Holds shared position, motion and timing state for components; subclasses supply the per-tick
 * update and drawing.
 */
public abstract class BaseComponent extends Sprite2 {
    int timer;
    boolean active = false;
    /**
     * Two-element arrays hold the X and Y values.
     */
    int[] acceleration = new int[2];
    int[] startPos = new int[2];
    int[] target = new int[2];
    int[] endPos = new int[2];
    int[] bounds = new int[2];
    int[] velocity = new int[2];
    int[] origin = new int[2];
    int[] size = new int[2];
    boolean visible;
    boolean pressed;
    int speed;
    public byte kind;
    int counter;
    int width;
    int height;
    int minValue;
    int maxValue;
    /**
     * Health and its maximum; posX2/posY2 the hitbox size; alpha the damage of this unit's shots;
     * dirty a hit taken this frame; hitX the trailing health-bar value, hitWidth its drain per
     * frame, index the bar height and focus its top.
     */
    int hitY;
    int hitHeight;
    int posX2;
    int posY2;
    int alpha;
    boolean dirty;
    int hitX;
    int hitWidth;
    int index;
    int focus;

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
