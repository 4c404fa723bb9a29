/*
 * Monster drives one enemy on the tile map: it builds its stats from the shared typeData table,
 * wanders and turns, fires shots, takes hits from the player's shells and paints itself with a
 * shadow, effects and a health bar. loadTables must fill the static tables before any monster is
 * built, because the constructor reads them, and loadAssets must run before paint so that sheet
 * and frames are set. checkCollisions moves the monster, resolves its shots and starts attacks.
 * paint advances the animation and then calls finishState, which spawns the pending shots and
 * retires the monster. States used here are 1 after a hit, 3 while attacking, 4 while dying and 0
 * otherwise. Column 8 of a type's row picks how it behaves.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static tables and vectors are shared by every monster, while position, health and timers are
 * held on each instance.
 */
public final class Monster extends BaseComponent {
   // For each direction, the three other directions a monster may turn to.
   private static int[][] otherDirs = new int[][]{{1, 2, 3}, {0, 2, 3}, {0, 1, 3}, {0, 1, 2}};
   /**
    * Projectiles fired by this monster. checkCollisions removes each one once its checkCollision
    * reports true, and finishState only fires again while this vector is empty.
    */
   Vector shots;
   private Player2 player;
   /**
    * Reassigned to Game.enemies by every constructor, so all monsters test against the same
    * vector. It may contain this monster, which moveBy skips.
    */
   private static Vector collidables;
   private static Vector playerShells;
   /**
    * One row per monster type. The code reads column 1 as the map id, 2 as base speed, 3 as width,
    * 4 as shot damage, 5 as health, 6 as the sheet bank, 7 for shots, 8 as behaviour, 9 to 11 for
    * attack and speed timing, 12 and 13 as the box, and 15 to 19 for hiding and probing.
    */
   static short[][] typeData;
   /**
    * One row per type, read by column: 0 when a shot hits the player, 1 when shots are fired, 2
    * when it survives a hit and 3 when it dies.
    */
   static long[][] speechMasks;
   /**
    * Set by takeDamage for types whose column 10 is 1. moveBy then raises the speed until
    * rageTimer runs out.
    */
   private boolean rageActive = false;
   private short rageTimer = 0;
   /**
    * Counts painted frames, both for the hit effect and for how long a column-15 type stays
    * visible.
    */
   private short hitTimer = 0;
   /**
    * Paint counter that lets the effect frame advance on every third call only.
    */
   private byte animTicks = 0;
   /**
    * Current frame in the shield sheet's first row. drawEffect wraps it back to 0 when it passes
    * the end.
    */
   private int effectFrame;
   private boolean hitAnimating = false;
   /**
    * Column-15 types use false to mean hidden. takeDamage ignores hits while this is false.
    */
   private boolean visible = true;
   /**
    * Saved before the death animation advances, so that a wrap to frame 0 can be undone.
    */
   private short lastFrameIndex = 0;
   public static Image[] healFrames;
   public static Sheet healSheet;
   public static Image[] moneyFrames;
   public static Sheet moneySheet;
   /**
    * Set when an attack starts and consumed by finishState in state 3, so each attack spawns its
    * shots only once.
    */
   private boolean pendingSpawn = false;
   /**
    * Counts checkCollisions calls for column-8 type 1 until column 17 is exceeded, at which point
    * it probes for the player.
    */
   private byte skillTimer = 0;
   /**
    * Byte counter compared against column 9 to time attacks.
    */
   private byte idleTimer = 0;
   private short attackWidth;
   private short attackHeight;
   private int towardDir;
   private int dx;
   private int dy;
   /**
    * Time of the last direction choice. moveBy forces a new choice once 6000 ms have passed
    * without one.
    */
   private long lastActivity;

  
   /**
    * cell gives the map position, with element 0 as the row and element 1 as the column, and
    * carries the type id that Camera.readTypeId reads.
    */
   public Monster(int[] cell) {
      this.msgPending = false;
      this.msgHidden = false;
      this.player = Game.player;
      this.typeId = 1;

      // When no row of typeData matches the cell's type id, typeId stays at 1.
      for(byte i = 0; i < typeData.length; ++i) {
         // Column 1 holds the id that map cells carry. The matching row index, not the id itself,
         // becomes typeId.
         if (typeData[i][1] == Camera.readTypeId(cell)) {
            this.typeId = i;
            break;
         }
      }

      // Current and maximum health both start at the table value. trailingHealth, the trailing bar value, is
      // only set once a target hit occurs.
      this.health = this.maxHealth = typeData[this.typeId][5];
      this.moveSpeed = typeData[this.typeId][2];
      // Dividing by 2 and shifting left rounds the box down to an even size, so half-widths divide
      // exactly. For example, 25 becomes 12 and then 24.
      this.boxWidth = typeData[this.typeId][12] / 2 << 1;
      this.boxHeight = typeData[this.typeId][13] / 2 << 1;
      this.width = typeData[this.typeId][3];
      this.shotDamage = typeData[this.typeId][4];
      // Types with column 15 set to 1 start hidden and become visible only while they attack.
      if (typeData[this.typeId][15] == 1) {
         this.visible = false;
      }

      // Only stationary types, those with column 8 equal to 2, are counted in Game.spawned.
      if (typeData[this.typeId][8] == 2) {
         Game.spawned++;
      }

      // The same animation indices are used for every type. Which frames they show comes from the
      // type's sheet bank, chosen in loadAssets.
      this.animStand = 6;
      this.animWalk = 0;
      this.animAttack = 3;
      this.animJump = 2;
      this.animBlock = 8;
      this.animFall = 5;
      this.animIdle = 1;
      this.animTurn = 7;
      this.animPose = 4;
      this.animGuard = 9;
      // posX is the cell's left edge in pixels. posY is the bottom edge of the cell, because the
      // row index is incremented before scaling.
      this.posX = cell[1] * Camera.tileWidth;
      this.posY = (cell[0] + 1) * Camera.tileHeight;
      // setDirection does nothing while the player is paused, so facing may keep its default value
      // in that case.
      this.setDirection(0);
      this.setState((byte)0);
      // Picks the state-0 animation for the current facing, which uses flipX and setAnimation.
      this.updateState();
      this.shots = new Vector();
      collidables = Game.enemies;
      playerShells = Player2.shells;
      // Starts the 6-second timer that moveBy uses to force a turn.
      this.lastActivity = System.currentTimeMillis();
      // Height in pixels of the health bar drawn in paint.
      this.barHeight = 4;
   }

   /**
    * Reads two tables from the resource, each one a short row count and a short column count
    * followed by its values. typeData holds shorts and speechMasks holds longs. Any read failure is
    * swallowed, leaving the tables as they were, possibly null.
    */
   public static void loadTables(String path) {
      try {
         Object owner = new Object();
         // getResourceAsStream is called through Object's class, so a relative path would be
         // resolved against Object's package. The path should therefore start with a slash.
         InputStream input = owner.getClass().getResourceAsStream(path);
         DataInputStream data;
         // The two header shorts give the row count first and the column count second, and both
         // sizes come from the stream.
         short rows = (data = new DataInputStream(input)).readShort();
         short cols = data.readShort();
         typeData = new short[rows][cols];

         int row;
         int col;
         for(row = 0; row < rows; ++row) {
            for(col = 0; col < cols; ++col) {
               typeData[row][col] = data.readShort();
            }
         }

         // If reading fails from here on, typeData has already been replaced while speechMasks
         // keeps its previous value.
         rows = data.readShort();
         cols = data.readShort();
         speechMasks = new long[rows][cols];

         for(row = 0; row < rows; ++row) {
            for(col = 0; col < cols; ++col) {
               speechMasks[row][col] = data.readLong();
            }
         }

         // The streams are closed only on success. An exception skips both close calls.
         data.close();
         input.close();
      } catch (Exception e) {
      }
   }

   /**
    * Sheets shared by all monsters load only once, while the per-type bank is loaded on every
    * call. typeData[type][6] indexes both allSheets and frameSets, so the bank must be loaded
    * before they are read.
    */
   final void loadAssets() {
      // The coin and heal sheets are static, so only the first monster to load assets reads them.
      if (moneySheet == null) {
         moneySheet = Sheet.loadSheet("/things/b/b8.ct");
         moneyFrames = Sheet.loadSheetImages(moneySheet, "/things/b/b8.pkg", "f");
      }

      if (healSheet == null) {
         healSheet = Sheet.loadSheet("/things/b/b9.ct");
         healFrames = Sheet.loadSheetImages(healSheet, "/things/b/b9.pkg", "f");
      }

      // The bank must be loaded before the next two lines index allSheets and frameSets with the
      // same column-6 value.
      GameCanvas.loadTankBank(typeData[this.typeId][6]);
      this.sheet = Sprite2.allSheets[typeData[this.typeId][6]];
      this.frames = Sprite2.frameSets[typeData[this.typeId][6]];
      // Mode 0 takes the bounds from the sheet frame. The width between the top corners is then
      // passed to setFlags.
      this.updateBounds((byte)0);
      this.setFlags(this.topRight[0] - this.topLeft[0]);
      System.gc();
   }

   /**
    * Fills the eight corner and mid-edge points from a rectangle. Movement and tile tests read
    * these points, so callers refresh them after changing posX or posY.
    */
   public final void updateBounds(byte mode) {
      int[] rect;
      Sheet.computeBounds(this.sheet, this.frameSet, 0, mode, 0, this.posX, this.posY, this.flipX, this.flipY, rect = new int[4]);
      // Mode 2 discards the sheet's rectangle and centres the collision box on the position. For
      // example, posX 100 with boxWidth 24 gives a left edge of 88 and a right edge of 112.
      if (mode == 2) {
         rect[0] = this.posX - this.boxWidth / 2;
         rect[1] = this.posY - this.boxHeight / 2;
         rect[2] = this.boxWidth;
         rect[3] = this.boxHeight;
      }

      this.topLeft[0] = rect[0];
      this.topLeft[1] = rect[1];
      this.topRight[0] = rect[0] + rect[2];
      this.topRight[1] = this.topLeft[1];
      this.bottomLeft[0] = this.topLeft[0];
      this.bottomLeft[1] = this.topLeft[1] + rect[3];
      this.bottomRight[0] = this.topRight[0];
      this.bottomRight[1] = this.topRight[1] + rect[3];
      this.topMid[0] = rect[0] + rect[2] / 2;
      this.topMid[1] = this.topLeft[1];
      this.bottomMid[0] = this.topMid[0];
      this.bottomMid[1] = this.bottomLeft[1];
      this.leftMid[0] = this.topLeft[0];
      this.leftMid[1] = rect[1] + rect[3] / 2;
      this.rightMid[0] = this.topRight[0];
      this.rightMid[1] = this.leftMid[1];
   }

   /**
    * Converts a health value to thousandths of max health. For example, with maxHealth 120 and a
    * value of 30, the result is 250. maxHealth must not be zero.
    */
   private int toPermille(int value) {
      return value * 1000 / this.maxHealth;
   }

   public final void takeDamage(int damage) {
      Game.clearMessages(this);
      // The two flags stack, so with both set a damage of 5 becomes 500.
      if (Game.fastForward) {
         damage *= 10;
      }

      if (Game.secretUnlocked) {
         damage *= 10;
      }

      if (!Game.invulnerable) {
         // Hits are ignored while the hit effect is still playing and while a column-15 type is
         // hidden, which prevents repeated damage from one contact.
         if (!this.hitAnimating && this.visible) {
            // Stationary types never enter the hit state. Their animation is left untouched.
            if (typeData[this.typeId][8] != 2) {
               this.setState((byte)1);
               this.updateState();
            }

            this.health -= damage;
            // paint subtracts barDrain from trailingHealth once per frame. For example, a damage
            // of 25 lowers the red bar by 2 points per painted frame.
            this.barDrain = damage / 10;
            if (this.health <= 0) {
               // Types with typeData[8] == 2 skip the state changes but are still marked killed,
               // so they are removed without a death animation.
               this.showChoices(speechMasks[this.typeId][3], true, (byte)3);
               if (typeData[this.typeId][8] != 2) {
                  this.setState((byte)4);
                  this.updateState();
                  this.killed = true;
                  Game.unitKilled = true;
               } else {
                  this.killed = true;
               }
            } else {
               this.showChoices(speechMasks[this.typeId][2], true, (byte)2);
               // Column 10 set to 1 means a hit starts rage, which moveBy uses to switch to the
               // speed in column 11 for a limited time.
               if (typeData[this.typeId][10] == 1) {
                  this.rageTimer = 0;
                  this.rageActive = true;
               }

               // Only types without hiding, where column 15 is 0, play the timed hit effect.
               // Hiding types show the effect while they are invisible instead.
               if (typeData[this.typeId][15] == 0) {
                  this.hitTimer = 0;
                  this.hitAnimating = true;
               }

            }
         }
      }
   }

   /**
    * Touching an enemy costs the enemy 1 and damages this monster by the player's attack power. trailingHealth
    * is snapped to health first, so the trailing bar starts from the pre-hit value.
    */
   private void checkShellHits() {
      // Player2.shells is scanned on every call, and each overlapping shell is consumed by
      // spawnEffect and markExpired.
      for(int i = 0; i < playerShells.size(); ++i) {
         Enemy enemy = (Enemy)playerShells.elementAt(i);
         boolean overlapping;
         // A retired monster no longer reacts to shells.
         if (this.retired) {
            overlapping = false;
         } else {
            overlapping = GameCanvas.rectsOverlap(this.topLeft[0], this.topLeft[1], this.topRight[0] - this.topLeft[0], this.bottomLeft[1] - this.topLeft[1], enemy.cornerTopLeft[0], enemy.cornerTopLeft[1], Enemy.w, Enemy.h);
         }

         if (overlapping) {
            enemy.spawnEffect(1);
            enemy.markExpired();
            this.trailingHealth = this.health;
            this.takeDamage(this.player.getAttackPower());
            // The player's reaction uses the player's own row of speechMasks, column 0.
            this.player.showChoices(speechMasks[this.player.typeId][0], true, (byte)0);
         }
      }

   }

   private void drawEffect(Graphics g, int x, int y, byte effect) {
      // The frame index wraps when it passes the length of row 0 of the chosen sheet, so the
      // effect loops.
      if (this.effectFrame >= Player2.shieldSheets[effect].frameRows[0].length) {
         this.effectFrame = 0;
      }

      // World coordinates are turned into screen coordinates by subtracting the camera offset.
      Sheet.drawSheetFrame(g, Player2.shieldImages[effect], Player2.shieldSheets[effect], Player2.shieldSheets[effect].frameRows[0][this.effectFrame], x - Camera.cameraX, y - Camera.cameraY, false, false);
   }

   public final void paint(Graphics g) {
      if (!this.retired) {
         if (!this.isOnScreen()) {
            // Off-screen monsters drop queued messages. A killed monster is retired at once, with
            // no death animation.
            this.msgLines.removeAllElements();
            this.msgIds.removeAllElements();
            if (this.killed) {
               this.retired = true;
               this.shots.removeAllElements();
            }

            // finishState still runs off screen, so state changes and shot spawning continue while
            // the monster is not visible.
            this.finishState();
         } else {
            // The shadow is drawn 12 pixels right of and 4 pixels below the sprite's anchor, and
            // before the sprite so that it appears underneath.
            ResourceLoader.drawImageRegionClipped(g, GameCanvas.shadowImage, 0, 0, GameCanvas.shadowImage.getWidth(), GameCanvas.shadowImage.getHeight(), this.posX - Camera.cameraX + 12, this.posY - Camera.cameraY + 4, 3, 3);
            Sheet.drawSheetFrame(g, this.frames, this.sheet, this.currentFrame(), this.posX - Camera.cameraX, this.posY - Camera.cameraY, this.flipX, this.flipY);
            // The death animation stops once it has ended. If advanceFrame wraps to 0, the
            // previous index is restored so that the last frame holds. For example, after frame 5
            // of 0 to 5 it stays on 5.
            if (this.getState() == 4) {
               if (!this.frameEnded) {
                  // delay counts down paints between frames, and the frame advances only when it
                  // reaches 0.
                  if (this.delay > 0) {
                     this.delay--;
                  }

                  if (this.delay == 0) {
                     this.lastFrameIndex = this.frameIndex;
                     this.frameEnded = this.advanceFrame();
                     if (this.frameIndex == 0) {
                        this.frameIndex = this.lastFrameIndex;
                     }
                  }
               }
            } else {
               if (this.delay > 0) {
                  this.delay--;
               }

               if (this.delay == 0) {
                  this.frameEnded = this.advanceFrame();
               }
            }

            if (this.hitAnimating) {
               // hitTimer counts paints until it exceeds column 16. With 10 there, the effect
               // lasts 11 paints.
               if (typeData[this.typeId][15] == 0) {
                  ++this.hitTimer;
                  if (this.hitTimer > typeData[this.typeId][16]) {
                     this.hitTimer = 0;
                     this.hitAnimating = false;
                  }
               }

               int effectX = this.posX - 24;
               // The effect sheet is chosen by column 14 of row 0, so every type shows the same
               // one.
               this.drawEffect(g, effectX, this.posY + 15, (byte)typeData[0][14]);
               if (this.animTicks++ % 3 == 0) {
                  ++this.effectFrame;
               }
            }

            // Hiding types stay visible for column-16 paints after checkCollisions shows them.
            // While hidden, they draw the effect in place of a hit reaction.
            if (typeData[this.typeId][15] == 1) {
               if (this.visible) {
                  ++this.hitTimer;
                  if (this.hitTimer > typeData[this.typeId][16]) {
                     this.hitTimer = 0;
                     this.visible = false;
                  }
               } else {
                  int effectX = this.posX - 24;
                  this.drawEffect(g, effectX, this.posY + 15, (byte)typeData[0][14]);
                  if (this.animTicks++ % 3 == 0) {
                     ++this.effectFrame;
                  }
               }
            }

            // Health bar, shown once health is low
            // The bar width is 26 pixels. trailingHealth draws in red behind health in green, so the red part
            // shows health lost recently.
            if (typeData[this.typeId][8] != 2 && this.health <= 30) {
               GameCanvas.resetClip(g);
               this.barTop = this.posY + (this.boxHeight - this.barHeight) / 2;
               g.setColor(9803157);
               g.fillRect(this.posX - Camera.cameraX - 10, this.barTop - Camera.cameraY - 50, 26, this.barHeight);
               g.setColor(16711680);
               // The width is the share of maxHealth in thousandths, scaled to 26 pixels. With
               // trailingHealth 60 of 120, it draws 26 * 500 / 1000 = 13 pixels.
               g.fillRect(this.posX - Camera.cameraX - 10, this.barTop - Camera.cameraY - 50, 26 * this.toPermille(this.trailingHealth) / 1000, this.barHeight);
               g.setColor(8579708);
               g.fillRect(this.posX - Camera.cameraX - 10, this.barTop - Camera.cameraY - 50, 26 * this.toPermille(this.health) / 1000, this.barHeight);
               g.setColor(0);
               g.drawRect(this.posX - Camera.cameraX - 10, this.barTop - Camera.cameraY - 50, 26, this.barHeight);
               // The red part shrinks every paint. Once it drops below health, the green bar drawn
               // on top hides it.
               this.trailingHealth -= this.barDrain;
            }

            this.drawMessage(g);
            // finishState runs after drawing, so a state that ends this frame still shows its last
            // frame once.
            this.finishState();
         }
      }
   }

   public final void paintShots(Graphics g) {
      // The clip is reset so that shots are not cut by a clip set by earlier drawing.
      GameCanvas.resetClip(g);
      if (this.shots.size() != 0) {
         for(int i = 0; i < this.shots.size(); ++i) {
            Sprite projectile;
            (projectile = (Sprite)this.shots.elementAt(i)).render(g);
         }
      }

   }

   public final boolean isOnScreen() {
      // posX and posY are used as the box's top-left corner here, whereas overlaps centres the box
      // on them.
      return GameCanvas.rectsOverlap(Camera.cameraX, Camera.cameraY, Camera.viewWidth, Camera.viewHeight, this.posX, this.posY, this.boxWidth, this.boxHeight);
   }

   private void setDirection(int dir) {
      // While the player is paused, facing cannot change.
      if (!this.player.paused) {
         if (this.facing != (byte)dir) {
            this.facing = (byte)dir;
         }
      }
   }

   // Half the time heads toward the player, otherwise turns to one of the other directions.
   private void chooseDirection() {
      // Turns are only allowed off screen or in state 0, so hit, attack and death animations run
      // without being interrupted.
      if (!this.isOnScreen() || this.getState() == 0) {
         this.lastActivity = System.currentTimeMillis();

         // The loop repeats until facing differs from where it started. If the direction toward
         // the player equals the current facing, another try is made.
         byte startDir = this.facing;
         while (startDir == this.facing) {
            if (GameCanvas.chance(50)) {
               // dx and dy point from the player to the monster. A positive dx means the player is
               // to the left, so direction 2, which moves toward negative x, is chosen. For
               // example, a monster at x 200 with the player at x 120 and dy 30 gives dx 80 > 30,
               // hence direction 2.
               this.dx = this.posX - this.player.posX;
               this.dy = this.posY - this.player.posY;
               if (Math.abs(this.dx) > Math.abs(this.dy)) {
                  this.towardDir = this.dx > 0 ? 2 : 3;
               } else {
                  this.towardDir = this.dy > 0 ? 0 : 1;
               }

               this.setDirection(this.towardDir);
            } else {
               // otherDirs lists, for each facing, the three other directions, so this branch
               // never picks the current facing again.
               this.setDirection(otherDirs[this.facing][GameCanvas.randomInt(0, 2)]);
            }
         }

         // Refreshes flipX and the animation for the new facing.
         this.updateState();
      }
   }

   private boolean overlaps(BaseComponent other) {
      // Once Player2.finished is set, the player no longer blocks monsters.
      if (other == this.player && Player2.finished) {
         return false;
      } else {
         // Both boxes are centred on their positions. This matches the mode-2 bounds used by
         // moveBy.
         return GameCanvas.rectsOverlap(this.posX - this.boxWidth / 2, this.posY - this.boxHeight / 2, this.boxWidth, this.boxHeight, other.posX - other.boxWidth / 2, other.posY - other.boxHeight / 2, other.boxWidth, other.boxHeight);
      }
   }

   private void moveBy(int stepX, int stepY) {
      this.posX += stepX;
      this.posY += stepY;
      // posX is clamped to [boxWidth / 2, mapCols * tileWidth - boxWidth / 2]. For example, 20
      // columns of 16 pixels and boxWidth 24 give a maximum of 308. Every clamp also picks a new
      // direction.
      if (this.posX < this.boxWidth / 2) {
         this.posX = this.boxWidth / 2;
         this.chooseDirection();
      }

      if (this.posX > Camera.mapCols * Camera.tileWidth - this.boxWidth / 2) {
         this.posX = Camera.mapCols * Camera.tileWidth - this.boxWidth / 2;
         this.chooseDirection();
      }

      // The vertical range is [boxHeight, mapRows * tileHeight - 1.5 * boxHeight], which is
      // asymmetric because posY sits lower on the sprite.
      if (this.posY < this.boxHeight) {
         this.posY = this.boxHeight;
         this.chooseDirection();
      }

      if (this.posY > Camera.mapRows * Camera.tileHeight - this.boxHeight - this.boxHeight / 2) {
         this.posY = Camera.mapRows * Camera.tileHeight - this.boxHeight - this.boxHeight / 2;
         this.chooseDirection();
      }

      BaseComponent other;

      for(int i = 0; i < collidables.size(); ++i) {
         if ((other = (BaseComponent)collidables.elementAt(i)) != this && this.overlaps(other)) {
            // The monster is pushed to the side it came from, one pixel past the other box. Facing
            // 0 moves toward negative y, so it is placed below: with other.posY 100, other height
            // 20 and own height 24, posY becomes 100 + 10 + 12 + 1 = 123.
            switch(this.facing) {
            case 0:
               this.posY = other.posY + other.boxHeight / 2 + this.boxHeight / 2 + 1;
               break;
            case 1:
               this.posY = other.posY - this.boxHeight / 2 - other.boxHeight / 2 - 1;
               break;
            case 2:
               this.posX = other.posX + other.boxWidth / 2 + this.boxWidth / 2 + 1;
               break;
            case 3:
               this.posX = other.posX - this.boxWidth / 2 - other.boxWidth / 2 - 1;
            }

            // The corners are refreshed before chooseDirection so that later tests see the
            // pushed-back box.
            this.updateBounds((byte)2);
            this.chooseDirection();
         }
      }

      // The player gets the same push-back as the other enemies, unless overlaps excludes a
      // finished player.
      if (this.overlaps(this.player)) {
         switch(this.facing) {
         case 0:
            this.posY = this.player.posY + this.player.boxHeight / 2 + this.boxHeight / 2 + 1;
            break;
         case 1:
            this.posY = this.player.posY - this.boxHeight / 2 - this.player.boxHeight / 2 - 1;
            break;
         case 2:
            this.posX = this.player.posX + this.player.boxWidth / 2 + this.boxWidth / 2 + 1;
            break;
         case 3:
            this.posX = this.player.posX - this.boxWidth / 2 - this.player.boxWidth / 2 - 1;
         }

         this.updateBounds((byte)2);
         this.chooseDirection();
      }

      // Undo the step when the leading edge runs into an unwalkable tile
      int undoY = stepY;
      int undoX = stepX;
      // The tile test reads the corner points, so they must match the stepped position first. Only
      // the three points on the leading edge are checked.
      this.updateBounds((byte)2);
      if (this.facing == 0) {
         if (!Camera.isWalkable(this.topMid) || !Camera.isWalkable(this.topLeft) || !Camera.isWalkable(this.topRight)) {
            // The whole step is undone, starting from wherever the push-backs above left the
            // monster.
            this.posY -= undoY;
            this.updateBounds((byte)2);
            this.chooseDirection();
         }
      }

      if (this.facing == 1) {
         if (!Camera.isWalkable(this.bottomMid) || !Camera.isWalkable(this.bottomLeft) || !Camera.isWalkable(this.bottomRight)) {
            this.posY -= undoY;
            this.updateBounds((byte)2);
            this.chooseDirection();
         }
      }

      if (this.facing == 2) {
         if (!Camera.isWalkable(this.leftMid) || !Camera.isWalkable(this.topLeft) || !Camera.isWalkable(this.bottomLeft)) {
            this.posX -= undoX;
            this.updateBounds((byte)2);
            this.chooseDirection();
         }
      }

      if (this.facing == 3) {
         if (!Camera.isWalkable(this.rightMid) || !Camera.isWalkable(this.topRight) || !Camera.isWalkable(this.bottomRight)) {
            this.posX -= undoX;
            this.updateBounds((byte)2);
            this.chooseDirection();
         }
      }

      // A monster that has not turned for 6 seconds, for example one pacing along a free corridor,
      // is made to pick a new direction.
      if (System.currentTimeMillis() - this.lastActivity >= 6000L) {
         this.chooseDirection();
      }

      // Column 9 set to -1 turns off both speed rules. Column 10 chooses between them.
      if (typeData[this.typeId][9] != -1) {
         switch(typeData[this.typeId][10]) {
         case 0:
            // Rule 0 permanently switches to the column-11 speed once health falls to a third of
            // maxHealth or less. For example, that happens at 30 when maxHealth is 90.
            if (this.health <= this.maxHealth / 3 && this.moveSpeed != typeData[this.typeId][11]) {
               this.moveSpeed = typeData[this.typeId][11];
            }
            break;
         case 1:
            if (this.rageActive) {
               // The raised speed holds for 25 calls. On the 26th, rageTimer exceeds 25 and the
               // base speed from column 2 returns.
               ++this.rageTimer;
               if (this.rageTimer > 25) {
                  this.rageTimer = 0;
                  this.rageActive = false;
                  this.moveSpeed = typeData[this.typeId][2];
                  return;
               }

               if (this.moveSpeed != typeData[this.typeId][11]) {
                  this.moveSpeed = typeData[this.typeId][11];
               }
            }
            break;
         default:
            return;
         }

      }
   }

   public final void checkCollisions() {
      if (!this.retired) {
         if (this.shots.size() != 0) {
            for(int i = 0; i < this.shots.size(); ++i) {
               Sprite shot = (Sprite)this.shots.elementAt(i);
               boolean hitsPlayer;
               // Shots cannot hit a dead player. When a shot hits the player it does not also test
               // the player's shells.
               if (this.player.health <= 0) {
                  hitsPlayer = false;
               } else if (shot.finished) {
                  hitsPlayer = false;
               } else {
                  hitsPlayer = GameCanvas.rectsOverlap(shot.cornerTopLeft[0], shot.cornerTopLeft[1], Sprite.boxWidth, Sprite.boxHeight, this.player.topLeft[0], this.player.topLeft[1], this.player.boxWidth, this.player.boxHeight);
               }

               if (hitsPlayer) {
                  shot.explode(false);
                  // A shielded player still makes the shot explode but takes no damage and
                  // triggers no reaction.
                  if (!this.player.shielded) {
                     Game.playerHit = true;
                     this.player.takeDamage(this.shotDamage);
                     this.showChoices(speechMasks[this.typeId][0], true, (byte)0);
                     // The screen shake follows the direction the shot was travelling.
                     GameCanvas.setShakeMode(shot.direction);
                  }
               } else {
                  for(int j = 0; j < playerShells.size(); ++j) {
                     Enemy enemy = (Enemy)playerShells.elementAt(j);
                     if (!shot.finished) {
                        if (GameCanvas.rectsOverlap(shot.cornerTopLeft[0], shot.cornerTopLeft[1], Sprite.boxWidth, Sprite.boxHeight, enemy.cornerTopLeft[0], enemy.cornerTopLeft[1], Enemy.w, Enemy.h)) {
                           shot.explode(false);
                           // A shell that is already exploding is not given a second effect.
                           if (!enemy.isExploding()) {
                              enemy.spawnEffect(2);
                              enemy.markExpired();
                           }
                        }
                     }
                  }
               }

               // Shots that reach a blocked area, according to player.isBlocked, explode even if
               // they hit nothing else.
               if (!shot.finished && this.player.isBlocked(shot.posX, shot.posY, Sprite.boxWidth, Sprite.boxHeight)) {
                  shot.explode(false);
               }

               // After removeElement the following shots shift down one place, so i is decremented
               // to avoid skipping one.
               if (shot.checkCollision()) {
                  this.shots.removeElement(shot);
                  --i;
               }
            }
         }

         // Shots keep resolving while a menu is shown, but movement, attacks and shell hits are
         // skipped.
         if (Game.inMenu) {
            return;
         }

         // Stationary types, with column 8 equal to 2, never move, and dying monsters stop in
         // place.
         if (typeData[this.typeId][8] != 2 && !this.player.paused && !Game.subMenuOpen) {
            if (this.getState() != 4) {
               // Facing 0 moves toward negative y, 1 toward positive y, 2 toward negative x and 3
               // toward positive x. moveSpeed is the step per call.
               switch(this.facing) {
               case 0:
                  this.moveBy(0, -this.moveSpeed);
                  break;
               case 1:
                  this.moveBy(0, this.moveSpeed);
                  break;
               case 2:
                  this.moveBy(-this.moveSpeed, 0);
                  break;
               case 3:
                  this.moveBy(this.moveSpeed, 0);
               }
            }
         }

         if (this.isOnScreen() && !this.killed) {
            // Column 8 selects the behaviour: 0 fires on a timer, 1 also turns toward the player
            // before firing, and 2 only takes hits.
            switch(typeData[this.typeId][8]) {
            case 0:
               if (this.retired) {
                  return;
               }

               if (!this.player.paused) {
                  // The attack starts only in state 0 with no shots alive, and once idleTimer
                  // exceeds column 9.
                  ++this.idleTimer;
                  this.updateBounds((byte)0);
                  if (this.getState() == 0 && this.shots.size() == 0 && this.idleTimer > typeData[this.typeId][9]) {
                     this.idleTimer = 0;
                     // The shots themselves are created later by finishState in state 3, which
                     // also consumes this flag.
                     this.pendingSpawn = true;
                     // Hiding types become visible for the attack, and paint then hides them again
                     // after column-16 paints.
                     if (typeData[this.typeId][15] == 1) {
                        this.hitTimer = 0;
                        this.visible = true;
                     }

                     this.setState((byte)3);
                     this.updateState();
                  }
               }

               // Shell hits are checked even while the player is paused.
               this.checkShellHits();
               return;
            case 1:
               if (this.retired) {
                  return;
               }

               this.updateBounds((byte)0);
               this.checkShellHits();
               // The turn probe and the attack timer run only in state 0 while the player is not
               // paused.
               if (this.player.paused || this.getState() != 0) {
                  return;
               }

               ++this.skillTimer;
               if (this.skillTimer > typeData[this.typeId][17]) {
                  this.skillTimer = 0;
                  // Columns 18 and 19 give the probe's width and depth. For the left and right
                  // sides the two are swapped, so the probe extends outward.
                  this.attackWidth = typeData[this.typeId][18];
                  this.attackHeight = typeData[this.typeId][19];
                  // Probe an attack area on each side to find where the player stands
                  int[] area = new int[4];
                  byte side = 0;

                  byte foundSide;
                  while(true) {
                     // Side numbers match facing values: 0 above, 1 below, 2 left, 3 right. With
                     // position (100, 100), width 40 and depth 30, side 0 tests (80, 70, 40, 30)
                     // and side 2 tests (70, 80, 30, 40).
                     if (side < 4) {
                        if (side < 2) {
                           area[0] = this.posX - this.attackWidth / 2;
                        } else if (side == 2) {
                           area[0] = this.posX - this.attackHeight;
                        } else {
                           area[0] = this.posX;
                        }

                        if (side > 1) {
                           area[1] = this.posY - this.attackWidth / 2;
                        } else if (side == 0) {
                           area[1] = this.posY - this.attackHeight;
                        } else {
                           area[1] = this.posY;
                        }

                        if (side < 2) {
                           area[2] = this.attackWidth;
                        } else {
                           area[2] = this.attackHeight;
                        }

                        if (side < 2) {
                           area[3] = this.attackHeight;
                        } else {
                           area[3] = this.attackWidth;
                        }

                        // The player's corners are refreshed before each test, so the probe uses
                        // the player's current position.
                        this.player.updateBounds();
                        if (GameCanvas.rectsOverlap(area[0], area[1], area[2], area[3], this.player.topLeft[0], this.player.topLeft[1], this.player.boxWidth, this.player.boxHeight)) {
                           foundSide = side;
                           break;
                        }

                        ++side;
                        continue;
                     }

                     // -1 means the player is in none of the four areas, and the monster keeps its
                     // facing.
                     foundSide = -1;
                     break;
                  }

                  byte dir;
                  if ((dir = foundSide) != -1 && this.facing != dir) {
                     this.setDirection((int)dir);
                     this.updateState();
                  }
               }

               ++this.idleTimer;
               // For this type the attack timer is independent of the turn timer. It fires only
               // when no shots of its own are alive.
               if (this.idleTimer > typeData[this.typeId][9] && this.shots.size() == 0) {
                  this.idleTimer = 0;
                  this.pendingSpawn = true;
                  if (typeData[this.typeId][15] == 1) {
                     this.hitTimer = 0;
                     this.visible = true;
                  }

                  this.setState((byte)3);
                  this.updateState();
                  return;
               }
               break;
            case 2:
               if (!this.retired) {
                  this.updateBounds((byte)0);
                  this.checkShellHits();
               }
            }
         }

      }
   }

   public final void updateState() {
      // Stationary types keep whatever animation they have.
      if (typeData[this.typeId][8] != 2) {
         switch(this.getState()) {
         case 0:
            // Left and right share one animation, with flipX set for facing 2. State 0 plays
            // animAttack for facing 0, animWalk for facing 1 and animStand for left and right.
            switch(this.facing) {
            case 0:
               this.flipX = false;
               this.setAnimation(this.animAttack);
               break;
            case 1:
               this.flipX = false;
               this.setAnimation(this.animWalk);
               break;
            case 2:
               this.flipX = true;
               this.setAnimation(this.animStand);
               break;
            case 3:
               this.flipX = false;
               this.setAnimation(this.animStand);
            }
            break;
         case 1:
            switch(this.facing) {
            case 0:
               this.flipX = false;
               this.setAnimation(this.animPose);
               break;
            case 1:
               this.flipX = false;
               this.setAnimation(this.animIdle);
               break;
            case 2:
               this.flipX = true;
               this.setAnimation(this.animTurn);
               break;
            case 3:
               this.flipX = false;
               this.setAnimation(this.animTurn);
            }
            break;
         case 2:
            switch(this.facing) {
            case 0:
               this.flipX = false;
               this.setAnimation(this.animHurt);
               return;
            case 1:
               this.flipX = false;
               this.setAnimation(this.animDie);
               return;
            case 2:
               this.flipX = true;
               this.setAnimation(this.animCast);
               return;
            case 3:
               this.flipX = false;
               this.setAnimation(this.animCast);
               return;
            default:
               return;
            }
         case 3:
            switch(this.facing) {
            case 0:
               this.flipX = false;
               this.setAnimation(this.animFall);
               break;
            case 1:
               this.flipX = false;
               this.setAnimation(this.animJump);
               break;
            case 2:
               this.flipX = true;
               this.setAnimation(this.animBlock);
               break;
            case 3:
               this.flipX = false;
               this.setAnimation(this.animBlock);
            }
            break;
         case 4:
            // Death plays animGuard unflipped whatever the facing.
            this.setAnimation(this.animGuard);
            this.flipX = false;
            return;
         default:
            return;
         }

      }
   }

   /**
    * Called after each paint to end finished animations and spawn shots. Retiring the monster also
    * clears its shots.
    */
   private void finishState() {
      switch(this.getState()) {
      case 0:
         // This is how killed stationary types are removed: they stay in state 0 and retire once
         // their queued messages are gone.
         if (this.killed && this.msgLines.size() == 0) {
            this.retired = true;
            this.shots.removeAllElements();
            return;
         }
         break;
      case 1:
         // The hit state ends with its animation and returns the monster to state 0 with the
         // animation for its facing.
         if (this.frameEnded) {
            this.hurt = false;
            this.setState((byte)0);
            this.updateState();
            return;
         }
         break;
      case 3:
         if (this.frameEnded) {
            this.setState((byte)0);
            this.updateState();
            return;
         }

         // Spawn one projectile per part of the attack frame
         if (this.shots.size() == 0 && this.pendingSpawn) {
            this.pendingSpawn = false;
            // Mode 1 parts of the attack frame mark the shot origins, and each part's centre
            // becomes one Sprite. A frame with no parts fires nothing and says nothing.
            byte partCount = (byte)Sheet.getPartCount(this.sheet, this.frameSet, 0, 1);
            if (partCount != 0) {
               this.showChoices(speechMasks[this.typeId][1], true, (byte)1);
            }

            for(byte part = 0; part < partCount; ++part) {
               int[] rect;
               Sheet.computeBounds(this.sheet, this.frameSet, 0, 1, part, this.posX, this.posY, this.flipX, this.flipY, rect = new int[4]);
               // Each shot travels in the monster's current facing. Column 7 is passed through to
               // the Sprite.
               this.shots.addElement(new Sprite(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, this.facing, typeData[this.typeId][7]));
            }

            return;
         }
         break;
      case 4:
         // A dying monster retires only after its death animation has ended and its death line has
         // cleared.
         if (this.frameEnded && this.msgLines.size() == 0) {
            this.retired = true;
            this.shots.removeAllElements();
            return;
         }
      }

   }
}
