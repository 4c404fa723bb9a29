import javax.microedition.lcdui.Graphics;

/**
 * Holds shared position, motion and timing state for components; subclasses supply the per-tick
 * update and drawing.
 */
public abstract class BaseComponent extends Sprite2 {
    int moveSpeed;
    boolean retired = false;
    /**
     * Two-element arrays hold the X and Y values.
     */
    int[] rightMid = new int[2];
    int[] topMid = new int[2];
    int[] topLeft = new int[2];
    int[] bottomMid = new int[2];
    int[] bottomRight = new int[2];
    int[] leftMid = new int[2];
    int[] topRight = new int[2];
    int[] bottomLeft = new int[2];
    boolean visible;
    boolean killed;
    int speed;
    public byte kind;
    int counter;
    int width;
    int height;
    int minValue;
    int maxValue;
    /**
     * Health and its maximum; boxWidth/boxHeight the hitbox size; shotDamage the damage of this unit's shots;
     * hurt a hit taken this frame; trailingHealth the trailing health-bar value, barDrain its drain per
     * frame, barHeight the bar height and barTop its top.
     */
    int health;
    int maxHealth;
    int boxWidth;
    int boxHeight;
    int shotDamage;
    boolean hurt;
    int trailingHealth;
    int barDrain;
    int barHeight;
    int barTop;

    abstract void takeDamage(int delta);

    abstract void paintShots(Graphics graphics);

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
