/*
 * Contract a screen offers on top of CommandHandler: key callbacks, painting with
 * TranslatedGraphics, lifecycle calls such as reset, update, dismiss and release, plus title,
 * text, options and position accessors.
 */
package unnamed;

public interface Screen extends CommandHandler {
    boolean onKeyDown(int keyCode);

    boolean onKeyUp(int keyCode);

    boolean onKey(int action);

    /** 重绘 */
    void paint(TranslatedGraphics translatedGraphics, int unused, boolean force);

    void reset();

    void update();

    void dismiss();

    /** 返回类型 */
    byte getType();

    String[] getOptions();

    /** 获取标题 */
    String getTitle();

    String getText(boolean unused, String emptyText);

    /** 坐标修改 */
    void setPosition(int x, int y);

    boolean setVisible(boolean selected);

    boolean isFinished();

    void release();
}
