/*
 * Moves, draws and collision-tests straight-flying shots. loadData must run first: it fills
 * shotData and derives each type's frame index, piercing flag and blocking tile range. The
 * constructor, render and checkCollision all read these tables. On each frame, render advances a
 * shot one speed step and draws it. checkCollision then tests the 10x10 box around the shot
 * against the base, the map tiles and the screen edge, and queues impact effects on
 * Player2.pendingEffects.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * These are world pixels. Direction 0 moves up, 1 down, 2 left and 3 right, as applied in
    * render.
    */
   int posX, posY, direction;
   boolean finished;
   int[]cornerTopLeft=new int[2];
   private int[]cornerTopRight=new int[2], cornerBottomLeft=new int[2], cornerBottomRight=new int[2], hitBox=new int[2];
   private int speed, type, frameTick, lastState, tileValue, screenX, screenY;
   private boolean hitTile;
   /**
    * One row per shot type. Column 0 is the frame index and column 1 the stop flag, where 1 means
    * the shot stops on a hit. Columns 2–3 hold the blocking tile range and column 4 the speed in
    * pixels per frame.
    */
   static short[][] shotData;
   static int boxWidth=10, boxHeight=10;

   /**
    * Speed comes from the type's row, so shotData must be loaded before any shot is built.
    */
   public Sprite(int x,int y,int dir,int state) {posX=x;posY=y;direction=dir;type=state;speed=shotData[type][4];int current=lastState;if(lastState!=current){lastState=current;frameTick=0;} updateCorners();}

   // Reads a rows x cols table of shorts and fills the per-type tables from its columns
   public static void loadData(String path){
      // Read failures are swallowed. If the first load fails, shotData stays null and building a
      // shot then throws.
      try{
         InputStream is=(new Object().getClass()).getResourceAsStream(path);
         DataInputStream dis=new DataInputStream(is);
         short rows=dis.readShort();
         short cols=dis.readShort();
         shotData=new short[rows][cols];
         for(int i=0;i<rows;i++)for(int j=0;j<cols;j++)shotData[i][j]=dis.readShort();
         Enemy.frameMap=new byte[shotData.length];
         for(int i=0;i<shotData.length;i++)Enemy.frameMap[i]=(byte)shotData[i][0];
         Enemy.piercing=new boolean[shotData.length];
         // Only a value of exactly 1 makes a shot non-piercing; any other value leaves it
         // piercing.
         for(int i=0;i<shotData.length;i++){Enemy.piercing[i]=true;if(shotData[i][1]==1)Enemy.piercing[i]=false;}
         Camera.hitRanges=new short[shotData.length][];
         for(int i=0;i<shotData.length;i++){Camera.hitRanges[i]=new short[2];Camera.hitRanges[i][0]=shotData[i][2];Camera.hitRanges[i][1]=shotData[i][3];}
         dis.close();
         is.close();
      }
      catch(Exception e){}
   }

   static void collectGarbage(){System.gc();}

   /**
    * Centres the box on the position. With posX 100, the corners span x 95..105 and hitBox[0] is
    * 100. The offset 5 equals half the box size only while both dimensions stay 10.
    */
   public final void updateCorners(){cornerTopLeft[0]=posX-5;cornerTopLeft[1]=posY-5;cornerTopRight[0]=cornerTopLeft[0]+boxWidth;cornerTopRight[1]=cornerTopLeft[1];cornerBottomLeft[0]=cornerTopLeft[0];cornerBottomLeft[1]=cornerTopLeft[1]+boxHeight;cornerBottomRight[0]=cornerTopLeft[0]+boxWidth; cornerBottomRight[1]=cornerTopLeft[1]+boxHeight;hitBox[0]=cornerTopLeft[0]+(boxWidth/2);hitBox[1]=cornerTopLeft[1]+(boxHeight/2);}

   public final void render(Graphics g) {
      // Movement pauses while a menu or sub-menu is open or the player is paused, but the shot is
      // still drawn.
      if(!Game.subMenuOpen&&Game.player.paused==false&&!Game.inMenu){switch(direction){case 0:move(0,-speed);break;case 1:move(0,speed);break;case 2:move(-speed,0);break;case 3:move(speed,0);break;}updateCorners();}
      // The four cases differ only in the argument 0, 1, 6 or 5 passed for each direction.
      switch(direction){case 0:ResourceLoader.drawImageRegionClipped(g,Enemy.frames[Enemy.frameMap[type]],0,0,Enemy.frames[Enemy.frameMap[type]].getWidth(),Enemy.frames[Enemy.frameMap[type]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,0,3);break;case 1:ResourceLoader.drawImageRegionClipped(g,Enemy.frames[Enemy.frameMap[type]],0,0,Enemy.frames[Enemy.frameMap[type]].getWidth(),Enemy.frames[Enemy.frameMap[type]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,1,3);break;case 2:ResourceLoader.drawImageRegionClipped(g,Enemy.frames[Enemy.frameMap[type]],0,0,Enemy.frames[Enemy.frameMap[type]].getWidth(),Enemy.frames[Enemy.frameMap[type]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,6,3);break;case 3:ResourceLoader.drawImageRegionClipped(g,Enemy.frames[Enemy.frameMap[type]],0,0,Enemy.frames[Enemy.frameMap[type]].getWidth(),Enemy.frames[Enemy.frameMap[type]].getHeight(),posX-Camera.cameraX,posY-Camera.cameraY,5,3);break;}
      frameTick++;GameCanvas.resetClip(g);
   }
   private void move(int dx,int dy){posX+=dx;posY+=dy;}
   /**
    * Always spawns a kind-2 effect at the box centre. Only a non-piercing shot becomes finished,
    * which makes checkCollision return true at once.
    */
   public final void explode(boolean b) {if(!Enemy.piercing[type])finished=true;Projectile nt=new Projectile();nt.init(hitBox[0],hitBox[1],2);Player2.pendingEffects.addElement(nt);}

   public final boolean checkCollision(){
       // Only the leading side is tested. For example, with viewHeight 200, a downward shot
       // reaches the edge at screenY 190, since 190+10 ≥ 200.
       if(finished)return true;updateCorners();screenX=cornerTopLeft[0]-Camera.cameraX;screenY=cornerTopLeft[1]-Camera.cameraY;boolean hitMapEdge=false;
       switch(direction){case 0:if(screenY<=0)hitMapEdge=true;break;case 1:if(screenY+boxHeight>=Camera.viewHeight)hitMapEdge=true;break;case 2:if(screenX<=0)hitMapEdge=true;break;case 3:if(screenX+boxWidth>=Camera.viewWidth)hitMapEdge=true;break;}
       // At the screen edge no collision is tested
       boolean hit=false;
       if(!hitMapEdge){
       // A base hit starts the result sequence, sets base[2] and skips the tile check.
       if(Camera.hitsBase(cornerTopLeft)){Game.instance.beginResult();Camera.base[2]=1;hit=true;}
       else{
       // A tile blocks when its value lies in the inclusive range hitRanges[type][0]..hitRanges[type][1].
       // Any one of the four corners on such a tile sets hitTile.
       hitTile=false;tileValue=Camera.cellValue(cornerTopLeft);if(tileValue>=Camera.hitRanges[type][0]&&tileValue<=Camera.hitRanges[type][1])hitTile=true;tileValue=Camera.cellValue(cornerTopRight);if(tileValue>=Camera.hitRanges[type][0]&&tileValue<=Camera.hitRanges[type][1])hitTile=true;tileValue=Camera.cellValue(cornerBottomLeft);if(tileValue>=Camera.hitRanges[type][0]&&tileValue<=Camera.hitRanges[type][1])hitTile=true;tileValue=Camera.cellValue(cornerBottomRight);if(tileValue>=Camera.hitRanges[type][0]&&tileValue<=Camera.hitRanges[type][1])hitTile=true;
       if(hitTile){Projectile nt=new Projectile();nt.init(hitBox[0],hitBox[1],2);Player2.pendingEffects.addElement(nt);}
       hit=hitTile;}
       }
       // Piercing shots ignore hits and fly on until the repeated edge test ends them. A true
       // return means the shot is finished, stopped, or at the edge.
       if(hit){if(!Enemy.piercing[type])return true;}updateCorners();screenX=cornerTopLeft[0]-Camera.cameraX;screenY=cornerTopLeft[1]-Camera.cameraY;boolean screenLimited=false;
       switch(direction){case 0:if(screenY<=0)screenLimited=true;break;case 1:if(screenY+boxHeight>=Camera.viewHeight)screenLimited=true;break;case 2:if(screenX<=0)screenLimited=true;break;case 3:if(screenX+boxWidth>=Camera.viewWidth)screenLimited=true;break;}
       if(screenLimited)return true;return false;
   }
}
