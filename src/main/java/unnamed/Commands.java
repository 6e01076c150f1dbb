/*
 * Holds shared static UI resources. It keeps one table of LCDUI Command objects that other code
 * picks by array index, plus system fonts with their pixel heights for lookup by size level. It
 * also keeps a white RGB value and a helper that cuts 16-pixel-square flag icons from one sprite
 * sheet. Everything is built when the class first loads, so every screen shares the same Command
 * instances and fonts.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Commands {

	/**
	 * Array position is the lookup key, which the trailing index comments track. Inserting or
	 * removing an entry shifts every later index, including unlabelled ones such as 15 to 17, 19
	 * to 23, 27, 28 and 65. Labels repeat (返回, 选择, 打开, 删除, 关闭), but each entry is a distinct
	 * Command object, so code that compares command references can tell them apart. In MIDP a
	 * lower priority number places a command more prominently among commands of the same type.
	 */
	public static Command[] menuCommands = {
				new Command("返回", Command.BACK, 0), 	//0
				new Command("退出", Command.BACK, 0),	//1
				new Command("选择", Command.OK, 1),	//2
				new Command("登录", Command.OK, 0),	//3
				new Command("注册", Command.OK, 1), //4
				new Command("起始页", Command.OK, 5),	//5
				new Command("返回", Command.BACK, 0),	//6
				new Command("返回", Command.BACK, 0), //7
				new Command("主选单", Command.OK, 2),	//8
				new Command("选择", Command.OK, 0), 	//9
				
				new Command("目录", Command.OK, 3), //10
				new Command("test", Command.OK, 5),	//11
				new Command("下一页(9)", Command.OK, 0),	//12
				new Command("上一页(7)", Command.OK, 1), //13	
				new Command("刷新(9)", Command.OK, 5), //14
				new Command("新消息(3)", Command.OK, 6),				
				new Command("历史记录", Command.OK, 7),				
				new Command("发送", Command.OK, 0), 				
				new Command("返回", Command.BACK, 0), 	//18
				new Command("错误信息", Command.OK, 10),
				new Command("屏幕文字", Command.OK, 10),				
				new Command("系统设置(7)", Command.OK, 10),				
				new Command("信箱管理", Command.OK, 10),					
				new Command("推荐给好友", Command.OK, 10),

				new Command("切换窗口", Command.BACK, 1),	//24
				new Command("浏览", Command.OK, 1),	//25
				new Command("关闭", Command.OK, 2),	//26
				new Command("浏览", Command.OK, 2),
				new Command("查看", Command.BACK, 0),
				

				new Command("复制", Command.OK, 10), //29
				new Command("剪贴板", Command.OK, 10), //30
				new Command("整页文字", Command.OK, 10), //31
				new Command("帮助手册", Command.OK, 10), //32
				new Command("连接信息", Command.OK, 10), //33
				new Command("窗口", Command.BACK, 1), //34	
				new Command("管理窗口(*)", Command.BACK, 1), //35
				new Command("切换窗口(#)", Command.BACK, 1), //36
				new Command("新建窗口", Command.BACK, 1), //37
				new Command("测试报告", Command.BACK, 1), //38
				new Command("发送报告", Command.BACK, 1), //39
				new Command("全屏切换(0)", Command.BACK, 1), //40
				new Command("滚屏切换", Command.BACK, 1), //41
				new Command("切换", Command.BACK, 1), //42
				new Command("加入收藏", Command.BACK, 1), //43
				new Command("取消收藏", Command.BACK, 1), //44				
				new Command("注销", Command.BACK, 1), //45			
				new Command("上页", Command.BACK, 1), //46		
				new Command("下页", Command.BACK, 1), //47	
				new Command("下载本书", Command.BACK, 1), //48
				new Command("在线阅读", Command.BACK, 1), //49
				new Command("查看评论", Command.BACK, 1), //50
				new Command("搜索内容", Command.BACK, 1), //51
				new Command("删除选中", Command.BACK, 1), //52				
				new Command("清空收藏", Command.BACK, 1), //53
				new Command("清空历史", Command.BACK, 1), //54	
				new Command("问题反馈", Command.BACK, 1), //55
				new Command("我的上传", Command.BACK, 1), //56
				new Command("设置", Command.BACK, 1), //57
				new Command("test14", Command.BACK, 1), //58				
				new Command("test15", Command.BACK, 1), //59
				new Command("test16", Command.BACK, 1), //60
				new Command("test17", Command.BACK, 1), //61				
				new Command("test18", Command.BACK, 1), //62				
				new Command("test19", Command.BACK, 1), //63				
				new Command("test20", Command.BACK, 1), //64
				new Command("文件管理", Command.BACK, 0),
				
				
				new Command("打开", Command.OK, 10),    //66
				new Command("重命名", Command.OK, 10), //67  
				new Command("属性", Command.OK, 10),   //68
				new Command("删除", Command.OK, 10),    //69
				new Command("上传", Command.OK, 10),   //70
				new Command("设为下载地址", Command.OK, 10), //71
				new Command("新建", Command.OK, 10),  //72
				
				new Command("刷新", Command.OK, 10), //73
				new Command("排序", Command.OK, 10), //74
				new Command("筛选", Command.OK, 10), //75
				new Command("全选", Command.OK, 10), //76               
				new Command("反选", Command.OK, 10), //77
				new Command("消选", Command.OK, 10), //78                
				new Command("新建文件夹", Command.OK, 10), //79
				new Command("日记", Command.OK, 10), //80               
				new Command("备忘", Command.OK, 10), //81
				new Command("文件夹", Command.OK, 10), //82                
				new Command("电子书", Command.OK, 10), //83
				new Command("图片", Command.OK, 10), //84                
				new Command("全部", Command.OK, 10), //85				
				new Command("文字内容", Command.OK, 1), 	//86
				new Command("页面图片", Command.OK, 2),//87			
				new Command("暂停",  Command.BACK, 0), //88
				new Command("继续", Command.BACK, 0), //89
				new Command("全部暂停", Command.OK, 5),//90
				new Command("全部继续", Command.OK, 0), //91
				new Command("下载任务", Command.OK, 2),//92
				new Command("删除", Command.OK, 3),//93
				new Command("保存", Command.OK, 12),  //94				
				
				new Command("打开", Command.OK, 13),//95
				new Command("添加", Command.OK, 14),//96
				new Command("跳转到", Command.OK, 15), //97
				new Command("删除书签", Command.OK, 16),    //98
				
				new Command("关闭", Command.OK, 17),   //99
				new Command("书签", Command.OK, 17),    //100
				new Command("快捷面板", Command.OK, 17),   //101
				new Command("选择", Command.OK, 17), //102
				new Command("返回", Command.OK, 17),  //103                
						
				
			};
			
	/**
	 * RGB value for white in 0xRRGGBB form; it is public and not final, so any code can reassign
	 * it for all users.
	 */
	public static int whiteColor = 0xffffff;
	/**
	 * These are MIDP constants: face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN; sizes 8, 0 and
	 * 16 are SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
	 */
	private static final Font smallFont = Font.getFont(0, 0, 8);
	private static final Font defaultFont = Font.getFont(0, 0, 0);
	private static final Font largeFont = Font.getFont(0, 0, 16);
	/**
	 * Indexed by size level: 0 is small, 1 is medium, and 2 through 7 are all large, so every
	 * level from 2 upward renders alike.
	 */
	public static final Font fontTable[] = {
		smallFont, defaultFont, largeFont, largeFont, largeFont,
		largeFont, largeFont, largeFont
	};
	/**
	 * Pixel heights in fontTable order, measured once at class load; there are six entries, so
	 * valid indices here are 0 to 5.
	 */
	public static final int fontHeights[] = {
		smallFont.getHeight(), defaultFont.getHeight(), largeFont.getHeight(), largeFont.getHeight(),
		largeFont.getHeight(), largeFont.getHeight()
	};
	
	public static Image getFlagImage(int i){
		// Tiles are read from one horizontal strip; for example, i = 2 yields the tile whose left
		// edge is at x = 32.
		return cropImage("/bypic/flags.png", i, 16);
	}
	
	private static Image cropImage(String s, int i, int j) {
		Image image = null;
		Image image1 = null;
		try {
			image1 = Image.createImage(s);
			// i << 4 equals i * 16, the left edge of tile i, so for i = 3 the fixed 16 by 16 crop
			// spans x = 48 to 63 at y = 0. Transform 0 applies no rotation or mirroring, and the
			// sheet is reloaded on each call.
			image = Image.createImage(image1, i << 4, 0, 16, 16, 0);
		} catch (Exception exception) {
			// Any failure, such as a missing resource or a tile past the sheet's right edge, is
			// only printed; image stays null and null is returned, so callers must handle a null
			// icon.
			exception.printStackTrace();
		}
		return image;
	}
	
	
	
	
}
