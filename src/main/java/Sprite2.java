/*
 * Holds a map object's position, its frame-based animation state and a small queue of
 * speech-bubble messages. Animation plays rows of a Sheet: setAnimation picks a row and resets the
 * counters, and drawAt draws the current frame and calls advanceFrame. advanceFrame steps through
 * the row using the sheet's per-frame delays and reports a wrap through frameEnded. updateState
 * turns a facing code into a flip and an animation row while state is 0. showText and showChoices
 * put wrapped text into the parallel vectors msgLines and msgIds, and drawMessage draws the front
 * entry in a box above the sprite and removes it after enough draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {
   public Image[] frames = null;
   public Sheet sheet = null;
   public static Image[] sharedFrames = null;
   public static Sheet sharedSheet = null;
   public static Sheet[] sheets11 = new Sheet[11];
   public static Image[][] frameSets11 = new Image[11][];
   public static Sheet[] sheets13 = new Sheet[13];
   public static Image[][] frameSets13 = new Image[13][];
   public static Sheet[] effectSheets = new Sheet[4];
   public static Image[][] effectFrameSets = new Image[4][];
   public static Image[][] frameSets = null;
   public static Sheet[] allSheets = null;
   public int posX;
   public int posY;
   private byte state;
   /**
    * Animation row numbers used by updateState, each naming a row of sheet.frameRows, set in the
    * constructor; some share a row, as animStand and animIdle both use 4.
    */
   public byte animStand;
   public byte animWalk;
   public byte animAttack;
   public byte animHurt;
   public byte animDie;
   public byte animCast;
   public byte animJump;
   public byte animBlock;
   public byte animRun;
   public byte animIdle;
   public byte animTurn;
   public byte animPose;
   public byte animGuard;
   public byte animSpecial;
   public byte animRecoil;
   public byte animFall;
   public byte animClimb;
   public byte animSwim;
   public byte animOpen;
   public byte animClose;
   public byte animFlee;
   public byte animHeal;
   public byte animSleep;
   public byte animWake;
   public byte animLoot;
   public byte animBurst;
   public byte animRise;
   public byte animSink;
   public byte animPush;
   public byte animPull;
   public byte animSpin;
   public byte animRest;
   public byte animEnd;
   public boolean flipX;
   public boolean flipY;
   public byte animDefault;
   /**
    * Row of sheet.frameRows and sheet.delays now playing; frameIndex is the position within that
    * row.
    */
   public short frameSet;
   public short frameIndex;
   /**
    * While positive, drawAt counts it down and holds the animation still; frames advance only once
    * it reaches zero.
    */
   public byte delay;
   /**
    * Draw calls spent on the current frame so far.
    */
   private short frameTick;
   /**
    * True only after the advanceFrame call that wrapped the row back to frame 0; Monster2 reads it
    * to leave the hurt animation.
    */
   public boolean frameEnded;
   byte facing;
   /**
    * msgIds and msgLines are parallel: entry i of msgIds is the Long mask and entry i of msgLines
    * is the wrapped String[] of the same message, and both are added and removed together.
    */
   Vector msgIds;
   Vector msgLines;
   /**
    * Draw count of the front message; drawMessage resets it after 30.
    */
   byte msgTimer;
   /**
    * While true, no new text is queued, and drawMessage keeps the front message on screen, clamped
    * to the screen edges, instead of removing it.
    */
   boolean msgHidden;
   /**
    * While true, no new text is queued; when the front message expires, drawMessage sets
    * Game.runFlag and clears this flag.
    */
   boolean msgPending;
   /**
    * Row index into Monster.typeData for message settings; Monster2 also uses it as the row of its
    * stat tables.
    */
   int typeId;

   static {
      byte[][] frameFlags = new byte[][]{{8, 8}, {8, 8}, {8, 8}, {4, 4}};
   }

   public Sprite2() {
      super();
      this.posX = 0;
      this.posY = 0;
      this.state = 0;
      this.animStand = 4;
      this.animWalk = 6;
      this.animAttack = 8;
      this.animHurt = 6;
      this.animDie = 7;
      this.animCast = 8;
      this.animJump = 10;
      this.animBlock = 11;
      this.animRun = 9;
      this.animIdle = 4;
      this.animTurn = 5;
      this.animPose = 3;
      this.animGuard = 12;
      this.animSpecial = 15;
      this.animRecoil = 14;
      this.animFall = 13;
      this.animClimb = 23;
      this.animSwim = 24;
      this.animOpen = 22;
      this.animClose = 17;
      this.animFlee = 18;
      this.animHeal = 16;
      this.animSleep = 25;
      this.animWake = 28;
      this.animLoot = 27;
      this.animBurst = 26;
      this.animRise = 36;
      this.animSink = 37;
      this.animPush = 35;
      this.animPull = 30;
      this.animSpin = 31;
      this.animRest = 29;
      this.animEnd = 38;
      this.flipX = false;
      this.flipY = false;
      this.animDefault = 48;
      this.frameSet = 0;
      this.frameIndex = 0;
      this.delay = 0;
      this.frameTick = 0;
      this.frameEnded = false;
      this.facing = 0;
      this.msgIds = new Vector();
      this.msgLines = new Vector();
      this.msgTimer = 0;
      this.msgHidden = false;
      this.msgPending = false;
   }

   public void paint(Graphics g) {
   }

   public void checkCollisions() {
   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   public final void setPosX(int x) {
      this.posX = x;
   }

   public final void setPosY(int y) {
      this.posY = y;
   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final byte getState() {
      return this.state;
   }

   /**
    * Frame number shown now; needs sheet to be set and frameSet and frameIndex within its bounds.
    */
   public final int currentFrame() {
      return this.sheet.frameRows[this.frameSet][this.frameIndex];
   }

   public final void setDirection(byte direction) {
      if (this.facing != direction) {
         this.facing = direction;
      }

   }

   public final byte getDirection() {
      return this.facing;
   }

   /**
    * Only state 0 changes anything. Facing codes 0 to 50 pick a flip and an animation row; codes
    * 8-11, 25-28, 42-45 and any outside 0-50 leave both unchanged. Mirrored pairs such as 6 and 7
    * share a row and differ only in flipX.
    */
   public void updateState() {
      switch (this.state) {
         case 0:
            switch (this.facing) {
               case 0:
                  this.flipX = false;
                  this.setAnimation(this.animAttack);
                  return;
               case 1:
                  this.flipX = false;
                  this.setAnimation(this.animStand);
                  return;
               case 2:
                  this.flipX = false;
                  this.setAnimation(this.animWalk);
                  return;
               case 3:
                  this.flipX = true;
                  this.setAnimation(this.animStand);
                  return;
               case 4:
                  this.flipX = false;
                  this.setAnimation(this.animPose);
                  return;
               case 5:
                  this.flipX = false;
                  this.setAnimation(this.animIdle);
                  return;
               case 6:
                  this.flipX = true;
                  this.setAnimation(this.animTurn);
                  return;
               case 7:
                  this.flipX = false;
                  this.setAnimation(this.animTurn);
                  return;
               case 8:
                  return;
               case 9:
                  return;
               case 10:
                  return;
               case 11:
                  return;
               case 12:
                  this.flipX = false;
                  this.setAnimation(this.animRun);
                  return;
               case 13:
                  this.flipX = false;
                  this.setAnimation(this.animJump);
                  return;
               case 14:
                  this.flipX = true;
                  this.setAnimation(this.animBlock);
                  return;
               case 15:
                  this.flipX = false;
                  this.setAnimation(this.animBlock);
                  return;
               case 16:
                  this.flipX = false;
                  this.setAnimation(this.animGuard);
                  return;
               case 17:
                  this.flipX = false;
                  this.setAnimation(this.animFall);
                  return;
               case 18:
                  this.flipX = false;
                  this.setAnimation(this.animSpecial);
                  return;
               case 19:
                  this.flipX = false;
                  this.setAnimation(this.animRecoil);
                  return;
               case 20:
                  this.flipX = true;
                  this.setAnimation(this.animSpecial);
                  return;
               case 21:
                  this.flipX = false;
                  this.setAnimation(this.animHeal);
                  return;
               default:
                  switch (this.facing) {
                     case 22:
                        this.flipX = false;
                        this.setAnimation(this.animClose);
                        return;
                     case 23:
                        this.flipX = true;
                        this.setAnimation(this.animFlee);
                        return;
                     case 24:
                        this.flipX = false;
                        this.setAnimation(this.animFlee);
                        return;
                     default:
                        switch (this.facing) {
                           case 29:
                              this.flipX = false;
                              this.setAnimation(this.animOpen);
                              return;
                           case 30:
                              this.flipX = false;
                              this.setAnimation(this.animClimb);
                              return;
                           case 31:
                              this.flipX = true;
                              this.setAnimation(this.animSwim);
                              return;
                           case 32:
                              this.flipX = false;
                              this.setAnimation(this.animSwim);
                              return;
                           case 33:
                              this.flipX = false;
                              this.setAnimation(this.animSleep);
                              return;
                           case 34:
                              this.flipX = false;
                              this.setAnimation(this.animBurst);
                              return;
                           case 35:
                              this.flipX = false;
                              this.setAnimation(this.animWake);
                              return;
                           case 36:
                              this.flipX = false;
                              this.setAnimation(this.animLoot);
                              return;
                           case 37:
                              this.flipX = true;
                              this.setAnimation(this.animWake);
                              return;
                           case 38:
                              this.flipX = false;
                              this.setAnimation(this.animRest);
                              return;
                           case 39:
                              this.flipX = false;
                              this.setAnimation(this.animPull);
                              return;
                           case 40:
                              this.flipX = true;
                              this.setAnimation(this.animSpin);
                              return;
                           case 41:
                              this.flipX = false;
                              this.setAnimation(this.animSpin);
                              return;
                           case 42:
                              return;
                           case 43:
                              return;
                           case 44:
                              return;
                           case 45:
                              return;
                           case 46:
                              this.flipX = false;
                              this.setAnimation(this.animPush);
                              return;
                           case 47:
                              this.flipX = false;
                              this.setAnimation(this.animRise);
                              return;
                           case 48:
                              this.flipX = true;
                              this.setAnimation(this.animSink);
                              return;
                           case 49:
                              this.flipX = false;
                              this.setAnimation(this.animSink);
                              return;
                           case 50:
                              this.flipX = false;
                              this.setAnimation(this.animEnd);
                              return;
                           default:
                              return;
                        }
                  }
            }
         default:
      }
   }

   /**
    * Asking for the row already playing does nothing, so calling this every frame keeps the
    * animation running instead of restarting it.
    */
   public final void setAnimation(int animation) {
      if (this.frameSet != animation) {
         this.frameSet = (short)animation;
         this.frameIndex = 0;
         this.frameTick = 0;
         this.frameEnded = false;
      }

   }

   public final void setFlags(int value) {
      this.animDefault = (byte)value;
   }

   /**
    * The frame is drawn before advancing, so the picture shown was chosen by the previous call.
    * Example: with delay 2, the first call only drops delay to 1, and the second drops it to 0 and
    * advances; delay N holds the animation for N-1 draws.
    */
   public final void drawAt(Graphics g, int x, int y) {
      Sheet.drawSheetFrame(g, this.frames, this.sheet, this.currentFrame(), x, y, this.flipX, this.flipY);
      if (this.delay > 0) {
         --this.delay;
      }

      if (this.delay == 0) {
         this.frameEnded = this.advanceFrame();
      }

   }

   // returns true when the current animation has wrapped around
   public final boolean advanceFrame() {
      // A frame stays up for its delay value plus one ticks: with a delay of 2, ticks 1 and 2 keep
      // the frame and tick 3 moves on. Only the step that passes the last frame returns true.
      boolean wrapped = false;
      ++this.frameTick;
      if (this.frameTick > this.sheet.delays[this.frameSet][this.frameIndex]) {
         ++this.frameIndex;
         this.frameTick = 0;
         if (this.frameIndex >= this.sheet.frameRows[this.frameSet].length) {
            this.frameIndex = 0;
            wrapped = true;
         }
      }

      return wrapped;
   }

   /**
    * Clears the queue first, so the new message becomes the only one.
    */
   public final void showText(short textId, boolean force) {
      if (!this.msgPending && !this.msgHidden) {
         long mask = 1 << textId;
         this.msgIds.removeAllElements();
         this.msgLines.removeAllElements();
         this.msgTimer = 0;
         this.addText(textId, mask);
      }
   }

   private void addText(short textId, long mask) {
      if (!this.msgPending && !this.msgHidden) {
         // Lines come from ResourceLoader.textTable wrapped to 240 pixels, the screen width
         // drawMessage also uses. Both vectors get one element here, keeping their indices
         // aligned.
         String[] lines = GameCanvas.wrapText(ResourceLoader.textTable[textId], 240);
         this.msgLines.addElement(lines);
         Long id = new Long(mask);
         this.msgIds.addElement(id);
      }
   }

   // mask holds one bit per text id; one of the set bits is picked at random
   public final void showChoices(long mask, boolean force, byte slot) {
      // mask -1 means no choice. Column 20+slot of Monster.typeData gives the chance that any message is
      // shown at all.
      if (!this.msgPending && !this.msgHidden && mask != -1L && GameCanvas.chance(Monster.typeData[this.typeId][slot + 20])) {
         // The scan below shifts mask away, so the unshifted value is kept to tag the queued
         // message.
         long originalMask = mask;
         this.msgIds.removeAllElements();
         this.msgLines.removeAllElements();
         this.msgTimer = 0;

         Long existing;
         for(byte i = 0; i < this.msgIds.size(); ++i) {
            existing = (Long)this.msgIds.elementAt(i);
            if (existing.longValue() == mask) {
               return;
            }
         }

         byte count = 0;
         // Collects candidate ids in the order their bits appear, lowest first. Example: mask 10
         // (binary 1010), with at least four texts, collects ids 1 and 3, giving count 2, and one
         // of them is picked by random index.
         short[] candidates = new short[]{-1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1};

         // Bit n of mask stands for text id n, and only ids below textTable.length are scanned.
         for(short textId = 0; textId < ResourceLoader.textTable.length; ++textId) {
            if ((mask & 1L) == 1L) {
               candidates[count++] = textId;
            }

            mask >>= 1;
         }

         if (count > 1) {
            this.addText(candidates[GameCanvas.randomInt(0, count - 1)], originalMask);
         } else {
            // With one set bit, candidates[0] is that id.
            this.addText(candidates[0], originalMask);
         }

      }
   }

   // vertical offset of the speech box above the sprite for a given body type
   private static int bubbleOffset(int key) {
      // Keys come from column 6 of Monster.typeData. Example: key 9 returns 80, so the top of the
      // lowest text line sits 90 pixels above posY (80 plus the fixed 10 in drawMessage); keys not
      // listed return -1.
      switch (key) {
         case -1:
            return 53;
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
            return 48;
         case 6:
            return 55;
         case 8:
            return 53;
         case 9:
            return 80;
         case 10:
         case 11:
         case 12:
         case 14:
            return 40;
         case 13:
            return 53;
         default:
            return -1;
      }
   }

   /**
    * Only the front message is drawn and timed. The box is six widths of one wide character,
    * centered on the sprite's screen x, with 10 pixels of padding above and below the lines.
    */
   public void drawMessage(Graphics g) {
      if (this.msgLines.size() != 0) {
         ++this.msgTimer;
         int x = this.posX - Camera.cameraX;
         int shift = 0;
         String[] lines = (String[])this.msgLines.elementAt(0);
         if (this.msgHidden) {
            // A hidden message is kept inside the 240-pixel screen: x stays at least three
            // character widths from either edge, so the whole box remains visible.
            if (x < GameCanvas.textWidth("正") * 3) {
               x = GameCanvas.textWidth("正") * 3;
            } else if (x > 240 - GameCanvas.textWidth("正") * 3) {
               x = 240 - GameCanvas.textWidth("正") * 3;
            }

            // When the first line's top would lie above the screen, shift takes that negative
            // distance, and subtracting it moves box and text down together. Example: a top at -15
            // gives shift -15, and the first line's top lands at 0.
            if (this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight() < 0) {
               shift = this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight();
            }

            g.setColor(0);
            g.drawRect(x - GameCanvas.textWidth("正") * 3, this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight() - shift - 10, GameCanvas.textWidth("正") * 6, lines.length * GameCanvas.textHeight() + 20);
            // The clip sits one pixel inside the black border so drawBackground fills only the box
            // interior; resetClip runs before the text is drawn.
            g.setClip(x - GameCanvas.textWidth("正") * 3 + 1, this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight() - shift - 10 + 1, GameCanvas.textWidth("正") * 6 - 2, lines.length * GameCanvas.textHeight() + 20 - 2);
            GameCanvas.drawBackground(g);
         } else {
            g.setColor(0);
            g.drawRect(x - GameCanvas.textWidth("正") * 3, this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight() - 10, GameCanvas.textWidth("正") * 6, lines.length * GameCanvas.textHeight() + 20);
            g.setClip(x - GameCanvas.textWidth("正") * 3 + 1, this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1) * GameCanvas.textHeight() - 10 + 1, GameCanvas.textWidth("正") * 6 - 2, lines.length * GameCanvas.textHeight() + 20 - 2);
            GameCanvas.drawBackground(g);
         }

         GameCanvas.resetClip(g);
         g.setColor(16777215);

         // Lines are drawn in white from the last upward, each one textHeight above the next,
         // anchored at horizontal center and top.
         for(int line = lines.length - 1; line >= 0; --line) {
            g.drawString(lines[line], x, this.posY - Camera.cameraY - bubbleOffset(Monster.typeData[this.typeId][6]) - 10 - (lines.length - 1 - line) * GameCanvas.textHeight() - shift, 1 | 16);
         }

         // On the 31st draw the front message expires: unless hidden, both vectors drop their
         // first entry together, while a hidden message only has its timer reset and stays.
         if (this.msgTimer > 30) {
            if (!this.msgHidden) {
               if (this.msgPending) {
                  Game.runFlag = true;
                  this.msgPending = false;
               }

               this.msgLines.removeElementAt(0);
               this.msgIds.removeElementAt(0);
            }

            this.msgTimer = 0;
         }

      }
   }
}
