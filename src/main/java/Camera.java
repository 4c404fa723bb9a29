import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the current stage's map, and the map itself. reset reads /map/m{stage}.dat as
 * three MapData records: layer 0 the tile grid, whose byte cells mark the player start (1), the
 * player's base (2) and monster spawns (their typeData column 1 code); layer 1 the placed
 * objects; layer 2 the collision grid, where -1 is free ground.
 */
public final class Camera {
   static int cameraX;
   static int cameraY;
   static final int viewWidth = 240;
   static final int viewHeight = 320;
   static final int tileWidth = 24;
   static final int tileHeight = 24;
   static int mapCols;
   static int mapRows;
   /**
    * Per shot type, the lowest and highest collision value that stops it; filled by
    * Sprite.loadData.
    */
   static short[][] hitRanges;
   static MapData[] layers;
   /**
    * One {row, col} cell per monster spawn marker, in map order.
    */
   static int[][] spawnData;
   /**
    * The base cell as {row, col, destroyed}; a map without a base counts it destroyed.
    */
   static int[] base = new int[3];
   static Image[] tileImages;
   /**
    * Images of the plain map objects, by type.
    */
   static Image[] cachedImages = new Image[50];
   /**
    * drawRegion transform for an object's direction: none, mirrored, flipped, both.
    */
   static final int[] transforms = {0, 2, 1, 3};
   private static int[] playerStart = new int[2];
   private static boolean prepared;

   static void moveTo(int x, int y) {
      cameraX = Math.max(0, Math.min(x, mapCols * tileWidth - viewWidth));
      cameraY = Math.max(0, Math.min(y, mapRows * tileHeight - viewHeight));
   }

   static void loadTiles() {
      if (tileImages == null) {
         tileImages = new Image[5];
      }
      for (int i = 0; i < tileImages.length; i++) {
         if (tileImages[i] == null) {
            tileImages[i] = GameCanvas.loadImage("/map/t" + i + ".io");
         }
      }
   }

   /**
    * Reads the current stage's map; Monster2's stat tables must be loaded first, since the object
    * layer is matched against them.
    */
   static void reset() {
      layers = new MapData[3];
      try {
         InputStream is = new Object().getClass().getResourceAsStream("/map/m" + Game.stage + ".dat");
         DataInputStream in = new DataInputStream(is);
         for (int i = 0; i < layers.length; i++) {
            layers[i] = new MapData();
            layers[i].load(in);
         }
         in.close();
         is.close();
      } catch (Exception e) {
      }
      mapRows = layers[0].rowCount;
      mapCols = layers[0].colCount;
      base = new int[]{-1, -1, 1};
      Vector spawns = new Vector();
      for (int r = 0; r < mapRows; r++) {
         for (int c = 0; c < mapCols; c++) {
            byte marker = layers[0].byteGrid[r][c];
            if (marker == 1) {
               playerStart = new int[]{c, r};
            } else if (marker == 2) {
               base = new int[]{r, c, 0};
            } else if (marker != 0) {
               spawns.addElement(new int[]{r, c});
            }
         }
      }
      spawnData = new int[spawns.size()][];
      spawns.copyInto(spawnData);
      prepared = false;
   }

   /**
    * The player's start cell as {col, row}.
    */
   static int[] getPlayerStart() {
      return playerStart;
   }

   static int readTypeId(int[] cell) {
      return layers[0].byteGrid[cell[0]][cell[1]];
   }

   /**
    * Binds the map objects to their images and sheets and marks the breakable ones into the
    * collision grid. It runs once per reset; later calls return at once.
    */
   static void prepare() {
      if (prepared) {
         return;
      }
      prepared = true;
      Monster2[] objects = layers[1].units;
      for (int i = 0; objects != null && i < objects.length; i++) {
         Monster2 o = objects[i];
         if (o == null) {
            continue;
         }
         if (o.breakable) {
            // Objects of one type share the sheet the first of them loaded.
            for (int j = 0; j < i && o.sheet == null; j++) {
               if (objects[j] != null && objects[j].breakable && objects[j].kind == o.kind && objects[j].typeId == o.typeId) {
                  o.sheet = objects[j].sheet;
                  o.frames = objects[j].frames;
               }
            }
            if (o.sheet == null) {
               String name = (o.kind == 1 ? "/map/k" : "/map/s") + o.typeId;
               o.sheet = Sheet.loadSheet(name + ".ct");
               o.frames = Sheet.loadSheetImages(o.sheet, name + ".pkg", "f");
            }
            o.breakSheet = Sprite2.effectSheets[0];
            o.breakFrames = Sprite2.effectFrameSets[0];
            o.width = (o.kind == 1 ? Monster2.kindStatTable[o.typeId][6] : Monster2.statTable[o.typeId][2]) * tileWidth;
            o.height = tileHeight;
            o.markCells();
         } else {
            if (cachedImages[o.typeId] == null) {
               cachedImages[o.typeId] = GameCanvas.loadImage("/map/p" + o.typeId + ".io");
            }
            o.image = cachedImages[o.typeId];
            o.width = o.image.getWidth();
            o.height = o.image.getHeight();
         }
      }
   }

   /**
    * Collision value of the cell holding the point; outside the map counts as wall (0).
    */
   static int cellValue(int[] point) {
      if (point[0] < 0 || point[1] < 0 || point[0] / tileWidth >= mapCols || point[1] / tileHeight >= mapRows) {
         return 0;
      }
      return layers[2].intGrid[point[1] / tileHeight][point[0] / tileWidth];
   }

   static boolean isWalkable(int[] point) {
      return cellValue(point) == -1;
   }

   /**
    * Whether a shell box with this top-left corner touches the base while it stands.
    */
   static boolean hitsBase(int[] corner) {
      return base[2] == 0 && GameCanvas.rectsOverlap(corner[0], corner[1], Enemy.w, Enemy.h, base[1] * tileWidth, base[0] * tileHeight, tileWidth, tileHeight);
   }

   /**
    * Draws the tiles in view, the map objects (which also take their hits), then the tanks, their
    * shells and the helper tank with its speech.
    */
   static void paint(Graphics g) {
      GameCanvas.resetClip(g);
      for (int r = cameraY / tileHeight; r < mapRows && r <= (cameraY + viewHeight) / tileHeight; r++) {
         for (int c = cameraX / tileWidth; c < mapCols && c <= (cameraX + viewWidth) / tileWidth; c++) {
            int tile = layers[0].shortGrid[r][c];
            if (r == base[0] && c == base[1] && base[2] == 1) {
               tile = 4;
            }
            g.drawImage(tileImages[tile], c * tileWidth - cameraX, r * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
         }
      }
      Monster2[] objects = layers[1].units;
      for (int i = 0; objects != null && i < objects.length; i++) {
         if (objects[i] != null) {
            objects[i].paint(g);
         }
      }
      Game.paintUnits(g);
      Game.player.paintShots(g);
      for (int i = 0; i < Game.enemies.size(); i++) {
         ((BaseComponent) Game.enemies.elementAt(i)).paintShots(g);
      }
      if (Game.player.getStat(4) > 0) {
         Game.player.helperTank.paint(g);
         Game.player.helperTank.drawMessage(g);
      }
      GameCanvas.resetClip(g);
   }
}
