package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 应用基础屏幕抽象类
 *
 * 为子屏幕提供统一的接口定义
 */
public abstract class BaseScreen implements Host {

    /** 滚动列表视图引用，用于显示屏幕内容 */
    protected ScrollList view;

    /**
     * 设置列表视图
     * @param scrollList 滚动列表视图
     */
    public abstract void setView(ScrollList scrollList);

    /**
     * 获取当前选中的可导航项
     * @return 当前选中的Navigable对象
     */
    public abstract Navigable getSelection();

    /**
     * 设置屏幕活动状态
     * @param active 是否设置为活动状态
     */
    public abstract void setActive(boolean active);

    /**
     * 重置屏幕状态
     */
    public abstract void reset();

    /**
     * 设置屏幕启用状态
     * @param enabled 是否启用屏幕
     */
    public abstract boolean setEnabled(boolean enabled);

    /**
     * 设置屏幕尺寸
     * @param width 屏幕宽度
     * @param height 屏幕高度
     */
    public abstract void setSize(int width, int height);

    /**
     * 格式化文本值
     * @param rawText 原始文本内容
     * @return 格式化后的文本
     */
    public abstract String formatValue(boolean shouldKill, String rawText);

    /**
     * 获取屏幕标题
     * @return 屏幕标题字符串
     */
    public abstract String getTitle();

    /**
     * 获取命令选项列表
     * @return 选项字符串数组
     */
    public abstract String[] getOptions();

    /**
     * 获取内容类型标识
     * @return 内容类型字节码
     */
    public abstract byte getKind();

    /**
     * Frees what the screen holds, such as its view and content, so it can be rebuilt later.
     */
    public abstract void release();

    /**
     * Called when the screen stops being shown.
     */
    public abstract void hide();

    /**
     * Called when the screen is shown.
     */
    public abstract void show();

    /**
     * Draws the screen into graphics of the given width. isOdd is passed through to list items.
     */
    public abstract void paint(TranslatedGraphics graphics, int width, boolean isOdd);

    /**
     * 键盘按键处理
     * @param keyCode 按键代码
     * @return 是否处理了该按键事件
     */
    public abstract boolean handleKey(int keyCode);

    /**
     * 主要按键释放处理
     * @param keyCode 按键代码
     * @return 是否处理了该按键事件
     */
    public abstract boolean onFireReleased(int keyCode);

    /**
     * 主要按键按下处理
     * @param keyCode 按键代码
     * @return 是否处理了该按键事件
     */
    public abstract boolean onFirePressed(int keyCode);

    /**
     * Takes a screen type id, not a key code; BookCityScreen compares it with the current screen
     * type.
     */
    public abstract void onKey(byte keyCode);

    /**
     * 自定义绘制处理
     * @param graphics 图形上下文
     * @return 是否处理了绘制操作
     */
    public abstract boolean handlePaint(TranslatedGraphics graphics);

    /**
     * 命令处理
     * @param command 命令对象
     * @param commandType 命令类型
     */
    public abstract void onCommand(Command command, byte commandType);

    /**
     * Makes this screen current, or closes it if it already is.
     */
    public abstract void dismiss();
}
