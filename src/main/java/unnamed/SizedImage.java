/*
 * Loads an image from a resource path or a byte array and scales it with ImageUtils.resize. It
 * records actual and requested dimensions, so that matches can tell whether an existing instance
 * serves a given source and size. refCount is raised through addReference.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SizedImage {
    String source;
    byte refCount;
    public Image image;
    // widths[0] actual ,1 expected
    int[] widths = new int[2];
    //heights[0] actual ,1 expected
    int[] heights = new int[2];

    /**
     * A requested width or height of 0, or one equal to the source size, keeps that axis unscaled
     * and stores 0 as its expected value. Example: a 100×50 resource requested at (80,0) is
     * resized to 80×50 with widths {80,80} and heights {50,0}.
     */
    protected SizedImage(String source, int width, int height)    {
        this.source = source;
        this.refCount = 0;
        Image originImage = null;
        if(source.startsWith("http:")) originImage = null;
        else {
            try {
                originImage = Image.createImage(source);
            } catch(Exception exception) {
                throw new RuntimeException(exception.toString());
            }

        }

        int srcWidth = originImage.getWidth();
        int srcHeight = originImage.getHeight();

        if((width != 0 && width != srcWidth) || (height != 0 && height != srcHeight)) {
            if (width != 0 && width != srcWidth)
            {
                if (height != 0 && height != srcHeight)
                {
                    this.image = ImageUtils.resize(originImage, width, height);
                    this.widths[1] = this.widths[0] = width;
                    this.heights[1] = this.heights[0] = height;

                }
                else
                {
                    this.image = ImageUtils.resize(originImage, width, srcHeight);
                    this.widths[1] = this.widths[0] = width;
                    this.heights[0] = srcHeight;
                    this.heights[1] = 0;
                }
            }
            else
            {
                this.image = ImageUtils.resize(originImage, srcWidth, height);
                this.widths[0] = srcWidth;
                this.widths[1] = 0;
                this.heights[0] = height;
                this.heights[1] = height;
            }
        }
        else
        {

            image = originImage;
            widths[0] = srcWidth;
            widths[1] = 0;
            heights[0] = srcHeight;
            heights[1] = 0;
        }
    }

    /**
     * Negative sizes are resolved before scaling. The width is resolved first, so the height
     * calculation can use it.
     */
    protected SizedImage(String source, int width, int height, byte[] bytes)
    {
        refCount = 0;
        this.source = source;
        Image originImage = null;

        try
        {
            originImage = Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception e) {
            throw new RuntimeException(e.toString());
        }

        int sourceWidth = originImage.getWidth();
        int sourceHeight = originImage.getHeight();

        if(width == 0)  width = sourceWidth;
        else if (width<0) {
            // Example: source 200×100 requested at (-1,50) gives width 200*50/100 = 100.
            if (width == -1 && height > 0)
                width = sourceWidth * height / sourceHeight;
            else
                width = sourceWidth;
        }
        if (height == 0) {
            height = sourceHeight;
        }
        else if (height<0) {
            // With both values -1, the width falls back to the source width, and the height is
            // then computed from it proportionally.
            if (height == -1 && width > 0)
                height = width * sourceHeight/sourceWidth;
            else
                height = sourceHeight;
        }

        if (width==sourceWidth && height==sourceHeight)
        {
            image       = originImage;

            widths[0]   = sourceWidth;
            widths[1]   = 0;

            heights[0]  = sourceHeight;
            heights[1]  = 0;
        }
        else
        {
            // Both entries hold the resolved size, so a later lookup passing -1 does not match
            // this instance.
            image       = ImageUtils.resize(originImage, width, height);

            widths[0]   = width;
            widths[1]   = width;

            heights[0]  = height;
            heights[1]  = height;
        }
    }

    protected final void addReference()
    {
        ++refCount;
    }

    /**
     * A dimension matches if it equals either the actual or the expected value. Example: widths
     * {100,0} matches a requested width of 100 or 0.
     */
    protected final boolean matches(String source, int width, int height)
    {
        return (this.source.equals(source) && (width == widths[0] || width == widths[1])
                && (height == heights[0] || height == heights[1]));
    }
}
