import java.util.Vector;

/**
 * One .anu file as AnimationLoader reads it; AnimationPlayer walks these arrays.
 */
public final class Animation {
    /** An inclusive [first, last] frame pair per animation. */
    public short[] animRanges;
    /** 4 per frame: index into frameElements, hold ticks, dx and dy on entry. */
    public short[] frames;
    /** 2 per element list: [start, end) positions in elements. */
    public short[] frameElements;
    /** 4 per element: index into its type's table, x, y and type (odd: shape, 15: marker, even: image). */
    public short[] elements;
    /** 2 per marker index: width and height. */
    public short[] markerSizes;
    /** 5 per arc: width, height, start angle, arc angle, colour. */
    public int[] arcs;
    /** 3 per line: x2, y2, colour. */
    public int[] lines;
    /** 3 per rectangle: width, height, colour. */
    public int[] rects;
    /** 5 per rounded rectangle: width, height, arc width, arc height, colour. */
    public int[] roundRects;
    /** 4 per image element: source x, y, width and height. */
    public short[] imageRects;
    /** The first image element index of each image set. */
    public int[] imageBase;
    public boolean usesRegions;
    /** Per image set: int[][] regions {image, x, y, w, h} with usesRegions, else an Integer image. */
    public Vector elementImages;
    /** The image file names that the sets point into. */
    public String[] imageSource;
    public GameState imageLoader;

    /**
     * Drops the image references, so the cache can let them go.
     */
    public final void release() {
        this.elementImages = null;
        this.imageSource = null;
        this.imageLoader = null;
    }
}
