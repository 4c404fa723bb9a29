/*
 * A straight-flying bullet: the constructor reads its speed from its type, draw both advances and
 * renders it, and shouldRemove decides each frame whether it should be dropped. Position lives in
 * posX/posY, and updateCorners rebuilds the box corners from it before every collision test.
 * loadImages must have filled the shared frames, and piercing must be set, before bullets are drawn
 * or tested. Tile hits queue Projectile effects in Player2.pendingEffects, while Camera supplies
 * the scroll offset, screen size and tile lookups.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bullet that flies in one of four directions and is removed when it
 * expires, hits a wall tile or leaves the screen.
 */
public final class Enemy {

    /**
     * posX and posY are the bullet's centre in map coordinates. updateCorners places the 10-pixel
     * box 5 pixels up and left of this point, so center always equals it.
     */
    private int posX;
    private int posY;

    static int w = 10;
    static int h = 10;

    int[] center = new int[2];

    private int speed;

    private int dir;

    private int typeIndex;

    /**
     * Shared by all bullets and null until loadImages runs; draw indexes it through frameMap.
     */
    static Image[] frames;

    private int frame;

    private int prevType;

    boolean expired;

    /**
     * Indexed by bullet type. A true entry keeps that type alive through markExpired and through
     * tile hits, so only reaching the screen edge removes it.
     */
    static boolean[] piercing;

    /**
     * Maps bullet type to image index. Types 13, 14 and 15 all draw image 13, which keeps the
     * index inside the 14 loaded frames.
     */
    static byte[] frameMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13};

    private int screenX;
    private int screenY;

    /**
     * cornerTopLeft and the three other corner arrays are the box corners sampled against the tile map in
     * shouldRemove; updateCorners rebuilds all of them from posX/posY.
     */
    int[] cornerTopLeft = new int[2];

    private int[] cornerTopRight = new int[2];

    private int[] cornerBottomLeft = new int[2];

    private int[] cornerBottomRight = new int[2];

    private boolean hit;
    private int tileValue;

    /**
     * Create a new bullet at (pX, pY) travelling in direction d, with bullet type t.
     */
    public Enemy(int pX, int pY, int d, int t) {
        posX = pX;
        posY = pY;
        dir=d;
        typeIndex = t;
        // Column 4 of the type's row in Sprite.shotData is the speed; draw moves the bullet twice
        // this many pixels each frame.
        speed = Sprite.shotData[typeIndex][4];

        // Update animation if needed.
        if (prevType != t) {
            prevType = t;
            frame = 0;
        }
        // Compute bullet bounds.
        updateCorners();
    }

    /**
     * Load the 14 bullet images /things/bullet/b0.io to b13.io.
     */
    static void loadImages() {
        // The null check makes repeated calls reuse the loaded images, so only the first call
        // reads the files b0 to b13.
        if (frames == null) {
            frames = new Image[14];
            for (byte i = 0; i < frames.length; i++) {
                frames[i] = GameCanvas.loadImage(new StringBuffer().append("/things/bullet/b").append(i).append(".io").toString());
            }
        }
        System.gc();
    }

    /**
     * Compute the corner coordinates of the bullet from its position
     * minus 5 and its width and height.
     */
    public final void updateCorners() {
        cornerTopLeft[0] = posX - 5;
        cornerTopLeft[1] = posY - 5;
        cornerTopRight[0] = cornerTopLeft[0] + w;
        cornerTopRight[1] = cornerTopLeft[1];
        cornerBottomLeft[0] = cornerTopLeft[0];
        cornerBottomLeft[1] = cornerTopLeft[1] + h;
        cornerBottomRight[0] = cornerTopLeft[0] + w;
        cornerBottomRight[1] = cornerTopLeft[1] + h;
        center[0] = cornerTopLeft[0] + (w / 2);
        center[1] = cornerTopLeft[1] + (h / 2);
    }

    /**
     * Return true if the bullet type is above 2.
     */
    public final boolean isExploding() {
        if (typeIndex > 2) {
            return true;
        }
        return false;
    }

    /**
     * Move the bullet by its direction and speed unless the game is paused,
     * then draw it rotated for its direction.
     */
    public final void draw(Graphics g2) {
        // Movement lives inside draw, so a bullet advances only when it is drawn. It freezes in
        // place, though it is still rendered, while a dialog or menu is open.
        if (!Game.subMenuOpen && !Game.inMenu) {
            // Direction 0 moves up (negative y), 1 down, 2 left and 3 right; with speed 3 a bullet
            // moves 6 pixels per frame. Any other value leaves it in place.
            switch (dir) {
                case 0:
                    move(0, -2 * speed);
                    break;
                case 1:
                    move(0, 2 * speed);
                    break;
                case 2:
                    move(-2 * speed, 0);
                    break;
                case 3:
                    move(2 * speed, 0);
                    break;
                default:
                    break;
            }
            updateCorners();
        }

        // The same image is drawn for every direction with a different per-direction code, at the
        // map position minus the camera offset.
        switch (dir) {
            case 0:
                ResourceLoader.drawImageRegionClipped(g2,frames[frameMap[typeIndex]],0,0,frames[frameMap[typeIndex]].getWidth(),frames[frameMap[typeIndex]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,0,3);
                break;
            case 1:
                ResourceLoader.drawImageRegionClipped(g2,frames[frameMap[typeIndex]],0,0,frames[frameMap[typeIndex]].getWidth(),frames[frameMap[typeIndex]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,1,3);
                break;
            case 2:
                ResourceLoader.drawImageRegionClipped(g2,frames[frameMap[typeIndex]],0,0,frames[frameMap[typeIndex]].getWidth(),frames[frameMap[typeIndex]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,6,3);
                break;
            case 3:
                ResourceLoader.drawImageRegionClipped(g2,frames[frameMap[typeIndex]],0,0,frames[frameMap[typeIndex]].getWidth(),frames[frameMap[typeIndex]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,5,3);
                break;
        }
        frame++;
        if (frame>2){
            frame=0;
        }
        GameCanvas.resetClip(g2);
    }

    /**
     * Move the bullet by x and y pixels.
     */
    private void move(int x, int y) {
        posX += x;
        posY += y;
    }

    /**
     * Spawn a new projectile effect at this bullet's center
     * with effect type effectType, and append it to the pendingEffects.
     */
    public final void spawnEffect(int effectType) {
        Projectile effect = new Projectile();
        effect.init(center[0], center[1], effectType);
        Player2.pendingEffects.addElement(effect);
    }

    /**
     * Mark this bullet for removal (sets expired flag), except for bullet types
     * flagged in piercing.
     */
    public final void markExpired() {
        if (!piercing[typeIndex]) {
            expired = true;
        }
    }

    /**
     * Update collision bounds, check wall and tile collisions, spawn an
     * effect on a tile hit, and return whether the bullet should be
     * removed (expired, hit or off screen).
     */
    public final boolean shouldRemove() {
        // An expired bullet is removed before any bounds or tile work is done.
        if (expired) {
            return true;
        }
        updateCorners();
        // Edges are tested in screen space by subtracting the camera offset from the box's
        // top-left corner.
        screenX = cornerTopLeft[0] - Camera.cameraX;
        screenY = cornerTopLeft[1] - Camera.cameraY;
        boolean offEdge;

        label:
        {
            // Only the edge the bullet is heading toward matters. If the bullet has reached that
            // edge, the wall and tile tests are skipped, and the second edge check below returns
            // true.
            switch (dir) {
                case 0:
                    if (screenY <= 0) {
                        offEdge = false;
                        break label;
                    }
                    break;
                case 1:
                    if (screenY + h >= Camera.viewHeight) {
                        offEdge = false;
                        break label;
                    }
                    break;
                case 2:
                    if (screenX <= 0) {
                        offEdge = false;
                        break label;
                    }
                    break;
                case 3:
                    if (screenX + w >= Camera.viewWidth) {
                        offEdge = false;
                        break label;
                    }
                    break;
            }

            if (Camera.hitsBase(cornerTopLeft)) {
                Game.instance.beginResult();
                Camera.base[2] = 1;
                offEdge = true;
            }

            else {
                hit = false;
                // Each of the four corners is looked up in the tile map. A value inside the
                // inclusive range hitRanges[type][0] to hitRanges[type][1] counts as a hit, so
                // touching a matching tile with any corner is enough.
                tileValue = Camera.cellValue(cornerTopLeft);
                if (tileValue >= Camera.hitRanges[typeIndex][0] && tileValue <= Camera.hitRanges[typeIndex][1]) {
                    hit = true;
                }

                tileValue = Camera.cellValue(cornerTopRight);
                if (tileValue >= Camera.hitRanges[typeIndex][0] && tileValue <= Camera.hitRanges[typeIndex][1]) {
                    hit = true;
                }
                tileValue = Camera.cellValue(cornerBottomLeft);
                if (tileValue >= Camera.hitRanges[typeIndex][0] && tileValue <= Camera.hitRanges[typeIndex][1]) {
                    hit = true;
                }

                tileValue = Camera.cellValue(cornerBottomRight);
                if (tileValue >= Camera.hitRanges[typeIndex][0] && tileValue <= Camera.hitRanges[typeIndex][1]) {
                    hit = true;
                }
                // One type-2 effect is queued at the centre on every call while the bullet
                // overlaps a matching tile, even for piercing types, which keep flying.
                if (hit) {
                    Projectile p = new Projectile();
                    p.init(center[0], center[1], 2);
                    Player2.pendingEffects.addElement(p);
                }

                offEdge = hit;
            }
        }

        // A tile hit removes the bullet unless its type is piercing.
        if (offEdge && !piercing[typeIndex]) {
            return true;
        }

        updateCorners();
        screenX = cornerTopLeft[0] - Camera.cameraX;
        screenY = cornerTopLeft[1] - Camera.cameraY;
        boolean remove = true;

        // Removal here needs the box to be at or past the edge in the direction of travel. For
        // example, heading right with screenX 232 gives 232 + 10 >= a mapWidth of 240, so the
        // bullet is removed. An unknown direction never removes it.
        switch (dir) {
            case 0:
                if (screenY <= 0) {
                    break;
                }
                remove = false;
                break;
            case 1:
                if (screenY + h >= Camera.viewHeight) {
                    break;
                }
                remove = false;
                break;
            case 2:
                if (screenX <= 0) {
                    break;
                }
                remove = false;
                break;
            case 3:
                if (screenX + w >= Camera.viewWidth) {
                    break;
                }
                remove = false;
                break;
            default:
                remove = false;
                break;
        }

        if (remove) {
            return true;
        }
        return false;
    }

}
