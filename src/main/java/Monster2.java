/*
 * Places breakable or plain map objects on a 24-pixel grid and runs their per-frame drawing and
 * hit handling. The static stat tables must be filled by loadStats and loadKindStats before place
 * is called, because place reads lives and pixel offsets from them by kind and typeId. Each paint
 * tests visibility and draws the sprite animation, the break sequence or a plain image. For
 * breakable visible objects, paint then calls checkCollisions, which passes hits from Player2
 * shells and unit shots to takeHit. takeHit spends lives, switches to the hurt or broken
 * animation, and pays rewards either at once or, through hitPending, when paint finishes the break
 * sequence.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A placed map object that either takes hits and plays a hurt or break sequence (breakable true) or
 * is only drawn as a plain image (breakable false). kind 1 reads its numbers from kindStatTable,
 * every other kind from statTable.
 */
public final class Monster2 extends Sprite2 {
   /**
    * Lives left. place loads it from kindStatTable column 3 for kind 1 and from statTable column 9
    * otherwise, and takeHit counts it down; collision tests skip the object once it reaches zero.
    */
   private byte lives = 0;
   /**
    * Set only when a player hit breaks an object that has a break sequence; paint pays the column
    * 11 gain and the column 12 heal when that sequence ends, then clears it.
    */
   private boolean hitPending = false;
   public Image image;
   int[] pathX = new int[2];
   int[] pathY = new int[2];
   int[] lastX = new int[2];
   int[] lastY = new int[2];
   int[] startX = new int[2];
   int[] startY = new int[2];
   int[] endX = new int[2];
   int[] endY = new int[2];
   /**
    * While true, paint shows breakSheet frames instead of the normal animation; takeHit sets it
    * and paint clears it after the last frame.
    */
   private boolean breaking = false;
   /**
    * One row per typeId, filled by loadStats. Columns read here: 0 and 1 pixel offsets, 2 width in
    * cells, 4 break-sequence switch (-1 means none), 5 plus frameSet the map cell value, 9
    * starting lives, 10 gain per non-final player hit, 11 break gain, 12 heal, and 13, which when
    * non-zero lets non-player shots damage kind 0.
    */
   static short[][] statTable;
   /**
    * Table for kind 1, filled by loadKindStats: columns 0 and 1 pixel offsets, 3 starting lives, 4
    * gain per non-final player hit, 5 gain on the final player hit, 6 width in cells.
    */
   static short[][] kindStatTable;
   public boolean breakable;
   public short kind;
   public int width;
   public int height;
   public Sheet breakSheet;
   public Image[] breakFrames;
   public short orientation;
   /**
    * Grid cell of the object's left end, set by place; markCells and both collision passes build
    * their boxes from it.
    */
   private int row;
   private int col;
   /**
    * Position in row 0 of breakSheet.frameRows during the break sequence, advanced once per paint.
    */
   private int stepIndex;
   private boolean alive = true;
   private boolean onScreen = true;

   public Monster2(boolean player) {
      super();
      this.breakable = player;
   }

   /**
    * kind must be set before this call because it chooses which stat table supplies lives and
    * offsets. Orientation values 0 to 3 set the four flip combinations; any other value leaves the
    * flips as they were.
    */
   public final void place(short typeId, short direction, int x, int y) {
      super.typeId = typeId;
      if (this.kind == 1) {
         this.lives = (byte)kindStatTable[super.typeId][3];
      } else {
         this.lives = (byte)statTable[super.typeId][9];
      }

      this.orientation = direction;
      switch (this.orientation) {
         case 0:
            super.flipX = false;
            super.flipY = false;
            break;
         case 1:
            super.flipX = true;
            super.flipY = false;
            break;
         case 2:
            super.flipX = false;
            super.flipY = true;
            break;
         case 3:
            super.flipX = true;
            super.flipY = true;
      }

      // snap to the 24-pixel grid, then apply the per-type offset
      if (this.kind == 1) {
         // Example: x 50 and y 60 give row (60-12)/24 = 2 and col 62/24 = 2, so posX is 48 plus
         // column 0 and posY is 72 plus column 1, the bottom edge of that cell row.
         this.row = (y - 12) / 24;
         this.col = (x + 12) / 24;
         super.posX = this.col * 24 + kindStatTable[super.typeId][0];
         super.posY = (this.row + 1) * 24 + kindStatTable[super.typeId][1];
      } else {
         this.row = (y - 12) / 24;
         this.col = (x + 12) / 24;
         super.posX = this.col * 24 + statTable[super.typeId][0];
         super.posY = (this.row + 1) * 24 + statTable[super.typeId][1];
      }
   }

   // writes this object's footprint into the map layer used for collisions
   public final void markCells() {
      // Kind 1 writes 1 into as many cells as column 6 says, skipping any past the end of the grid
      // row. Other kinds write statTable column 5 plus frameSet, so the value follows the current
      // animation; takeHit calls this right after setAnimation(2), so a broken object writes
      // column 7.
      if (this.breakable) {
         if (this.kind == 1) {
            for(byte offset = 0; offset < kindStatTable[super.typeId][6]; ++offset) {
               int cellCol = this.col + offset;
               Camera.prepare();
               if (cellCol < Camera.layers[2].intGrid[this.row].length) {
                  Camera.prepare();
                  Camera.layers[2].intGrid[this.row][this.col + offset] = 1;
               }
            }
         } else {
            for(byte offset = 0; offset < statTable[super.typeId][2]; ++offset) {
               short cellValue = statTable[super.typeId][5 + super.frameSet];
               Camera.prepare();
               Camera.layers[2].intGrid[this.row][this.col + offset] = cellValue;
            }
         }

      }
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, Camera.viewWidth, Camera.viewHeight);
      // Breakable objects of a non-zero kind are tested as a box centered on posX, all others as a
      // box whose left edge is posX; both boxes rise height pixels above posY.
      if (this.breakable && this.kind != 0) {
         this.onScreen = ResourceLoader.isInView(Camera.cameraX, Camera.cameraY, Camera.viewWidth, Camera.viewHeight, super.posX - (this.width >> 1), super.posY - this.height, this.width, this.height);
      } else {
         this.onScreen = ResourceLoader.isInView(Camera.cameraX, Camera.cameraY, Camera.viewWidth, Camera.viewHeight, super.posX, super.posY - this.height, this.width, this.height);
      }

      if (this.breakable) {
         if (this.onScreen && this.alive) {
            if (this.breaking) {
               int screenX = super.posX - Camera.cameraX;
               int screenY = super.posY - Camera.cameraY;
               // Each paint draws one break frame at posX/posY without flipping. Once stepIndex
               // runs past the last frame, the sequence ends and any pending player rewards are
               // paid.
               if (this.stepIndex < this.breakSheet.frameRows[0].length) {
                  Sheet.drawSheetFrame(g, this.breakFrames, this.breakSheet, this.breakSheet.frameRows[0][this.stepIndex], screenX, screenY, false, false);
               } else {
                  this.stepIndex = 0;
                  this.breaking = false;
                  if (this.hitPending) {
                     if (statTable[super.typeId][11] != 0) {
                        Game.instance.addGain(super.posX, super.posY, statTable[super.typeId][11]);
                     }

                     if (statTable[super.typeId][12] != 0) {
                        Game.instance.addHeal(Game.player, statTable[super.typeId][12]);
                     }

                     this.hitPending = false;
                  }
               }

               ++this.stepIndex;
            } else {
               this.drawAt(g, super.posX - Camera.cameraX, super.posY - Camera.cameraY);
            }

            // A finished hurt animation (set 1) falls back to set 0. frameEnded is only refreshed
            // by drawAt, so this follows the normal drawing path.
            if (this.kind == 1) {
               if (super.frameSet == 1 && super.frameEnded) {
                  this.setAnimation(0);
               }
            } else if (super.frameSet == 1 && super.frameEnded) {
               this.setAnimation(0);
            }
         }

         // Collisions are tested only here, so off-screen or dead objects take no hits.
         if (this.alive && this.onScreen) {
            this.checkCollisions();
         }
      } else if (this.alive && this.onScreen) {
         ResourceLoader.drawImageRegion(g, this.image, super.posX - Camera.cameraX, super.posY - Camera.cameraY, 36, Camera.transforms[this.orientation]);
      }

   }

   private void decLives(int count) {
      --this.lives;
   }

   /**
    * Player hits always count. A kind 0 object takes non-player hits only when its column 13 is
    * non-zero, while other kinds take every hit.
    */
   private void takeHit(boolean fromPlayer) {
      if (this.kind != 0 || statTable[super.typeId][13] != 0 || fromPlayer) {
         if (this.kind == 1) {
            // The per-hit gain is paid only while more than one life remains, so it never comes
            // with the final hit. Example with 3 lives: the first two player hits pay column 4 and
            // play set 1; the third leaves 0, plays set 2 and pays column 5.
            if (this.lives > 1 && fromPlayer && kindStatTable[super.typeId][4] != 0) {
               Game.instance.addGain(super.posX, super.posY, kindStatTable[super.typeId][4]);
            }

            this.decLives(1);
            if (this.lives > 0) {
               this.setAnimation(1);
            } else {
               this.setAnimation(2);
               if (fromPlayer && kindStatTable[super.typeId][5] != 0) {
                  Game.instance.addGain(super.posX, super.posY, kindStatTable[super.typeId][5]);
               }
            }
         } else {
            if (fromPlayer && this.lives > 1 && statTable[super.typeId][10] != 0) {
               Game.instance.addGain(super.posX, super.posY, statTable[super.typeId][10]);
            }

            this.decLives(1);
            if (this.lives > 0) {
               this.setAnimation(1);
            } else {
               this.setAnimation(2);
               if (this.kind == 0) {
                  this.markCells();
               }

               // A column 4 of -1 pays the break gain and heal at once. Otherwise the break
               // sequence starts, and a player break defers its rewards to paint through
               // hitPending; non-player breaks never pay rewards.
               if (statTable[super.typeId][4] == -1) {
                  if (fromPlayer && statTable[super.typeId][11] != 0) {
                     Game.instance.addGain(super.posX, super.posY, statTable[super.typeId][11]);
                  }

                  if (fromPlayer && statTable[super.typeId][12] != 0) {
                     Game.instance.addHeal(Game.player, statTable[super.typeId][12]);
                  }
               } else {
                  if (fromPlayer) {
                     this.hitPending = true;
                  }

                  this.breaking = true;
               }

               if (fromPlayer) {
                  Game.objectBroken = true;
               }
            }
         }

      }
   }

   public final void checkCollisions() {
      // The first pass tests Player2 shells against the row of cells this object occupies. Each
      // hit costs this object a life and kills the shell.
      for(short i = 0; i < Player2.shells.size(); ++i) {
         Enemy enemy;
         (enemy = (Enemy)Player2.shells.elementAt(i)).updateCorners();
         if (!enemy.expired) {
            boolean hit = false;
            // The hit box spans width-in-cells times 24 pixels from the top of the object's cell
            // row. updateCorners runs first so that cornerTopLeft is current.
            if (this.lives > 0) {
               if (this.kind == 1) {
                  hit = GameCanvas.rectsOverlap(enemy.cornerTopLeft[0], enemy.cornerTopLeft[1], Enemy.w, Enemy.h, this.col * 24, this.row * 24, kindStatTable[this.typeId][6] * 24, 24);
               } else {
                  hit = GameCanvas.rectsOverlap(enemy.cornerTopLeft[0], enemy.cornerTopLeft[1], Enemy.w, Enemy.h, this.col * 24, this.row * 24, statTable[super.typeId][2] * 24, 24);
               }
            }

            if (hit) {
               this.takeHit(true);
               enemy.spawnEffect(2);
               enemy.markExpired();
            }
         }
      }

      // Second pass: shots of every unit group are tested with isTouchingNarrow against a box one
      // cell lower, starting at the bottom edge of the cell row. These count as non-player hits
      // and explode the shot.
      for(byte group = 0; group < Game.units.length; ++group) {
         for(int j = 0; j < Game.units[group].shots.size(); ++j) {
            Sprite sprite;
            (sprite = (Sprite)Game.units[group].shots.elementAt(j)).updateCorners();
            if (!sprite.finished) {
               boolean touching = false;
               if (this.lives > 0) {
                  if (this.kind == 1) {
                     touching = GameCanvas.isTouchingNarrow(sprite.cornerTopLeft[0], sprite.cornerTopLeft[1], Sprite.boxWidth, Sprite.boxHeight, this.col * 24, (this.row + 1) * 24, kindStatTable[this.typeId][6] * 24, 24);
                  } else {
                     touching = GameCanvas.isTouchingNarrow(sprite.cornerTopLeft[0], sprite.cornerTopLeft[1], Sprite.boxWidth, Sprite.boxHeight, this.col * 24, (this.row + 1) * 24, statTable[super.typeId][2] * 24, 24);
                  }
               }

               if (touching) {
                  this.takeHit(false);
                  sprite.explode(false);
               }
            }
         }
      }

   }

   /**
    * Reads two big-endian shorts for the row and column counts, then rows times columns shorts in
    * row-major order. Example: counts 2 and 3 are followed by six values, filling row 0 and then
    * row 1. A read error ends loading without report, and values already read stay.
    */
   public static void loadStats(String path) {
      try {
         InputStream input = (new Object()).getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         short rows = stream.readShort();
         short columns = stream.readShort();
         statTable = new short[rows][columns];

         for(int r = 0; r < rows; ++r) {
            for(int c = 0; c < columns; ++c) {
               statTable[r][c] = stream.readShort();
            }
         }

         stream.close();
         input.close();
      } catch (Exception e) {
      }

   }

   /**
    * Same file format as loadStats, stored in kindStatTable.
    */
   public static void loadKindStats(String path) {
      try {
         InputStream input = (new Object()).getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         short rows = stream.readShort();
         short columns = stream.readShort();
         kindStatTable = new short[rows][columns];

         for(int r = 0; r < rows; ++r) {
            for(int c = 0; c < columns; ++c) {
               kindStatTable[r][c] = stream.readShort();
            }
         }

         stream.close();
         input.close();
      } catch (Exception e) {
      }

   }
}
