/*
 * Loads the game's data resources into shared static tables and provides drawing helpers for image
 * regions, digit strips and tiled frames. Each table loader opens a classpath resource, reads
 * count-prefixed records with DataInputStream and fills its matching static field, swallowing any
 * exception so the table may be left null or only partly filled. extractPackageData pulls named
 * entries out of a "PKG0" bundle, and loadImages decodes them into images. drawImageRegionClipped
 * resets the clip to the full 240x320 screen after every call, and drawFrame and both digit
 * routines draw through it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ResourceLoader extends Canvas {
    public static int loadCount = 0;

    /**
     * Filled by loadTextTable, loadLabelTable, loadKeyTable, loadPageData and loadNameTable; each
     * stays null until its loader succeeds, and a failed read leaves the earlier value or a partly
     * filled array.
     */
    static String[] textTable;
    static String[] labelTable;
    static short[] keyCodes;
    static String[] keyNames;
    static byte[][] pageData;
    static short[][] pageWords;
    static String[] nameTable;
    /**
     * Stays null until loadScripts reads its count; entries past a read failure stay null.
     */
    static FrameData[] scripts = null;
    /**
     * Indexed as stageData[level][column]; its row count also sets GameCanvas.levelCount.
     */
    static short[][] stageData;

    static {
        new Random();
    }

    /**
     * Renders the whole of {@code image} with the given transform.
     * 
     * @param g_dest destination canvas
     * @param image source image
     * @param x position of destination on X axis
     * @param y position of destination on Y axis
     * @param anchor anchor of the destination point
     * @param transform transform applied to the image
     */ 
    public static final void drawImageRegion(Graphics g_dest, Image image, int x, int y, int anchor, int transform) {
        g_dest.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Returns -a for zero and negatives; abs(Integer.MIN_VALUE) returns Integer.MIN_VALUE because
     * the negation overflows.
     */
    public static int abs(int a) {
        return (a <= 0) ? -a : a;
    }

    /**
     * Renders the specified sub-rectangle of {@code image} and then resets the clip to the full 240x320 screen.
     * 
     * @param g_dst destination canvas
     * @param image source image
     * @param sx position of source rectangle on X axis
     * @param sy position of source rectangle on Y axis
     * @param sw width of source rectangle
     * @param sh height of source rectangle
     * @param dx position of destination on X axis
     * @param dy position of destination on Y axis
     * @param transform transform applied to the region
     * @param anchor anchor of the destination point
     */   
    
    public static final void drawImageRegionClipped(Graphics g_dst, Image image, int sx, int sy, int sw, int sh, int dx, int dy,
            int transform, int anchor) {
        g_dst.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, anchor);
        g_dst.setClip(0, 0, 240, 320);
    }

    /**
     * Load an {@code Image}
     * @param name name of the image resource
     */
    public static Image loadImage(String name) {
        // Only IOException is caught, giving a null result; other exceptions from createImage
        // propagate to the caller.
        Image img = null;

        try
        {
            img = Image.createImage((name));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Reads a "PKG0" package and returns the data of the entries named in {@code imgFileNames}.
     */
    private static byte[][] extractPackageData(String name, String[] imgFileNames) {
        byte[][] data = new byte[imgFileNames.length][];

        // Layout: UTF magic, int entry count, a table of (UTF name, int size) pairs, then every
        // entry's bytes in table order.
        InputStream stream = new Object().getClass().getResourceAsStream(name);
        DataInputStream in = new DataInputStream(stream);

        try {
            String magic = in.readUTF();
            
            // A wrong magic returns null before any entry is read; an IOException later returns
            // the array as filled so far.
            if (0 == magic.compareTo("PKG0")) {
                int fileCount = in.readInt();
                int[] sizes = new int[fileCount];
                String[] fileNames = new String[fileCount];

                int i, j;

                for (i = 0; i < fileCount; i++) {
                    fileNames[i] = in.readUTF();
                    sizes[i] = in.readInt();
                }

                for (i = 0; i < fileCount; i++) {
                    j = 0;

                    // Linear search for the first requested name equal to this entry; if the same
                    // name is requested twice, only the first slot is filled.
                    while (j < imgFileNames.length && imgFileNames[j].compareTo(fileNames[i]) != 0) {
                        j++;
                    }

                    // Unrequested entries must still be read so the stream reaches the next
                    // entry's bytes.
                    if (j >= imgFileNames.length) {
                        in.readFully(new byte[sizes[i]]);
                    } else {
                        // A requested name missing from the package leaves its slot null; if the
                        // package holds a name twice, the later entry replaces the earlier one.
                        data[j] = new byte[sizes[i]];
                        in.readFully(data[j]);
                    }
                }

                // Setting in to null after closing stops the finally block from closing it a
                // second time.
                in.close();
                in = null;
            } else {
                return null;
            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Check whether an object lies within the 240x320 view
     * 
     * @param start_x position X of the view
     * @param start_y position Y of the view
     * @param range_x not used
     * @param range_y not used
     * @param x position X of object
     * @param y position Y of object
     * @param w width of object
     * @param h height of object
     */    
    public static final boolean isInView(int start_x, int start_y, int range_x, int range_y, int x, int y, int w, int h) {
        // Inclusive overlap test on both axes against Camera.viewWidth and Camera.viewHeight, so
        // an object that only touches the view edge counts as in view; with start_x 0, a width of
        // 240 and x 240, the test passes.
        return ((start_y + Camera.viewHeight >= y && start_y <= (y + h)) && (start_x + Camera.viewWidth >= x && start_x <= (x + w)));
    }

    public static final Image[] loadImages(String name, String[] imgFileNames) {
        try {
            // A null package or any null entry throws inside the loop, and the catch turns that
            // into a null array, not a partial one.
            byte[][] data = extractPackageData(name, imgFileNames);
            Image[] images = new Image[imgFileNames.length];
    
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(data[i], 0, data[i].length);
            }
    
            return images;
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawFrame(Graphics g, Image cornerTL, Image cornerBR, Image bgTile, Image edgeTile, Image stripTile, int x, int y, int w, int h, int fillColor, byte borderThickness) {
        g.setColor(fillColor);
        // The fill is inset 7 pixels on every side, so w 100 gives an 86-pixel-wide fill behind
        // the tiles.
        g.fillRect(x + 7, y + 7, w - 14, h - 14);

        int tileX = x;

        // The horizontal span is the width minus two cornerTL widths; when it is narrower than one
        // bgTile, one bgTile is centred on top and one stripTile on the bottom, clipped to the
        // span.
        if (w - 2 * cornerTL.getWidth() < bgTile.getWidth()) {
            g.setClip(x + cornerTL.getWidth(), y, w - 2 * cornerTL.getWidth(), h);
            g.drawImage(bgTile, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(stripTile, x + w / 2, y + h - stripTile.getHeight(), Graphics.HCENTER | Graphics.TOP);
        } else {
            // Whole bgTiles that fit the span: w 100 with a 10-pixel corner and a 24-pixel tile
            // gives span 80 and count 3.
            byte count = (byte)((w - 2 * cornerTL.getWidth()) / bgTile.getWidth());

            // The clip is set to the span, but the first drawImageRegionClipped call inside the
            // loop puts it back to the full screen.
            g.setClip(tileX + cornerTL.getWidth(), y, w - 2 * cornerTL.getWidth(), h);

            for (byte i = 0; i < count; i++)
            {
                g.drawImage(bgTile, tileX + cornerTL.getWidth() + i * bgTile.getWidth(), y, 0);
                drawImageRegionClipped(g, stripTile, 0, 0, stripTile.getWidth(), stripTile.getHeight(), tileX + cornerTL.getWidth() + i * bgTile.getWidth(), y + h - stripTile.getHeight(), 0, 0);
            }

            // Anchored TOP|RIGHT against the right corner, this extra tile covers the gap the
            // whole tiles leave: 8 pixels in the example above.
            g.drawImage(bgTile, tileX + w - cornerTL.getWidth(), y, Graphics.TOP | Graphics.RIGHT);
            // The strip's source width is the leftover span minus count tiles (80 minus 72 is 8),
            // drawn right-anchored at the cornerBR edge.
            drawImageRegionClipped(g, stripTile, 0, 0, w - 2 * cornerTL.getWidth() - count * bgTile.getWidth(), stripTile.getHeight(), x + w - cornerBR.getWidth(), y + h - stripTile.getHeight(), 0, Graphics.TOP | Graphics.RIGHT);
        }

        // transform 3 rotates by 180 degrees, transform 2 mirrors
        if ((h - 2 * cornerTL.getHeight()) < edgeTile.getHeight()) {
            // When the height between the corners is less than one edgeTile, a single tile is
            // drawn each side at mid-height.
            drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), x, y + h / 2, 0, 0);
            drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), tileX + w - edgeTile.getWidth(), y + h / 2, 3, 0);
        } else {
            // Number of whole edgeTiles stacked below the top corner on each side, using the same
            // scheme as the horizontal count.
            byte count = (byte)((h - 2 * cornerTL.getHeight()) / edgeTile.getHeight());
            for (byte i = 0; i < count; i++) {
                drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), x, y + cornerTL.getHeight() + i * edgeTile.getHeight(), 0, 0);
                drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), tileX + w - edgeTile.getWidth(), y + cornerTL.getHeight() + i * edgeTile.getHeight(), 3, 0); 
            }

            // One more tile aligned to sit just above the bottom corner covers the remainder the
            // whole tiles leave.
            drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), x, y - cornerBR.getHeight() + h - edgeTile.getHeight(), 0, 0);
            drawImageRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(), tileX + w - edgeTile.getWidth(), y - cornerBR.getHeight() + h - edgeTile.getHeight(), 3, 0);
        }

        // The frame clip is restored before the corners, so the corners are drawn last and cover
        // the ends of the edges.
        g.setClip(x, y, w, h);

        // cornerTL is drawn top-left and, mirrored, top-right; cornerBR is drawn bottom-left and,
        // mirrored, bottom-right.
        drawImageRegionClipped(g, cornerTL, 0, 0, cornerTL.getWidth(), cornerTL.getHeight(), x, y, 0, 0);
        drawImageRegionClipped(g, cornerTL, 0, 0, cornerTL.getWidth(), cornerTL.getHeight(), x + w - cornerTL.getWidth(), y, 2, 0);
        drawImageRegionClipped(g, cornerBR, 0, 0, cornerBR.getWidth(), cornerBR.getHeight(), x, y + h - cornerBR.getHeight(), 0, 0);
        drawImageRegionClipped(g, cornerBR, 0, 0, cornerBR.getWidth(), cornerBR.getHeight(), x + w - cornerBR.getWidth(), y + h - cornerBR.getHeight(), 2, 0);
    }

    /**
     * image is a strip of glyph_count equal-width glyphs; digit d is the slice at d times the
     * glyph width.
     */
    public static void drawDigitsScaled(Graphics g_dest, Image image, int num, int x, int y, boolean auto_width, byte glyph_count) {
        // x is shifted right by one glyph width per digit, so the non-auto call below, which draws
        // leftward from its x, puts the number's left edge at the original x. With a 100-pixel
        // strip of 10 glyphs, num 42 and x 50 give x 70, and '2' lands at 60, '4' at 50.
        if (auto_width) {
            if (num < 10) {
                drawDigitsScaled(g_dest, image, num, x + (1 * image.getWidth() / glyph_count), y, false, glyph_count);
                return;
            }
            if (num >= 10 && num < 100) {
                drawDigitsScaled(g_dest, image, num, x + (2 * image.getWidth() / glyph_count), y, false, glyph_count);
                return;
            }
            if (num >= 100 && num < 1000) {
                drawDigitsScaled(g_dest, image, num, x + (3 * image.getWidth() / glyph_count), y, false, glyph_count);
                return;
            }
            if (num >= 1000 && num < 10000) {
                drawDigitsScaled(g_dest, image, num, x + (4 * image.getWidth() / glyph_count), y, false, glyph_count);
                return;
            }
            if (num >= 10000 && num < 100000) {
                drawDigitsScaled(g_dest, image, num, x + (5 * image.getWidth() / glyph_count), y, false, glyph_count);
                return;
            }
            // With auto_width, values of 100000 or more and negative values draw nothing.
            return;
        }
        try {
            // Zero needs its own case because the digit loop below does not run for it; negative
            // values draw nothing.
            if (num == 0)
            {
                drawImageRegionClipped(g_dest, image, 0, 0, image.getWidth() / glyph_count, image.getHeight(), x - image.getWidth() / glyph_count, y, 0, 0); 
            }
            while (num > 0)
            {
                // Digits come from least to most significant, each placed one glyph width left of
                // the previous one, so x marks the right edge of the number.
                drawImageRegionClipped(g_dest, image, image.getWidth() / glyph_count * (num % 10), 0, image.getWidth() / glyph_count, image.getHeight(), x - image.getWidth() / glyph_count, y, 0, 0);
                num /= 10;
                x -= image.getWidth() / glyph_count;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    /**
     * Same right-aligned drawing as drawDigitsScaled, with a strip of exactly 10 glyphs; the
     * auto_width argument has no effect here.
     */
    public static void drawDigits(Graphics g_dest, Image image, int num, int x, int y, boolean auto_width) {
        try {
            if (num == 0) {
                drawImageRegionClipped(g_dest, image, 0, 0, image.getWidth() / 10, image.getHeight(), x - image.getWidth() / 10, y, 0, 0); 
            }
            while (num > 0) {
                drawImageRegionClipped(g_dest, image, image.getWidth() / 10 * (num % 10), 0, image.getWidth() / 10, image.getHeight(), x - image.getWidth() / 10, y, 0, 0);
                num /= 10;
                x -= image.getWidth() / 10;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the text table from a resource
     */
    public static void loadTextTable(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            // The format is a short count followed by that many UTF strings; a count read as
            // negative throws, and the catch leaves the table as it was.
            int numStrings = in.readShort();
            textTable = new String[numStrings];

            for (int i = 0; i < textTable.length; i++) {
                textTable[i] = in.readUTF();
            }
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e) {
            
        }
    }

    public static void loadLabelTable(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            int numStrings = in.readShort();
            labelTable = new String[numStrings];

            for (int i = 0; i < labelTable.length; i++) {
                labelTable[i] = in.readUTF();
            }
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e) {
            
        }
    }

    public static void loadKeyTable(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            // Each record is a UTF name followed by its short code, kept in matching slots of
            // keyNames and keyCodes.
            int numStrings = in.readShort();
            keyNames = new String[numStrings];
            keyCodes = new short[keyNames.length];

            for (int i = 0; i < keyNames.length; i++) {
                keyNames[i] = in.readUTF();
                keyCodes[i] = in.readShort();
            }
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e) {
            
        }
    }
    public static void loadPageData(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            // Each page starts with a short byte length, and half of it is the entry count: a
            // length of 8 gives 4 entries.
            int numStrings = in.readShort();
            pageWords = new short[numStrings][];
            pageData = new byte[pageWords.length][];

            for (int i = 0; i < pageWords.length; i++) {
                pageWords[i] = new short[in.readShort() / 2];
                pageData[i] = new byte[pageWords[i].length];

                for (int j = 0; j < pageWords[i].length; j++) {
                    // Each entry is two shorts; the first is narrowed to a byte into pageData and
                    // the second goes unchanged into pageWords.
                    pageData[i][j] = (byte) in.readShort();
                    pageWords[i][j] = in.readShort();
                }
            }
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e)
        {
            
        }
    }
    public static void loadNameTable(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            int numStrings = in.readShort();
            nameTable = new String[numStrings];

            for (int i = 0; i < nameTable.length; i++) {
                nameTable[i] = in.readUTF();
            }
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e)
        { }
    }
    /**
     * The stream is opened outside the try, but every read is inside it, so a missing resource
     * still ends in the empty catch.
     */
    public static void loadScripts(String name) {
        InputStream stream = new Object().getClass().getResourceAsStream(name);
        DataInputStream in = new DataInputStream(stream);

        try {
            int scriptCount = in.readShort();

            scripts = new FrameData[scriptCount];

            for (int i = 0; i < scriptCount; i++) {
                scripts[i] = new FrameData();

                // Each script is a short row count, then rows that each hold a short length
                // followed by that many shorts.
                short rowCount = in.readShort();

                scripts[i].rows = new short[rowCount][];

                for (int j = 0; j < rowCount; j++) {
                    short rowLength = in.readShort();

                    scripts[i].rows[j] = new short[rowLength];

                    for (int k = 0; k < rowLength; k++) {
                        scripts[i].rows[j][k] = in.readShort();
                    }
                }

                // The literal string "null" marks a script with no names, leaving names as null.
                if (!in.readUTF().equals("null")) {
                    short nameCount = in.readShort();
                    scripts[i].names = new String[nameCount];

                    for (int j = 0; j < nameCount; j++) {
                        scripts[i].names[j] = in.readUTF();
                    }
                }
            }
            // After the last script one trailing short is read and ignored; findEndMarker is
            // called only after all scripts are read.
            in.readShort();
            for (int i = 0; i < scripts.length; i++)
                scripts[i].findEndMarker();
            in.close();
            in = null;
            stream.close();
            stream = null;

        } catch (Exception e)
        {
            
        }
    }
    public static void loadStageData(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);

            short wordCount = in.readShort();
            // The header gives the row count, then the column count; the values follow row by row.
            short templateCount = in.readShort();

            stageData = new short[wordCount][templateCount];

            for (int i = 0; i < wordCount; i++) {
                for (int j = 0; j < templateCount; j++) {
                    stageData[i][j] = in.readShort();
                }
            }
            // levelCount is set to the row count, and levelStars gets one zeroed byte per level.
            GameCanvas.levelStars = new byte[GameCanvas.levelCount = stageData.length];
            // The loop index is a byte, so this loop assumes stageData has at most 127 rows.
            for (byte i = 0; i < stageData.length; i++)
                GameCanvas.levelStars[i] = 0;
            in.close();
            in = null;
            stream.close();
            stream = null;
        } catch (Exception e) {
            
        }
    }
}
