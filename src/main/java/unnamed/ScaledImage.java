/*
 * Holds one image, loaded from a resource path or decoded from bytes, and resized with
 * ImageUtil.resize when the requested size differs. It also keeps the source name and a byte
 * reference count raised by retain. The widths and heights pairs record which requests the image
 * can serve: slot 0 is the actual size, and slot 1 is the requested size, or 0 when that side kept
 * its natural size. matches compares a name and size against these pairs, so one instance can
 * serve several equivalent requests.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ScaledImage
{
  String url;
  /**
   * Counts retain calls; being a byte, it wraps to negative after 127.
   */
  byte refCount;
  public Image image;
  int[] widths = new int[2];
  int[] heights = new int[2];
  
  protected final void retain() {
    this.refCount = ((byte)(this.refCount + 1));
  }
  
  protected final boolean matches(String paramString, int paramInt1, int paramInt2)
  {
    // A request matches only with the same name and a width and height that each equal one of the
    // two stored values. With widths {40, 0} and heights {30, 0}, a request for 40x0 matches but
    // 20x30 does not.
    if ((this.url.equals(paramString)) && ((paramInt1 == this.widths[0]) || (paramInt1 == this.widths[1])) && ((paramInt2 == this.heights[0]) || (paramInt2 == this.heights[1])))
    {
      return true;
    }
    return false;
  }
  

  protected ScaledImage(String paramString, int paramInt1, int paramInt2)
  {
    this.url = paramString;
    this.refCount = 0;
    
    Image localImage1 = null;
    
    if (paramString.startsWith("http:")) {
      localImage1 = null;
    } else {
      try {
        localImage1 = Image.createImage(paramString);
      } catch (Exception localException) {
        throw new IllegalArgumentException("Cannot load image " + paramString + ": " + localException);
      }
    }
    
    int i = localImage1.getWidth();
    int j = localImage1.getHeight();
    // A zero or equal dimension means keep the natural size; only when both sides meet this is the
    // image used unscaled.
    if (((paramInt1 == 0) || (paramInt1 == i)) && ((paramInt2 == 0) || (paramInt2 == j)))
    {
      this.image = localImage1;
      this.widths[0] = i;
      this.widths[1] = 0;
      this.heights[0] = j;
      this.heights[1] = 0;
    } else { if ((paramInt1 != 0) && (paramInt1 != i))
      {
        // Both sides changed: the image is resized to the exact request, which is stored in both
        // slots, so only that exact size matches later.
        if ((paramInt2 != 0) && (paramInt2 != j)) {
          Image localImage2 = ImageUtil.resize(localImage1, paramInt1, 
            paramInt2);
          
          this.image = localImage2;
          this.widths[0] = paramInt1;
          this.widths[1] = paramInt1;
          this.heights[0] = paramInt2;
          this.heights[1] = paramInt2;
        }
        else
        {
          // Only the width changed: the height stays natural, so the height pair keeps 0 in slot 1
          // and a zero height request still matches.
          Image localImage2 = ImageUtil.resize(localImage1, paramInt1, j);
          
          this.image = localImage2;
          this.widths[0] = paramInt1;
          this.widths[1] = paramInt1;
          this.heights[0] = j;
          this.heights[1] = 0;
        }
      }
      else
      {
        // Only the height changed, the mirror of the case above.
        Image localImage2 = ImageUtil.resize(localImage1, i, paramInt2);
        
        this.image = localImage2;
        this.widths[0] = i;
        this.widths[1] = 0;
        this.heights[0] = paramInt2;
        this.heights[1] = paramInt2;
      }
    }
  }
  
  protected ScaledImage(String paramString, int paramInt1, int paramInt2, byte[] paramArrayOfByte)
  {
    this.url = paramString;
    this.refCount = 0;
    Image localImage1 = null;
    try {
      localImage1 = Image.createImage(paramArrayOfByte, 0, 
        paramArrayOfByte.length);
    }
    catch (Exception localException) {
      throw new IllegalArgumentException("Cannot decode image " + paramString + ": " + localException);
    }
    int i = localImage1.getWidth();
    int j = localImage1.getHeight();
    // Resolves the target width: -1 with a positive height keeps the aspect ratio, and any other
    // negative or zero value keeps the natural width. Example: a 120x90 image with width -1 and
    // height 60 gives 60 * 120 / 90 = 80, truncated by integer division.
    if (paramInt1 != 0) {
      if (paramInt1 < 0) {
        if ((paramInt1 == -1) && (paramInt2 > 0)) {
          paramInt1 = paramInt2 * i / j;
        } else
          paramInt1 = i;
      }
    } else { paramInt1 = i; }
    if (paramInt2 != 0) {
      if (paramInt2 < 0) {
        // Uses the width already resolved above, so -1 for both ends at the natural width and then
        // a height of i * j / i = j, the natural size.
        if ((paramInt2 == -1) && (paramInt1 > 0)) {
          paramInt2 = paramInt1 * j / i;
        } else
          paramInt2 = j;
      }
    } else { paramInt2 = j; }
    if ((paramInt1 == i) && (paramInt2 == j))
    {
      this.image = localImage1;
      this.widths[0] = i;
      this.widths[1] = 0;
      this.heights[0] = j;
      this.heights[1] = 0;
    } else {
      // Unlike the path-based constructor, any resize here stores the final size in both slots of
      // each pair, even for a side that kept its natural size.
      Image localImage2 = ImageUtil.resize(localImage1, paramInt1, 
        paramInt2);
      
      this.image = localImage2;
      this.widths[0] = paramInt1;
      this.widths[1] = paramInt1;
      this.heights[0] = paramInt2;
      this.heights[1] = paramInt2;
    }
  }
}
