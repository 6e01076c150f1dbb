/*
 * Collects a book's name, author and introduction, plus agreement to the upload terms, in a form
 * and then starts an upload of that text with optional cover bytes. The constructor builds six
 * form items, registers this screen as each item's callback and opens the menu canvas.
 * handleSelection reacts to the upload and cancel buttons; it checks the fields in order and stops
 * at the first failure with a prompt dialog. Dialogs and the menu report back through onCommand
 * and dismiss, and handlePaint lets the parent screen draw underneath.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class BookUploadScreen implements ItemListener, MenuListener {
   private MenuListener parentListener;
   private MenuCanvas uploadMenu;
   /**
    * The slots have a fixed order: 0 name, 1 author, 2 introduction, 3 agreement checkbox, 4
    * upload button, 5 cancel button. The casts in handleSelection assume exactly these types.
    */
   private ListItem[] formItems = new ListItem[6];
   private String uploadToken;
   private String bookName = null;
   private String author = null;
   private String introduction = null;
   private byte[] coverImage = null;
   /**
    * This is the row the menu focuses when it opens. It stays 0 when nothing is prefilled, becomes
    * 1 after a prefilled name and 2 after a prefilled author, so a prefilled author wins even when
    * the name is also given.
    */
   private int initialFocusIndex = 0;

   public BookUploadScreen(MenuListener parent, String token, String bookName, String author, byte[] cover) {
      this.parentListener = parent;
      this.uploadToken = token;
      this.bookName = bookName;
      this.author = author;
      this.coverImage = cover;
      Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
      this.uploadMenu = new MenuCanvas(this, "图书上传");
      this.formItems[0] = new TextInputField("书名", 13882323, 16777215, 1780796, font, 160, 20);
      if(this.bookName != null && this.bookName.length() > 0) {
         TextInputField nameField;
         (nameField = (TextInputField)this.formItems[0]).setText(this.bookName);
         this.initialFocusIndex = 1;
      }

      this.formItems[1] = new TextInputField("作者", 13882323, 16777215, 1780796, font, 160, 20);
      if(this.author != null && this.author.length() > 0) {
         TextInputField authorField;
         (authorField = (TextInputField)this.formItems[1]).setText(this.author);
         this.initialFocusIndex = 2;
      }

      this.formItems[2] = new TextInputItem("简介", 13882323, 16777215, 1780796, font, 160, 80);
      this.formItems[3] = new CheckItem("上传协议(*键查看)", 13882323, 13882323, font, 100, 20, "STAR");
      CheckItem agreement = (CheckItem)this.formItems[3];
      // The agreement starts checked, so the "not agreed" prompt appears only after the user
      // unticks it.
      agreement.checked = true;
      this.formItems[4] = new CommandButton("上传", 16777215, font, 52, 0, "BNOK");
      this.formItems[5] = new CommandButton("取消", 16777215, font, 52, 0, "BNCL");

      for(int i = 0; i < this.formItems.length; ++i) {
         this.formItems[i].setCallback(this);
      }

      // Each layoutItems call adds one row; the two buttons share the last row because they are
      // passed together.
      this.uploadMenu.layoutItems(new ListItem[]{this.formItems[0]}, 0);
      this.uploadMenu.layoutItems(new ListItem[]{this.formItems[1]}, 0);
      this.uploadMenu.layoutItems(new ListItem[]{this.formItems[2]}, 0);
      this.uploadMenu.layoutItems(new ListItem[]{this.formItems[3]}, 0);
      this.uploadMenu.layoutItems(new ListItem[]{this.formItems[4], this.formItems[5]}, 0);
      this.uploadMenu.open(this.initialFocusIndex, false);
   }

   public final void handleSelection(ListItem item) {
      if(item.equals(this.formItems[4])) {
         CommandButton uploadButton = (CommandButton)this.formItems[4];
         // The button acts only when its state equals 3; any other state is ignored.
         if(uploadButton.state != 3) {
            return;
         }

         // The menu is stopped before any field is checked, so both the failure prompts and a
         // started upload happen with the form already closed.
         this.goBack();
         TextInputField nameField = (TextInputField)this.formItems[0];
         this.bookName = nameField.text;
         String[][] okButton = new String[][]{{"确定", "BNOK"}};
         // Checks run in the order name, author, introduction, agreement. The first empty field or
         // unticked box shows its own prompt and returns without uploading; null and "" are both
         // rejected.
         if(this.bookName == null || this.bookName.length() <= 0) {
            MessageDialog dialog;
            (dialog = new MessageDialog(this, "提示", "/bypic/prompt.png", "书名不能为空。", okButton, false)).dismiss();
            return;
         }

         TextInputField authorField = (TextInputField)this.formItems[1];
         this.author = authorField.text;
         if(this.author == null || this.author.length() <= 0) {
            MessageDialog dialog;
            (dialog = new MessageDialog(this, "提示", "/bypic/prompt.png", "作者不能为空。", okButton, false)).dismiss();
            return;
         }

         TextInputItem introductionField = (TextInputItem)this.formItems[2];
         this.introduction = introductionField.text;
         if(this.introduction == null || this.introduction.length() <= 0) {
            MessageDialog dialog;
            (dialog = new MessageDialog(this, "提示", "/bypic/prompt.png", "简介不能为空。", okButton, false)).dismiss();
            return;
         }

         CheckItem agreement = (CheckItem)this.formItems[3];
         if(!agreement.checked) {
            MessageDialog dialog;
            (dialog = new MessageDialog(this, "提示", "/bypic/prompt.png", "没有同意上传协议，不能上传书籍。", okButton, false)).dismiss();
            return;
         }

         // Each text field is prefixed with its String.length(), which counts UTF-16 chars and not
         // bytes. For example, name "abc", author "xy" and introduction "hi" give
         // "BN(3)abcAN(2)xyBC(2)hi".
         String request = "BN(" + this.bookName.length() + ")" + this.bookName + "AN(" + this.author.length() + ")" + this.author + "BC(" + this.introduction.length() + ")" + this.introduction;
         // A non-empty cover appends a fixed "jpg" marker with its byte count, so 500 bytes add
         // "AT1(3)jpg(500)". A null or empty cover adds nothing and is still passed on as it is.
         if(this.coverImage != null && this.coverImage.length > 0) {
            request = request + "AT1(3)" + "jpg" + "(" + this.coverImage.length + ")";
         }

         WinduMIDlet.instance.fileStore.startUploadBytes(this.uploadToken, request, "http://book.example/uploadbook.j?byid=", this.coverImage);
         // Drops this screen's reference to the cover bytes once the upload has been handed off.
         this.coverImage = null;
      } else if(item.equals(this.formItems[5])) {
         CommandButton cancelButton = (CommandButton)this.formItems[5];
         if(cancelButton.state != 3) {
            return;
         }

         this.goBack();
      }

   }

   public final void onKey(byte screenType) {
   }

   public final void onCommand(Command command, byte kind) {
      // Commands are matched by label. "STAR" is the key named by the agreement checkbox and shows
      // the terms text in a dialog; "PROMPT" restarts the menu.
      if(command.getLabel().equals("STAR")) {
         String terms = "1、易读推出的个人书库备份服务，它提供个人电子书的备份保存、访问等功能。这是仅供个人访问的网络书库，不管在任何地方，只要你带着手机，就可以访问个人书库里的电子书。\n2、个人书库上传单个文件最大限制为10M。\n3、读友上传电子书到个人书库，可以从“个人空间”--“我上传的电子书”中浏览访问。\n4、尊重网络道德，严禁上传危害国家安全、破坏民族团结、破坏国家宗教政策、破坏社会稳定、侮辱、诽谤、教唆、虚假、淫秽等内容的作品。\n5、对于不符合《互联网管理条例》的个人上传电子书易读会对文件进行删除，并将相关信息备份交由公安部门。\n6、本网站不承担因上传作品而引发的任何侵权责任。本网站不为上传人支付任何报酬，也不从中收取任何费用。\n7、本站保留最终解释权。";
         String[][] okButton = new String[][]{{"确定", "BNOK"}};
         MessageDialog dialog;
         (dialog = new MessageDialog(this, "上传协议", terms, okButton)).dismiss();
      } else if(command.getLabel().equals("PROMPT")) {
         this.uploadMenu.start();
      }

   }

   public final boolean handlePaint(TranslatedGraphics graphics) {
      // Painting is delegated to the parent so it shows beneath this form; with no parent nothing
      // is drawn and false is returned.
      return this.parentListener != null?this.parentListener.handlePaint(graphics):false;
   }

   public final void dismiss() {
      this.uploadMenu.start();
   }

   private void goBack() {
      // Stops the menu and hands control back to the parent listener; both buttons use it.
      this.uploadMenu.stop(this.parentListener);
   }
}
