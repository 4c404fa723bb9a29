/*
 * A helper unit tied to a Player2 owner: it glides toward a point beside the owner, scans four
 * strips for monsters, turns toward the first one found and fires Enemy bullets into
 * Player2.shells. checkCollisions is the per-tick update that moves, aims and fires. paint,
 * drawBody and drawMessage only render, apart from the animation counters paint advances. The
 * owner's getHelperLevel() selects the row in every per-level table and the animation variant,
 * and the charged flag switches following to a closer point while suppressing scanning and firing.
 * Facing codes 0 up, 1 down, 2 left and 3 right are shared with Enemy and with the owner's facing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The tank that follows the player, turns toward nearby enemies and fires at them.
 */
public final class PlayerTank extends Sprite2 {
    /**
     * The player instance that owns this tank.
     */
    private Player2 owner;

    boolean charged = false;

    /**
     * halfWidths, fireIntervals, ranges and bulletTypes are all indexed by owner.getHelperLevel()
     * - 1, so that count must be 1 to 3. Higher counts give wider strips, 500 down to 300 ms
     * between volleys, and reach from 150 to 190 pixels.
     */
    private short[] halfWidths = {10, 20, 30};

    private short thinkInterval = 5;
    private short[] fireIntervals = {500, 400, 300};
    private short[] ranges = {150, 170, 190};
    /**
     * Bullet types passed to Enemy; through its frameMap, all three draw Enemy image 13.
     */
    private static int[] bulletTypes = {13, 14, 15};

    private short shotTimer = 0;
    private int arcStart;
    private short arcWidth = 60;
    /**
     * Start angles per direction for fillArc, which measures degrees counterclockwise from three
     * o'clock. Direction 0 is up at 90, 1 is down, 2 is left and 3 is right, matching Enemy's
     * movement codes. With arcWidth 60, direction 0 spans 60 to 120 degrees.
     */
    private short[] arcAngles = {90, -90, 180, 0};

    private byte blinkTimer = 0;

    private int[] shadowTransforms = {3, 0, 5, 6};

    /**
     * An eight-step cycle of one-pixel offsets. They always shift the helperShadows image, but shift
     * the body only while the tank is idle.
     */
    private byte[] bobX = {0, 1, 1, 0, 0, 0, 0, 0};
    private byte[] bobY = {1, 1, 1, 0, 0, 0, 1, 0};
    private byte bobIndex = 0;

    private long lastFireTime;
    boolean moving = false;
    private byte thinkTimer = 0;

    private boolean hasTarget = false;

    /**
     * Destination of the current glide; moveSteps counts the calls left before reaching it.
     */
    int[] targetPos = new int[2];
    private int moveSteps = 0;

    PlayerTank(Player2 owner) {
        this.owner = owner;
        // The sheet and frames are loaded once into the shared fields and reused by every later
        // instance.
        if (sharedSheet == null) {
            sharedSheet = Sheet.loadSheet("/things/fire.ct");
            sharedFrames = Sheet.loadSheetImages(sharedSheet,"/things/fire.pkg","f");
        }
        sheet = sharedSheet;
        frames = sharedFrames;
        // The tank starts at its resting point beside the owner, so it does not glide in from
        // elsewhere.
        setPosX(getRestPoint()[0]);
        setPosY(getRestPoint()[1]);
    }

    public final void paint(Graphics g) {
        bobIndex++;
        if (bobIndex>=bobX.length){
            bobIndex=0;
        }
        GameCanvas.resetClip(g);
        shotTimer++;
        int dx = getPosX() - Camera.cameraX;
        int dy = getPosY() - Camera.cameraY;
        // shotTimer counts paints and resets at 52, so the range arc flashes on the 50th and 52nd
        // paint of each 52-paint cycle. The arc is a sector of a circle whose radius is
        // ranges[count - 1], centred on the tank; at count 1 its box is 300 by 300 pixels.
        if (shotTimer == 50 || shotTimer == 52) {
            arcStart = arcAngles[getDirection()] - arcWidth / 2;
            g.setColor(15898262);
            g.fillArc(dx - ranges[owner.getHelperLevel() - 1], dy-ranges[owner.getHelperLevel() - 1], ranges[owner.getHelperLevel() - 1]<<1, ranges[owner.getHelperLevel() - 1]<<1, arcStart, arcWidth);
            if (shotTimer>=52){
                shotTimer=0;
            }
        }
        blinkTimer++;
        if (blinkTimer > 100) {
            blinkTimer = 0;
        }
        int m;
        // The Manhattan distance from owner to tank, clamped to 25..80, becomes the vertical
        // offset of the helperShadows image. A distance of 10 gives 25, and 120 gives 80.
        if ((m = ResourceLoader.abs(owner.posX - posX)+ResourceLoader.abs(owner.posY - posY)) < 25) {
            m = 25;
        }
        if (m > 80) {
            m = 80;
        }
        boolean state;
        state = hasTarget;
        // blinkTimer % 2 alternates between the two helperShadows images on each paint, and shadowTransforms
        // supplies the per-facing code to the draw helper.
        ResourceLoader.drawImageRegionClipped(g,GameCanvas.helperShadows[blinkTimer%2],0, 0, GameCanvas.helperShadows[blinkTimer%2].getWidth(), GameCanvas.helperShadows[blinkTimer%2].getHeight(), posX-Camera.cameraX+18+bobX[bobIndex], posY-Camera.cameraY+bobY[bobIndex]+m, shadowTransforms[getDirection()], 3 );
        // Bobbing is suppressed while aiming or gliding, so the body stays on its computed
        // position.
        if (hasTarget || moving) {
            drawAt(g, dx, dy);
        } else {
            drawAt(g, dx + bobX[bobIndex], dy + bobY[bobIndex]);
        }
    }

    /**
     * Draw the tank body sprite at the current position using the parent class drawing helper.
     */
    public final void drawBody(Graphics g) {
        GameCanvas.resetClip(g);
        // Unlike paint, no camera offset is subtracted here.
        drawAt(g, getPosX(), getPosY());
    }

    /**
     * Per-tick update in four stages. It advances any glide, picks a new glide target every other
     * tick, and every few ticks scans for monsters to set facing and animation. It then fires a
     * volley when aiming, once the reload time has passed and the animation has finished.
     */
    public final void checkCollisions() {
        PlayerTank v = this;
        if (v.moving) {
            if (v.moveSteps!=0){
                // Each step covers 1/moveSteps of the remaining gap, so the glide is linear: 30
                // pixels with 3 steps moves 10, then 20/2 = 10, then 10/1 = 10. Integer division
                // truncates, and the snap at zero steps clears any remainder.
                v.setPosX( v.getPosX() + (v.targetPos[0] - v.getPosX()) / v.moveSteps);
                v.setPosY( v.getPosY() + (v.targetPos[1] - v.getPosY()) / v.moveSteps);
                v.moveSteps--;
            } else {
              v.setPosX( v.targetPos[0] );
              v.setPosY( v.targetPos[1] );
                v.moving = false;
            }
        }

        byte[] distThresholds = {40, 35, 30, 25, 20};
        byte[] speedDeltas = {1, 0, -1, -2, -3};

        v.thinkTimer++;
        // thinkTimer is incremented before this test, so the glide target is re-chosen on ticks 2,
        // 4 and 6 of each cycle.
        if (v.thinkTimer % 2 == 0) {
            if (!v.charged) {
                int[] fp = v.getRestPoint();
                byte fd = 0;
                // Walks the thresholds from loosest to tightest, and the first box the tank is
                // outside of picks the speed. Farther than 40 on either axis gives owner speed +
                // 1, within 40 but not 35 gives + 0, and so on down to - 3. Inside 20 on both
                // axes, no glide starts.
                while (fd < distThresholds.length) {
                    if (ResourceLoader.abs(fp[0] - v.getPosX()) <= distThresholds[fd] && ResourceLoader.abs(fp[1] - v.getPosY()) <= distThresholds[fd]) {
                        fd++;
                    } else {
                        int sp = v.owner.speed + speedDeltas[fd];
                        int[] dst = v.targetPos;
                        dst[0] = fp[0];
                        dst[1] = fp[1];
                        if (ResourceLoader.abs(fp[0] - v.getPosX()) > ResourceLoader.abs(fp[1] - v.getPosY())) {
                            // Steps are the larger axis gap divided by the speed: 50 pixels at
                            // speed 5 takes 10 steps. A gap smaller than the speed gives 0 steps,
                            // which snaps to the target on the next call.
                            v.moveSteps = ResourceLoader.abs(fp[0] - v.getPosX()) / sp;
                        } else {
                            v.moveSteps = ResourceLoader.abs(fp[1] - v.getPosY()) / sp;
                        }
                        v.moving = true;
                        break;
                    }
                }
            } else {
                // While charged, the tank holds 30 pixels from the owner along the facing's axis.
                // It glides there, one faster than the owner, only when it is more than 9 pixels
                // off on either axis.
                int oX = 0;
                int oY = 0;
                int[] fp = new int[2];
                switch (v.owner.facing) {
                    case 0:
                        oX = 0;
                        oY = 30;
                        break;
                    case 1:
                        oX = 0;
                        oY = -30;
                        break;
                    case 2:
                        oX = 30;
                        oY = 0;
                        break;
                    case 3:
                        oX = -30;
                        oY = 0;
                        break;
                    default:
                        break;
                }
                fp[0] = v.owner.posX + oX;
                fp[1] = v.owner.posY + oY;
                if (ResourceLoader.abs(fp[0] - v.getPosX()) > 9 || ResourceLoader.abs(fp[1] - v.getPosY()) > 9) {
                    int sp = v.owner.speed + 1;
                    int[] dst = v.targetPos;
                    dst[0] = fp[0];
                    dst[1] = fp[1];
                    if (ResourceLoader.abs(fp[0] - v.getPosX()) > ResourceLoader.abs(fp[1] - v.getPosY())) {
                        v.moveSteps = ResourceLoader.abs(fp[0] - v.getPosX()) / sp;
                    } else {
                        v.moveSteps = ResourceLoader.abs(fp[1] - v.getPosY()) / sp;
                    }
                    v.moving = true;
                }
            }
        }
        // Wraps the counter when the scan below is skipped by pause or dialog; otherwise the scan
        // resets it first.
        if (v.thinkTimer > 100) {
            v.thinkTimer = 0;
        }

        if (!v.owner.paused && !Game.subMenuOpen) {
            // With thinkInterval 5, the scan runs when the counter reaches 6 and then restarts it
            // from 0.
            if (v.thinkTimer > v.thinkInterval) {
                v.thinkTimer = 0;
                byte foundDir = -1;

                label:
                {
                    if (!v.charged) {
                        int[] rect = new int[4];
                        byte s = 0;
                        // s is a direction code: 0 tests a strip above the tank, 1 below, 2 to the
                        // left and 3 to the right. Vertical strips are halfWidths wide and ranges
                        // tall, centred on posX; horizontal strips swap the two sizes. At count 2,
                        // strip 0 spans posX-10 to posX+10 and posY-170 to posY.
                        while (s < 4) {
                            if (s < 2) {
                                rect[0] = v.posX - v.halfWidths[v.owner.getHelperLevel() - 1] / 2;
                            } else if (s == 2) {
                                rect[0] = v.posX - v.ranges[v.owner.getHelperLevel() - 1];
                            } else if (s == 3) {
                                rect[0] = v.posX;
                            }

                            if (s > 1) {
                                rect[1] = v.posY - v.halfWidths[v.owner.getHelperLevel() - 1] / 2;
                            } else if (s == 0) {
                                rect[1] = v.posY - v.ranges[v.owner.getHelperLevel() - 1];
                            } else if (s == 1) {
                                rect[1] = v.posY;
                            }

                            if (s < 2) {
                                rect[2] = v.halfWidths[v.owner.getHelperLevel() - 1];
                            } else {
                                rect[2] = v.ranges[v.owner.getHelperLevel() - 1];
                            }

                            if (s < 2) {
                                rect[3] = v.ranges[v.owner.getHelperLevel() - 1];
                            } else {
                                rect[3] = v.halfWidths[v.owner.getHelperLevel() - 1];
                            }
                            int j = 0;
                            while (j < v.owner.collidables.size()) {
                                Monster m;
                                // Only monsters whose retired flag is false and that are on screen
                                // are tested. The first overlap ends both loops, so direction
                                // order up, down, left, right takes precedence, then earlier list
                                // entries.
                                if (!(m = (Monster) v.owner.collidables.elementAt(j)).retired && m.isOnScreen()) {
                                    m.updateBounds((byte) 0);
                                    if (GameCanvas.rectsOverlap(rect[0], rect[1], rect[2], rect[3], m.topLeft[0], m.topLeft[1], m.topRight[0] - m.topLeft[0], m.bottomLeft[1] - m.topLeft[1])) {
                                        foundDir = s;
                                        break label;
                                    }
                                }
                                j++;
                            }
                            s++;
                        }
                    }
                }
                // A charged tank never scans, so it always takes the else branch and faces the
                // owner's facing.
                byte dir = foundDir;
                if (dir != -1) {
                    if (v.getDirection() != dir) {
                        v.setDirection(dir);
                    }
                    v.hasTarget = true;
                } else {
                    v.hasTarget = false;
                    if (v.getDirection() != v.owner.facing) {
                        v.setDirection(v.owner.facing);
                    }
                }
                // Called after every scan so that the animation follows both facing and target
                // state.
                v.updateState();
            }
        }

        if (!v.owner.paused && !Game.subMenuOpen) {
            if (v.hasTarget) {
                // A volley needs the per-count interval since the last volley to have passed and
                // the current animation to have finished.
                if ((System.currentTimeMillis() - v.lastFireTime >= v.fireIntervals[v.owner.getHelperLevel() - 1] ? true : false) && v.frameEnded) {
                    v.lastFireTime = System.currentTimeMillis();
                    byte numFrames = (byte) Sheet.getPartCount(v.sheet, v.frameSet, 0, 1);
                    // One bullet is spawned per frame of the sheet's animation, at the centre of
                    // that frame's box, travelling in the tank's facing direction.
                    for (byte f = 0; f < numFrames; f++) {
                        int[] bounds = new int[4];
                        Sheet.computeBounds(v.sheet, v.frameSet, 0, 1, f, v.posX, v.posY, v.flipX, v.flipY, bounds);
                        Player2.shells.addElement(new Enemy(bounds[0]+bounds[2]/2,bounds[1]+bounds[3]/2,  v.getDirection(),bulletTypes[v.owner.getHelperLevel() - 1]));
                    }
                }
            }
            return;
        }
    }

    /**
     * Compute the tank's resting point: the owner's position plus an offset
     * chosen by the owner's facing.
     *
     * @return the x and y of that point
     */
    private int[] getRestPoint() {
        int offX = 0;
        int offY = 0;
        int[] pos = new int[2];
        switch (owner.facing) {
            case 0:
                offX = 0;
                offY = 30;
                break;
            case 1:
                offX = 0;
                offY = -70;
                break;
            case 2:
                offX = 40;
                offY = 0;
                break;
            case 3:
                offX = -40;
                offY = 0;
                break;
        }
        pos[0] = owner.posX + offX;
        pos[1] = owner.posY + offY;
        return pos;
    }

    /**
     * Update the current animation based on the combined level/charged state
     * and the facing direction, and set the horizontal/vertical flip flags.
     */
    public final void updateState() {
        // Animations come in groups of six per variant, where the variant is count - 1, or 2 when
        // charged. Within a group, +0/+1 are facing 0 idle/aiming, +2/+3 facing 1, and +4/+5
        // facings 2 and 3. For example, count 2 facing 3 while aiming uses 5 + 6 = 11.
        int variant = owner.getHelperLevel() - 1;
        if (charged) {
            variant = 2;
        }
        switch (getDirection()) {
            case 0:
                // When charged, facing 0 reuses the direction-1 animations with a vertical flip.
                if (charged) {
                    if (hasTarget) {
                        setAnimation(3 + variant * 6);
                    } else {
                        setAnimation(2 + variant * 6);
                    }
                    flipX = false;
                    flipY = true;
                    return;
                }
                if (hasTarget) {
                    setAnimation(1 + variant * 6);
                } else {
                    setAnimation(variant * 6);
                }
                flipX = false;
                flipY = false;
                return;
            case 1:
                if (hasTarget) {
                    setAnimation(3 + variant * 6);
                } else {
                    setAnimation(2 + variant * 6);
                }
                flipX = false;
                flipY = false;
                return;
            case 2:
                // Direction 2 mirrors the direction-3 animations horizontally.
                if (hasTarget) {
                    setAnimation(5 + variant * 6);
                } else {
                    setAnimation(4 + variant * 6);
                }
                flipX = true;
                flipY = false;
                return;
            case 3:
                if (hasTarget) {
                    setAnimation(5 + variant * 6);
                } else {
                    setAnimation(4 + variant * 6);
                }
                flipX = false;
                flipY = false;
        }
    }

    /**
     * Draw the first pending message of this tank in a box beside it, kept inside
     * the 240x320 screen; after 30 frames the message is removed unless hidden.
     */
    public final void drawMessage(Graphics g) {
        if (msgLines.size()!=0){
            msgTimer++;
            String[] lines = (String[]) msgLines.elementAt(0);
            int boxX = 0;
            int boxY = 0;
            // The height fits every line plus 20 pixels of padding; the width is six times the
            // width of one wide glyph.
            int boxH = lines.length * GameCanvas.textHeight() + 20;
            int boxW = GameCanvas.textWidth("\u6b63") * 6;
            // boxX is the box's horizontal centre. By facing, the box goes below, above or to
            // either side of the tank, 20 pixels away.
            switch (getDirection()) {
                case 0:
                    boxX = posX;
                    boxY = posY + 20;
                    break;
                case 1:
                    boxX = posX;
                    boxY = posY - 20 - boxH;
                    break;
                case 2:
                    boxX = posX + 20 + boxW / 2;
                    boxY = posY;
                    break;
                case 3:
                    boxX = posX - 20 - boxW / 2;
                    boxY = posY;
                    break;
            }
            // The bubble is placed in map pixels, then moved onto the screen.
            boxX -= Camera.cameraX;
            boxY -= Camera.cameraY;

            // Left and top are clamped before right and bottom, so a box larger than the screen
            // ends up pinned to the right or bottom edge.
            if (boxX - boxW / 2 < 0) {
                boxX = boxW / 2;
            }

            if (boxY < 0) {
                boxY = 0;
            }

            if (boxX + boxW / 2 > 240) {
                boxX = 240 - boxW / 2;
            }

            if (boxY + boxH > 320) {
                boxY = 320 - boxH;
            }


            g.setColor(0);
            g.drawRect(boxX - boxW / 2, boxY, boxW, boxH);
            // The background is painted inside the one-pixel border, then the clip is reset before
            // the text is drawn.
            g.setClip(boxX - boxW / 2 + 1, boxY + 1, boxW - 2, boxH - 2);
            GameCanvas.drawBackground(g);

            GameCanvas.resetClip(g);
            g.setColor(16777215);
            int j = 0;
            while (j <= lines.length - 1) {
                // Anchor 17 is horizontal centre plus top, so each line is centred on boxX,
                // starting 10 pixels below the box top, with lines one text height apart.
                g.drawString(lines[j], boxX, boxY + 10 + j* GameCanvas.textHeight(),17);
                j++;
            }
            // msgTimer resets even when the message is hidden, so a hidden message stays first and
            // keeps restarting its count. Removing the line and the id together keeps the two
            // vectors aligned.
            if (msgTimer > 30) {
                if (!msgHidden) {
                    if (msgPending) {
                        Game.runFlag = true;
                        msgPending = false;
                    }
                    msgLines.removeElementAt(0);
                    msgIds.removeElementAt(0);
                }
                msgTimer = 0;
            }
        }
    }

}
