/*
 * Loads each image by resource path once and keeps it in a static Hashtable, so repeated calls
 * reuse it; clearCache drops all.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  private static final Hashtable imageCache = new Hashtable();

  public static final Image loadImage(String resourcePath) {
    Image image;
    if ((image = (Image)imageCache.get(resourcePath)) == null) 
      try {
        System.gc();
        imageCache.put(resourcePath, Image.createImage(resourcePath));
        image = (Image)imageCache.get(resourcePath);
      } catch (IOException ioerror) {
        System.out.println((new StringBuffer("load image ")).append(resourcePath).append("error!!").toString());
      }
    return image;
  }

  public static final void clearCache() {
    imageCache.clear();
    System.gc();
    return;
  }
}
