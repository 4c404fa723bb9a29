import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a .ct resource: frames built from image parts and typed rectangles
 * (type 0 the body, type 1 the shot points), and animations that list frame ids with their delays.
 * Part and rectangle offsets are relative to the anchor, so a flip mirrors them about it.
 */
public final class Sheet {
   private int imageCount;
   /**
    * Per frame, one (image, x, y) triple per part and one (type, x, y, w, h) group per rectangle.
    */
   private short[][] parts;
   private short[][] rects;
   public short[][] frameRows;
   public short[][] delays;

   /**
    * Layout: short image count; short frame count, then per frame a short part count with its
    * triples and a short rectangle count with its groups; short animation count, then per animation
    * a short length and (frame id, delay) pairs. A read failure gives null.
    */
   public static Sheet loadSheet(String path) {
      try {
         InputStream is = new Object().getClass().getResourceAsStream(path);
         DataInputStream in = new DataInputStream(is);
         Sheet sheet = new Sheet();
         sheet.imageCount = in.readShort();
         int count = in.readShort();
         sheet.parts = new short[count][];
         sheet.rects = new short[count][];
         for (int f = 0; f < count; f++) {
            sheet.parts[f] = readShorts(in, in.readShort() * 3);
            sheet.rects[f] = readShorts(in, in.readShort() * 5);
         }
         count = in.readShort();
         sheet.frameRows = new short[count][];
         sheet.delays = new short[count][];
         for (int a = 0; a < count; a++) {
            int length = in.readShort();
            sheet.frameRows[a] = new short[length];
            sheet.delays[a] = new short[length];
            for (int i = 0; i < length; i++) {
               sheet.frameRows[a][i] = in.readShort();
               sheet.delays[a][i] = in.readShort();
            }
         }
         in.close();
         is.close();
         return sheet;
      } catch (Exception e) {
         return null;
      }
   }

   private static short[] readShorts(DataInputStream in, int count) throws java.io.IOException {
      short[] values = new short[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readShort();
      }
      return values;
   }

   /**
    * Reads the sheet's images, the package entries named prefix + index.
    */
   public static Image[] loadSheetImages(Sheet sheet, String path, String prefix) {
      String[] names = new String[sheet.imageCount];
      for (int i = 0; i < names.length; i++) {
         names[i] = prefix + i;
      }
      return ResourceLoader.loadImages(path, names);
   }

   public static void drawSheetFrame(Graphics g, Image[] images, Sheet sheet, int frame, int x, int y, boolean flipX, boolean flipY) {
      short[] part = sheet.parts[frame];
      // 2 mirrors left to right, 1 top to bottom, 3 both.
      int transform = (flipX ? 2 : 0) ^ (flipY ? 1 : 0);
      for (int i = 0; i < part.length; i += 3) {
         Image image = images[part[i]];
         int w = image.getWidth();
         int h = image.getHeight();
         g.drawRegion(image, 0, 0, w, h, transform, x + (flipX ? -part[i + 1] - w : part[i + 1]), y + (flipY ? -part[i + 2] - h : part[i + 2]), Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Number of rectangles of the given type in frame step of animation anim.
    */
   public static int getPartCount(Sheet sheet, int anim, int step, int type) {
      short[] rect = sheet.rects[sheet.frameRows[anim][step]];
      int count = 0;
      for (int i = 0; i < rect.length; i += 5) {
         if (rect[i] == type) {
            count++;
         }
      }
      return count;
   }

   /**
    * Writes x, y, w, h of the index-th rectangle of the given type, placed at the anchor (x, y)
    * and flipped with the sprite; a missing rectangle gives an empty one at the anchor.
    */
   public static void computeBounds(Sheet sheet, int anim, int step, int type, int index, int x, int y, boolean flipX, boolean flipY, int[] out) {
      short[] rect = sheet.rects[sheet.frameRows[anim][step]];
      out[0] = x;
      out[1] = y;
      out[2] = 0;
      out[3] = 0;
      for (int i = 0; i < rect.length; i += 5) {
         if (rect[i] == type && index-- == 0) {
            out[2] = rect[i + 3];
            out[3] = rect[i + 4];
            out[0] = x + (flipX ? -rect[i + 1] - out[2] : rect[i + 1]);
            out[1] = y + (flipY ? -rect[i + 2] - out[3] : rect[i + 2]);
            return;
         }
      }
   }
}
