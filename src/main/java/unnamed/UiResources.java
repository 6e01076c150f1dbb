/*
 * Holds the shared, statically built user-interface resources: two lcdui Command tables, a color
 * constant, a table of system fonts with cached heights, and a loader for 16 by 16 flag tiles.
 * Every entry of commands uses the four-argument Command constructor with type 4 (OK) and priority
 * 0. Its second string is the standard long label, and here it holds an image resource path or is
 * empty. Entries of dialogCommands use the three-argument form with type 2 (BACK) or 4 (OK) and
 * priorities from 0 to 17. Callers reach entries by array position, so inserting or removing an
 * element shifts every later index. The flag loader decodes its sprite sheet afresh on each call
 * and caches nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Central catalog of UI resources for the e-book reader MIDlet.
 * Contains two static Command arrays (commands, dialogCommands),
 * a color constant and font arrays derived from Font.getFont.
 */
public final class UiResources {

	/**
	 * Menu commands; entries either carry an icon path or an empty path.
	 */
	public static Command[] commands = {
		new Command("操作", "/bypic/cmdItem/operate.png", 4, 0), new Command("设置", "/bypic/cmdItem/set.png", 4, 0), new Command("颜色", "/bypic/cmdItem/m_color.png", 4, 0),
		new Command("最近阅读", "/bypic/cmdItem/operate.png", 4, 0), new Command("文件管理", "/bypic/cmdItem/set.png", 4, 0), new Command("设置", "/bypic/cmdItem/m_color.png", 4, 0),
		new Command("管理", "/bypic/cmdItem/operate.png", 4, 0), new Command("其他", "/bypic/cmdItem/set.png", 4, 0),
		new Command("阅  读", "", 4, 0), new Command("删  除", "", 4, 0),
		new Command("分  享", "", 4, 0), new Command("打开", "", 4, 0),
		new Command("删除", "", 4, 0), new Command("属性", "", 4, 0),
		new Command("重命名", "", 4, 0), new Command("新建文件夹", "", 4, 0),
		new Command("刷新", "", 4, 0), new Command("筛选电子书", "", 4, 0),
		new Command("主选单", "", 4, 0), new Command("复制全屏", "", 4, 0),
		new Command("复制整页", "", 4, 0), new Command("保存页面图片", "", 4, 0),
		new Command("保存文字内容", "", 4, 0), new Command("刷新", "", 4, 0),
		new Command("历史记录", "", 4, 0), new Command("登  录", "", 4, 0),
		new Command("注  销", "", 4, 0), new Command("系统设置", "", 4, 0),
		new Command("全屏切换", "", 4, 0), new Command("我的上传", "", 4, 0),
		new Command("剪贴板", "", 4, 0), new Command("信箱", "", 4, 0),
		new Command("下载任务", "", 4, 0), new Command("管理窗口", "", 4, 0),
		new Command("新建窗口", "", 4, 0), new Command("切换窗口", "", 4, 0),
		new Command("帮助手册", "", 4, 0), new Command("问题反馈", "", 4, 0),
		new Command("退出", "", 4, 0),
		// toolbar icon commands (with .png paths)
		new Command("添加书签", "/bypic/cmdItem/addbookmark.png", 4, 0), new Command("书签列表", "/bypic/cmdItem/bookmarklist.png", 4, 0),
		new Command("查看目录", "/bypic/cmdItem/catalog.png", 4, 0), new Command("选择文字", "/bypic/cmdItem/selecttxt.png", 4, 0),
		new Command("全文搜索", "/bypic/cmdItem/search.png", 4, 0), new Command("跳转进度", "/bypic/cmdItem/skip.png", 4, 0),
		new Command("上一页", "/bypic/cmdItem/uppage.png", 4, 0), new Command("自动浏览", "/bypic/cmdItem/autobrowse.png", 4, 0),
		new Command("下一页", "/bypic/cmdItem/downpage.png", 4, 0), new Command("版面设置", "/bypic/cmdItem/linewidth.png", 4, 0),
		new Command("字体大小", "/bypic/cmdItem/fontsett.png", 4, 0), new Command("隔行换色", "/bypic/cmdItem/colorchange.png", 4, 0),
		new Command("粗体", "/bypic/cmdItem/bold.png", 4, 0), new Command("全屏", "/bypic/cmdItem/fullscreen.png", 4, 0),
		new Command("下划线", "/bypic/cmdItem/underline.png", 4, 0), new Command("主题配色", "/bypic/cmdItem/colorconfig.png", 4, 0),
		new Command("阅读提醒", "/bypic/cmdItem/remind.png", 4, 0), new Command("夜间模式", "/bypic/cmdItem/nightmode.png", 4, 0),
		new Command("字体", "/bypic/cmdItem/c_font.png", 4, 0), new Command("背景", "/bypic/cmdItem/c_back.png", 4, 0),
		new Command("高亮", "/bypic/cmdItem/c_light.png", 4, 0), new Command("滚屏切换", "", 4, 0),
		new Command("操   作", "/bypic/cmdItem/operate.png", 4, 0), new Command("管   理", "/bypic/cmdItem/manage.png", 4, 0),
		new Command("设   置", "/bypic/cmdItem/set.png", 4, 0), new Command("其   他", "/bypic/cmdItem/other.png", 4, 0),
		new Command("选项", "", 4, 0), new Command("切换", "", 4, 0),
		new Command("返回", "", 4, 0), new Command("选择", "", 4, 0),
		new Command("取消", "", 4, 0), new Command("颜色", "", 4, 0),
		// context menu action labels
		new Command("操作", "", 4, 0), new Command("查看", "", 4, 0),
		new Command("继  续", "", 4, 0), new Command("删  除", "", 4, 0),
		new Command("暂  停", "", 4, 0), new Command("打  开", "", 4, 0),
		new Command("选择", "", 4, 0), new Command("取消", "", 4, 0),
		new Command("搜索内容", "", 4, 0), new Command("查看评论", "", 4, 0),
		new Command("下  页", "", 4, 0), new Command("上  页", "", 4, 0),
		new Command("操作", "", 4, 0), new Command("下载书籍", "", 4, 0),
		new Command("在线阅读", "", 4, 0),
		new Command("导入剪贴板", "", 4, 0), new Command("发布书摘", "", 4, 0),
		new Command("发布", "", 4, 0), new Command("返回", "", 4, 0),
		new Command("关闭", "", 4, 0), new Command("浏览", "", 4, 0),
		new Command("添加", "", 4, 0), new Command("", "/bypic/cmdItem/m_nullcmd.png", 4, 0),
		new Command("", "/bypic/cmdItem/g_nullcmd.png", 4, 0)
	};

	/**
	 * Secondary Command array for dialogs, soft keys and lists.
	 */
	public static Command[] dialogCommands = {
		new Command("返回", 2, 0), new Command("退出", 2, 0),
		new Command("选择", 4, 1), new Command("登录", 4, 0),
		new Command("注册", 4, 1), new Command("起始页", 4, 5),
		new Command("返回", 2, 0), new Command("返回", 2, 0),
		new Command("主选单", 4, 2), new Command("选择", 4, 0),
		new Command("目录", 4, 3), new Command("test", 4, 5),
		new Command("下一页(9)", 4, 0), new Command("上一页(7)", 4, 1),
		new Command("刷新(9)", 4, 5), new Command("新消息(3)", 4, 6),
		new Command("历史记录", 4, 7), new Command("发送", 4, 0),
		new Command("返回", 2, 0), new Command("错误信息", 4, 10),
		new Command("屏幕文字", 4, 10), new Command("系统设置(7)", 4, 10),
		new Command("信箱管理", 4, 10), new Command("推荐给好友", 4, 10),
		new Command("切换窗口", 2, 1), new Command("浏览", 4, 1),
		new Command("关闭", 4, 2), new Command("浏览", 4, 2),
		new Command("查看", 2, 0), new Command("复制", 4, 10),
		new Command("剪贴板", 4, 10), new Command("整页文字", 4, 10),
		new Command("帮助手册", 4, 10), new Command("连接信息", 4, 10),
		// window commands
		new Command("窗口", 2, 1), new Command("管理窗口(*)", 2, 1),
		new Command("切换窗口(#)", 2, 1), new Command("新建窗口", 2, 1),
		new Command("测试报告", 2, 1), new Command("发送报告", 2, 1),
		new Command("全屏切换(0)", 2, 1), new Command("滚屏切换", 2, 1),
		new Command("切换", 2, 1), new Command("加入收藏", 2, 1),
		new Command("取消收藏", 2, 1), new Command("注销", 2, 1),
		new Command("上页", 2, 1), new Command("下页", 2, 1),
		new Command("下载本书", 2, 1), new Command("在线阅读", 2, 1),
		new Command("查看评论", 2, 1), new Command("搜索内容", 2, 1),
		new Command("删除选中", 2, 1), new Command("清空收藏", 2, 1),
		new Command("清空历史", 2, 1), new Command("问题反馈", 2, 1),
		new Command("我的上传", 2, 1), new Command("设置", 2, 1),
		new Command("test14", 2, 1), new Command("test15", 2, 1),
		new Command("test16", 2, 1), new Command("test17", 2, 1),
		new Command("test18", 2, 1), new Command("test19", 2, 1),
		new Command("test20", 2, 1), new Command("文件管理", 2, 0),
		// file manager commands
		new Command("打开", 4, 10), new Command("重命名", 4, 10),
		new Command("属性", 4, 10), new Command("删除", 4, 10),
		new Command("上传", 4, 10), new Command("设为下载地址", 4, 10),
		new Command("新建", 4, 10),
		new Command("刷新", 4, 10), new Command("排序", 4, 10),
		new Command("筛选", 4, 10), new Command("全选", 4, 10),
		new Command("反选", 4, 10), new Command("消选", 4, 10),
		new Command("新建文件夹", 4, 10),
		new Command("日记", 4, 10), new Command("备忘", 4, 10),
		new Command("文件夹", 4, 10), new Command("电子书", 4, 10),
		new Command("图片", 4, 10),
		new Command("全部", 4, 10), new Command("文字内容", 4, 1),
		new Command("页面图片", 4, 2), new Command("暂停", 2, 0),
		new Command("继续", 2, 0), new Command("全部暂停", 4, 5),
		new Command("全部继续", 4, 0), new Command("下载任务", 4, 2),
		new Command("删除", 4, 3),
		// bookmark commands
		new Command("保存", 4, 12), new Command("打开", 4, 13),
		new Command("添加", 4, 14), new Command("跳转到", 4, 15),
		new Command("删除书签", 4, 16), new Command("关闭", 4, 17),
		new Command("书签", 4, 17), new Command("快捷面板", 4, 17),
		new Command("选择", 4, 17), new Command("返回", 4, 17),
		new Command("当前书籍", 2, 0), new Command("阅读", 4, 0),
		new Command("删除", 4, 0), new Command("分享", 4, 0),
		new Command("购买纸质书", 4, 0), new Command("下载", 4, 0),
		new Command("重新加载", 4, 0)
	};

	/** White color value (0xFFFFFF). */
	public static int WHITE = 16777215;

	/**
	 * Six Font.getFont combinations (system face):
	 * PLAIN/BOLD x SMALL/MEDIUM/LARGE.
	 */
	private static final Font smallPlainFont = Font.getFont(0, 0, 8);   // SMALL, PLAIN
	/**
	 * Font.getFont takes face, style and size; face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and
	 * size 0 is SIZE_MEDIUM, so this is the medium plain system font.
	 */
	private static final Font mediumPlainFont = Font.getFont(0, 0, 0); // MEDIUM, PLAIN
	/**
	 * Size 16 is SIZE_LARGE; this font fills slot 2 of fonts and also slots 6 and 7.
	 */
	private static final Font largePlainFont = Font.getFont(0, 0, 16); // LARGE, PLAIN
	/**
	 * Style 1 is STYLE_BOLD and size 8 is SIZE_SMALL, giving slot 3 of fonts and of fontHeights.
	 */
	private static final Font smallBoldFont = Font.getFont(0, 1, 8);  // SMALL, BOLD
	/**
	 * Medium bold system font, slot 4 in both fonts and fontHeights.
	 */
	private static final Font mediumBoldFont = Font.getFont(0, 1, 0);  // MEDIUM, BOLD
	/**
	 * Large bold system font, slot 5; fontHeights ends here with six entries, so it covers fonts
	 * slots 0 to 5 only, while fonts itself has eight.
	 */
	private static final Font largeBoldFont = Font.getFont(0, 1, 16); // LARGE, BOLD
	/**
	 * 8 font slots: the 6 fonts above, then largePlain twice more.
	 */
	public static final Font[] fonts = {
		smallPlainFont, mediumPlainFont, largePlainFont,
		smallBoldFont, mediumBoldFont, largeBoldFont,
		largePlainFont, largePlainFont
	};

	/**
	 * Cached heights for the 6 distinct fonts, in the same order.
	 */
	public static final int[] fontHeights = {
		smallPlainFont.getHeight(),
		mediumPlainFont.getHeight(),
		largePlainFont.getHeight(),
		smallBoldFont.getHeight(),
		mediumBoldFont.getHeight(),
		largeBoldFont.getHeight()
	};

	/**
	 * Returns a 16×16 icon from the flag sprite sheet at the given index.
	 */
	public static Image getFlagImage(int index) {
		// The index picks a column of the strip, so index 3 yields the tile whose left edge is at
		// x = 48. The result is null when the resource cannot be read or the tile falls outside
		// the strip, so callers must handle null.
		return loadSlicedImage("/bypic/flags.png", index, 16);
	}

	/**
	 * Loads an image and returns the 16x16 tile at column sliceIndex,
	 * or null if loading fails.
	 */
	private static Image loadSlicedImage(String resource, int sliceIndex, int sliceSize) {
		// Stays null unless both image calls succeed, which makes null the single failure signal.
		Image result = null;
		Object prev = null;

		// Both createImage calls sit in one try, so a failure in either leaves result null rather
		// than propagating.
		try {
			// Decodes the whole sprite sheet on every call; the full image is only needed long
			// enough to cut one tile from it.
			Image strip = Image.createImage(resource);
			// Cuts a 16 by 16 region whose x is sliceIndex shifted left by 4, that is sliceIndex *
			// 16, at y = 0, with transform 0 (TRANS_NONE). The tile size is fixed at 16 here
			// whatever sliceSize is passed. A negative index or one whose tile reaches past the
			// strip's width or height makes the region fall outside the source, and createImage
			// then throws IllegalArgumentException.
			result = Image.createImage(strip, sliceIndex << 4, 0, 16, 16, 0);
		} catch (Exception e) {
			// Catches every Exception, including a missing resource and an out-of-range region,
			// prints its stack trace and falls through to return null.
			e.printStackTrace();
		}

		// Either the 16 by 16 tile or null; there is no partial result.
		return result;
	}
}
