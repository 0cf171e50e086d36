import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a .anu resource into an Animation.
 *
 * The format, big-endian as DataInputStream reads it: the arrays animRanges, frames, frameElements,
 * elements, markerSizes (shorts), arcs, lines, rects, roundRects (ints), imageRects (shorts) and
 * imageBase (shorts), each a short count followed by that many values; then, for each image set
 * (imageBase's count), with usesRegions a short array of regions of 5 (image, x, y, w, h), else one
 * short image index; then a short count of image file names, each a UTF string.
 */
public final class AnimationLoader {

    public static final Animation load(String path, boolean usesRegions, GameState loader) throws IOException {
        InputStream stream = AnimationLoader.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("no animation " + path);
        }
        DataInputStream in = new DataInputStream(stream);
        Animation animation = new Animation();
        animation.animRanges = readShorts(in);
        animation.frames = readShorts(in);
        animation.frameElements = readShorts(in);
        animation.elements = readShorts(in);
        animation.markerSizes = readShorts(in);
        animation.arcs = readInts(in);
        animation.lines = readInts(in);
        animation.rects = readInts(in);
        animation.roundRects = readInts(in);
        animation.imageRects = readShorts(in);
        short[] base = readShorts(in);
        animation.imageBase = new int[base.length];
        animation.elementImages = new Vector();
        for (int i = 0; i < base.length; i++) {
            animation.imageBase[i] = base[i];
            if (usesRegions) {
                short[] values = readShorts(in);
                int[][] regions = new int[values.length / 5][5];
                for (int j = 0; j < values.length; j++) {
                    regions[j / 5][j % 5] = values[j];
                }
                animation.elementImages.addElement(regions);
            } else {
                animation.elementImages.addElement(new Integer(in.readShort()));
            }
        }
        animation.imageSource = new String[in.readShort()];
        for (int i = 0; i < animation.imageSource.length; i++) {
            animation.imageSource[i] = in.readUTF();
        }
        in.close();
        animation.usesRegions = usesRegions;
        animation.imageLoader = loader;
        return animation;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
