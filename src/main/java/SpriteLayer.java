import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The draw queue of one frame and the images it draws. Each add call appends one entry; GameCanvas
 * sorts the entries by layer and draws each with drawEntry.
 */
final class SpriteLayer {
    // The busiest frame, play with the retry prompt or a tutorial hint, queues about 30 entries.
    private static final int SIZE = 64;
    static int count;
    static int[] layers = new int[SIZE];
    static int[] order = new int[SIZE];
    // Entry kinds: 0 round rect, 1 rect, 2 arc, 4 text, 5 image, 6 image region, 7 tile map.
    private static byte[] kinds = new byte[SIZE];
    // Per entry: x, y, w, h, then two kind values (arc sizes, angles, src x and y, or scroll),
    // anchor, colour or image index, and transform.
    private static int[][] values = new int[SIZE][9];
    private static boolean[] filled = new boolean[SIZE];
    private static String[] texts = new String[SIZE];
    private static Image[] images = new Image[64];
    private static int[][] tiles;
    private static int tileImage;

    static void loadImage(int i) {
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/" + i + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void unloadImage(int i) {
        images[i] = null;
    }

    /**
     * Drops every image and the tiles, to free memory between screens.
     */
    static void clear() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        tiles = null;
    }

    static void loadTiles(int[][] map, int image) {
        tiles = map;
        tileImage = image;
    }

    private static int add(byte kind, int x, int y, int w, int h, int a, int b, int anchor, int value, int layer) {
        int[] v = values[count];
        v[0] = x;
        v[1] = y;
        v[2] = w;
        v[3] = h;
        v[4] = a;
        v[5] = b;
        v[6] = anchor;
        v[7] = value;
        kinds[count] = kind;
        layers[count] = layer;
        order[count] = count;
        return count++;
    }

    static void addRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        filled[add(kind, x, y, w, h, 0, 0, anchor, color, layer)] = fill;
    }

    static void addShape(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int layer) {
        filled[add(kind, x, y, w, h, a, b, anchor, color, layer)] = fill;
    }

    static void addText(byte kind, String text, int x, int y, int anchor, int color, int layer) {
        texts[add(kind, x, y, 0, 0, 0, 0, anchor, color, layer)] = text;
    }

    static void addImage(int image, int x, int y, int anchor, byte transform, int layer) {
        values[add((byte) 5, x, y, 0, 0, 0, 0, anchor, image, layer)][8] = transform;
    }

    static void addImageRegion(int image, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int layer) {
        values[add((byte) 6, x, y, w, h, srcX, srcY, anchor, image, layer)][8] = transform;
    }

    /**
     * Queues the tile map clipped to the w by h view at x, y, with world point scrollX, scrollY
     * at the view's top-left corner.
     */
    static void addTiles(int x, int y, int w, int h, int scrollX, int scrollY, int layer) {
        add((byte) 7, x, y, w, h, scrollX, scrollY, 20, tileImage, layer);
    }

    static void drawEntry(Graphics g, int i) {
        int[] v = values[i];
        g.setColor(v[7]);
        switch (kinds[i]) {
            case 0:
                if (filled[i]) {
                    g.fillRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
                } else {
                    g.drawRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
                break;
            case 1:
                if (filled[i]) {
                    g.fillRect(v[0], v[1], v[2], v[3]);
                } else {
                    g.drawRect(v[0], v[1], v[2], v[3]);
                }
                break;
            case 2:
                if (filled[i]) {
                    g.fillArc(v[0], v[1], v[2], v[3], v[4], v[5]);
                } else {
                    g.drawArc(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
                break;
            case 4:
                // As MIDP says of a null font: until activeFont is set, the default font.
                g.setFont(GameCanvas.activeFont == null ? Font.getDefaultFont() : GameCanvas.activeFont);
                g.drawString(texts[i], v[0], v[1], v[6]);
                break;
            case 5:
            case 6:
                // An image that is not loaded yet is loaded when first drawn.
                loadImage(v[7]);
                Image image = images[v[7]];
                if (image == null) {
                    break;
                }
                if (kinds[i] == 5) {
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), v[8], v[0], v[1], v[6]);
                } else {
                    g.drawRegion(image, v[4], v[5], v[2], v[3], v[8], v[0], v[1], v[6]);
                }
                break;
            case 7:
                loadImage(v[7]);
                if (tiles == null || images[v[7]] == null) {
                    break;
                }
                // Tile n > 0 is the nth 16x16 cell of the tile-set image; 0 is empty.
                g.setClip(v[0], v[1], v[2], v[3]);
                for (int row = 0; row < tiles.length; row++) {
                    for (int col = 0; col < tiles[row].length; col++) {
                        if (tiles[row][col] > 0) {
                            g.drawRegion(images[v[7]], (tiles[row][col] - 1) * 16, 0, 16, 16, 0, v[0] - v[4] + col * 16, v[1] - v[5] + row * 16, 20);
                        }
                    }
                }
                g.setClip(0, 0, 1000, 1000);
                break;
            default:
        }
    }
}
