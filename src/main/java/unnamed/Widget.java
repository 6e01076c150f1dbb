/*
 * Contract for a screen component: it reports whether it takes a key, handles keys, paints itself,
 * gives its size, accepts a listener and can be asked to enable scrolling.
 */
package unnamed;

public abstract interface Widget
{
  public abstract boolean consumesKey(int paramInt);
  
  public abstract boolean handleKey(int paramInt);
  
  public abstract void paint(TranslatedGraphics paramTranslatedGraphics, int paramInt, boolean paramBoolean);
  
  public abstract int getWidth2();
  
  public abstract int getHeight2();
  
  public abstract void attach(ComponentListener paramComponentListener);
  
  public abstract boolean setScrollable(boolean paramBoolean);
}
