package unnamed;

/**
 * Plain holder of a char array with start, length and index, initially -1.
 */
public final class TextBuffer
{  
    public  int    start, length;
    public  char[]          chars;
    public int index =  -1;
}
