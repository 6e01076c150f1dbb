/*
 * Drives the book-store account screen: a login form, a registration form, and logout requests,
 * all sent as HTTP requests through the shared TaskQueue. User input arrives through
 * handleSelection, dialog buttons through onCommand, and finished downloads through render, which
 * passes JSON replies to handleResponse. The mode field picks the form and request type, and
 * status holds the last server reply, which decides what onCommand does next. State is shared
 * through static RecordStorage fields: stored user records, the settings[3]/settings[4] login
 * slots, and currentUrl, which holds the session cookie. dismiss only acts while status is 1, so
 * every path that should redisplay the screen resets status first.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class LoginScreen implements ItemInfo, ItemListener, MenuListener {
   private Host controller;
   private MenuCanvas form;
   private ListItem[] items;
   private int selectedIndex;
   /**
    * Form and request kind: 1 builds the login form, 2 the registration form, 3 and 5 make dismiss
    * send a logout, and 4 is a request kind that clears the cookie first.
    */
   private int mode;
   private String nickname;
   private String password;
   /**
    * password is the text the user typed; pwd is the Credentials result for it, which is what goes
    * into request URLs and user record 3.
    */
   private String pwd;
   private String account;
   /**
    * saveAccount, messageNotify and autoLogin are 0/1 flags that saveUser writes as decimal
    * strings to user records 4, 5 and 6.
    */
   private int saveAccount;
   private int messageNotify;
   private int autoLogin;
   /**
    * Registration-only help texts, indexed by the focused form row and shown in the label at
    * items[3].
    */
   private String[] hints;
   private Command backCommand;
   private MessageDialog progressDialog;
   /**
    * Set once in init when stored credentials allow an automatic login; the next dismiss consumes
    * it and sends the login instead of showing the form.
    */
   private boolean autoLoginPending;
   private boolean embedded;
   /**
    * Server status from the last reply, or 1 when idle; 0 is success and -2/-10 lead to the
    * CaptchaScreen, so dismiss refuses to act unless this is 1.
    */
   private int status;
   private String resultText;
   private String imgUrl;
   private int userId;
   private String telUrl;
   private String logUrl;
   /**
    * The in-flight login, registration or logout task, kept so the cancel button can remove it;
    * mode 4, 11 and 12 requests are never stored here.
    */
   private DownloadTask pendingRequest;
   /**
    * Counts connection failures; after the first, render resends once with the connection setting
    * toggled, and after that it shows the error dialog.
    */
   private int retryCount;
   /**
    * Label of the progress dialog's only button; onCommand compares command labels with it to
    * detect cancel, so it differs by mode.
    */
   private String cancelLabel;

   /**
    * The mode argument is ignored: this constructor always builds the login form and keeps
    * backCommandParam, which onCommand fires on the controller after a successful login.
    */
   public LoginScreen(Host controller, int mode, Command backCommandParam) {
      this.items = new ListItem[8];
      this.selectedIndex = 0;
      this.password = "";
      this.pwd = "";
      this.account = "";
      this.saveAccount = 1;
      this.messageNotify = WinduMIDlet.instance.settings.smoothScroll ? 1 : 0;
      this.autoLogin = 0;
      this.backCommand = null;
      this.progressDialog = null;
      this.autoLoginPending = false;
      this.embedded = false;
      this.status = 1;
      this.retryCount = 0;
      this.cancelLabel = "取消";
      this.init(controller, 1);
      this.backCommand = backCommandParam;
      this.embedded = false;
   }

   /**
    * Builds the form for the given mode; when embedded is true, a successful login only stops the
    * form and does not notify the controller.
    */
   public LoginScreen(Host controller, int mode, boolean embedded) {
      this.items = new ListItem[8];
      this.selectedIndex = 0;
      this.password = "";
      this.pwd = "";
      this.account = "";
      this.saveAccount = 1;
      this.messageNotify = WinduMIDlet.instance.settings.smoothScroll ? 1 : 0;
      this.autoLogin = 0;
      this.backCommand = null;
      this.progressDialog = null;
      this.autoLoginPending = false;
      this.embedded = false;
      this.status = 1;
      this.retryCount = 0;
      this.cancelLabel = "取消";
      this.init(controller, mode);
      this.backCommand = null;
      this.embedded = embedded;
   }

   /**
    * buildForm runs before the cancel label is chosen and before the auto-login check, because
    * that check reads the account, password and autoLogin values buildForm loads.
    */
   private void init(Host controller, int mode) {
      this.controller = controller;
      this.mode = mode;
      this.buildForm(this.mode);
      if(mode == 3) {
         this.cancelLabel = "关闭";
      } else if(mode == 5) {
         this.cancelLabel = "保存数据";
      }

      String[][] opts = new String[][]{{this.cancelLabel, "BNOK"}};
      this.progressDialog = new MessageDialog(this, "登录中", opts);
      // Only mode 1 can pass this test: the other modes never read record 6, so autoLogin stays 0.
      // In mode 1, buildForm has just set currentUrl to null, so the cookie test always holds
      // there.
      if(this.autoLogin == 1 && (RecordStorage.currentUrl == null || RecordStorage.currentUrl.length() <= 1) && this.account != null && this.account.length() > 0 && this.password != null && this.password.length() > 0) {
         this.autoLoginPending = true;
      }

   }

   /**
    * Fills items and builds a MenuCanvas only for modes 1 and 2; any other mode gets an empty
    * MenuCanvas with a title and is never opened.
    */
   private void buildForm(int mode) {
      Font labelFont = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
      String formTitle = "登录";
      if(mode == 1) {
         this.account = RecordStorage.readRecord("user", 1);
         this.password = RecordStorage.readRecord("user", 2);
         this.pwd = RecordStorage.readRecord("user", 3);
         if(RecordStorage.readRecord("user", 4) != null) {
            this.saveAccount = Integer.parseInt(RecordStorage.readRecord("user", 4));
         }

         if(RecordStorage.readRecord("user", 5) != null) {
            this.messageNotify = Integer.parseInt(RecordStorage.readRecord("user", 5));
         }

         if(RecordStorage.readRecord("user", 6) != null) {
            this.autoLogin = Integer.parseInt(RecordStorage.readRecord("user", 6));
         }

         // Opening the login form clears any session cookie and the logged-in account and password
         // slots, so the previous session's state is dropped.
         RecordStorage.currentUrl = null;
         RecordStorage.settings[3] = "0";
         RecordStorage.settings[4] = "0";
         formTitle = "登录";
         this.items[0] = new TextInputField("书城号", 13882323, 16777215, 1780796, labelFont, 160, 20, true);
         this.items[1] = new TextInputField("密码", 13882323, 16777215, 1780796, labelFont, 160, 20, 65536, 20);
         this.items[2] = new CheckItem("保存帐号", 13882323, 13882323, labelFont, 100, 20);
         // Stored credentials prefill the fields only when the save flag is 1; a missing record 4
         // leaves the default of 1.
         if(this.saveAccount == 1) {
            ((TextInputField)this.items[0]).setText(this.account);
            ((TextInputField)this.items[1]).setText(this.password);
            ((CheckItem)this.items[2]).checked = true;
         }

         this.items[3] = new CheckItem("消息提示", 13882323, 13882323, labelFont, 100, 20);
         // The notify checkbox follows the global smoothScroll setting, so the value just read
         // from record 5 is replaced here.
         this.messageNotify = WinduMIDlet.instance.settings.smoothScroll ? 1 : 0;
         if(this.messageNotify == 1) {
            ((CheckItem)this.items[3]).checked = true;
         }

         this.items[4] = new CheckItem("自动登录", 13882323, 13882323, labelFont, 100, 20);
         if(this.autoLogin == 1) {
            ((CheckItem)this.items[4]).checked = true;
         }

         this.items[5] = new MenuItem("注册新号码", "BNOK", labelFont, 10053120, 16763904);
         this.items[6] = new CommandButton("登录", 16777215, labelFont, 52, 0, "BNOK");
         this.items[7] = new CommandButton("取消", 16777215, labelFont, 52, 0, "BNCL");
         // With a remembered account, focus starts on the login button (item 6) so one press logs
         // in; otherwise it starts on the account field.
         if(this.saveAccount == 1 && this.account != null && this.account.length() > 0) {
            this.selectedIndex = 6;
         } else {
            this.selectedIndex = 0;
         }
      } else if(mode == 2) {
         formTitle = "注册";
         this.items[0] = new TextInputField("填写昵称", 13882323, 16777215, 1780796, labelFont, 160, 20);
         this.items[1] = new TextInputField("密码设定", 13882323, 16777215, 1780796, labelFont, 160, 20, 65536, 20);
         this.items[2] = new TextInputField("密码确认", 13882323, 16777215, 1780796, labelFont, 160, 20, 65536, 20);
         // Seven entries, one per slot in items 0..6, because handleSelection indexes this array
         // with the focused row number.
         this.hints = new String[7];
         this.hints[0] = "输入10位以内数字、字母或汉字组合";
         this.hints[1] = "输入6到15位数字或字母";
         this.hints[2] = "请重复输入以上密码";
         this.hints[3] = "";
         this.hints[4] = "点击选择是否同意注册协议(*键查看协议)";
         this.hints[5] = "";
         this.hints[6] = "";
         this.items[3] = new TextLabel(this.hints[0], 13882323, labelFont, 160, 3);
         this.items[4] = new CheckItem("用户注册协议", 13882323, 13882323, labelFont, 100, 20, "STAR");
         this.items[5] = new CommandButton("注册", 16777215, labelFont, 52, 0, "BNOK");
         this.items[6] = new CommandButton("取消", 16777215, labelFont, 52, 0, "BNCL");
         this.items[7] = null;
         this.selectedIndex = 0;
      }

      // Each layoutItems call adds one row; the buttons share the last row, so the login form has
      // seven rows and the registration form six.
      this.form = new MenuCanvas(this, formTitle);
      if(mode == 1 || mode == 2) {
         for(int i = 0; i < this.items.length; ++i) {
            if(this.items[i] != null) {
               this.items[i].setCallback(this);
            }
         }

         this.form.layoutItems(new ListItem[]{this.items[0]}, 0);
         this.form.layoutItems(new ListItem[]{this.items[1]}, 0);
         this.form.layoutItems(new ListItem[]{this.items[2]}, 0);
         this.form.layoutItems(new ListItem[]{this.items[3]}, 0);
         this.form.layoutItems(new ListItem[]{this.items[4]}, 0);
         if(mode == 1) {
            this.form.layoutItems(new ListItem[]{this.items[5]}, 0);
            this.form.layoutItems(new ListItem[]{this.items[6], this.items[7]}, 0);
         } else if(mode == 2) {
            this.form.layoutItems(new ListItem[]{this.items[5], this.items[6]}, 0);
         }

         // Opens the form with selectedIndex focused; buildForm is also called again when
         // switching between login and registration, which replaces form and items.
         this.form.open(this.selectedIndex, false);
      }

   }

   /**
    * Records: 1 account, 2 typed password, 3 derived pwd, 4 save flag, 5 notify flag, 6 auto-login
    * flag.
    */
   private void saveUser() {
      RecordStorage.writeRecord("user", this.account, 1);
      // The typed password is kept only if the user asked to save the account or to log in
      // automatically; otherwise an empty string overwrites it.
      RecordStorage.writeRecord("user", this.saveAccount == 1 || this.autoLogin == 1 ? this.password : "", 2);
      RecordStorage.writeRecord("user", this.pwd, 3);
      RecordStorage.writeRecord("user", "" + this.saveAccount, 4);
      RecordStorage.writeRecord("user", "" + this.messageNotify, 5);
      // In login mode the notify flag is copied back into the global smoothScroll setting, and
      // settings are saved only when the value actually changes.
      if(this.mode == 1) {
         boolean remoteSetting = this.messageNotify == 1;
         if(WinduMIDlet.instance.settings.smoothScroll != remoteSetting) {
            WinduMIDlet.instance.settings.smoothScroll = remoteSetting;
            WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
         }
      }

      RecordStorage.writeRecord("user", "" + this.autoLogin, 6);
   }

   public final void onKey(byte key) {
   }

   public final void onCommand(Command command, byte type) {
      // A command labelled "STAR" comes from the agreement checkbox on the registration form and
      // opens the agreement page in the platform browser; failures are ignored.
      if(command.getLabel().equals("STAR")) {
         try {
            WinduMIDlet.instance.platformRequest("http://wap.books.example/wapTopicPublish.jsp?tid=166");
            return;
         } catch (Exception e) {
            return;
         }
      } else if(command.getLabel().equals(this.cancelLabel)) {
         if(this.pendingRequest != null) {
            cancelRequest(this.pendingRequest);
            this.pendingRequest = null;
         }

         RecordStorage.settings[3] = "0";
         RecordStorage.settings[4] = "0";
         RecordStorage.currentUrl = null;
         // Cancelling a logout in mode 3 falls back to a fresh login form, which the dismiss below
         // then shows.
         if(this.mode == 3) {
            System.gc();
            this.mode = 1;
            this.buildForm(1);
         }

         // Mode 5 does not redisplay this screen; instead it sends UiResources.commands[38] to the
         // current screen.
         if(this.mode != 5) {
            this.dismiss();
            return;
         }

         System.gc();
         WinduMIDlet.instance.canvas.findScreen(WinduMIDlet.instance.currentScreenId).onCommand(UiResources.commands[38], WinduMIDlet.instance.currentScreenId);
         return;
      }

      // Command type 4 is Command.OK, which is the only type handled here; its handling depends on
      // the status left by the last server reply.
      if(command.getCommandType() == 4) {
         WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
         switch(this.status) {
         case -10:
            // Status -10 is first moved to -2, so the reply typed into the CaptchaScreen arrives
            // here again under case -2.
            this.status = -2;
            (new CaptchaScreen(this, this.imgUrl)).dismiss();
            return;
         case -8:
            // Status -8 in login mode wipes the stored password and pwd, saves the records, and
            // empties the password field before the form is shown again.
            this.status = 1;
            if(this.mode == 1) {
               this.password = "";
               this.pwd = "";
               this.messageNotify = WinduMIDlet.instance.settings.smoothScroll ? 1 : 0;
               this.saveUser();
               ((TextInputField)this.items[1]).setText(this.password);
            }

            this.dismiss();
            return;
         case -2:
            this.status = 1;
            // The confirming command's label is sent as the ret parameter along with the
            // credentials already derived. Modes other than 1 and 2 leave requestUrl null.
            String retLabel = command.getLabel();
            String requestUrl = null;
            if(this.mode == 1) {
               RecordStorage.debugMode = true;
               RecordStorage.statusCode = 0;
               requestUrl = "http://usr.books.example/api/login.j?id=" + this.account + "&pwd=" + this.pwd + "&ret=" + retLabel;
            } else if(this.mode == 2) {
               RecordStorage.debugMode = false;
               RecordStorage.statusCode = 0;
               requestUrl = "http://usr.books.example/api/signup.j?name=" + this.nickname + "&pwd=" + this.pwd + "&ret=" + retLabel + WinduMIDlet.distrSuffix;
            }

            // The progress dialog is shown before the request is queued; the new task becomes
            // pendingRequest, so cancel can still stop it.
            this.progressDialog.dismiss();
            this.startRequest(requestUrl, this, this.mode, true);
            return;
         case 0:
            this.status = 1;
            // After a registration succeeds, handleResponse has already put the new user id in
            // account; saving with the save flag set makes the rebuilt login form show that id.
            if(this.mode == 2) {
               this.saveAccount = 1;
               this.messageNotify = WinduMIDlet.instance.settings.smoothScroll ? 1 : 0;
               this.autoLogin = 0;
               this.saveUser();
               this.mode = 1;
               this.buildForm(1);
               this.dismiss();
               return;
            }

            if(this.mode == 1) {
               this.goBack();
               // A non-embedded login success either fires the stored back command or re-enables
               // the controller and sends it a simulated FIRE press and release.
               if(!this.embedded) {
                  if(this.backCommand != null) {
                     this.controller.onCommand(this.backCommand, (byte)-1);
                     return;
                  }

                  this.controller.setEnabled(true);
                  this.controller.onFirePressed(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
                  this.controller.onFireReleased(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
                  return;
               }
            }
            break;
         // Any other status (an error) resets to idle and redisplays the screen, so the user can
         // edit the input and try again.
         default:
            this.status = 1;
            this.dismiss();
         }
      }

   }

   public final boolean handlePaint(TranslatedGraphics g) {
      return this.controller != null?this.controller.handlePaint(g):false;
   }

   /**
    * Acts as the show step: it does nothing unless status is 1, then runs a pending auto-login,
    * starts a logout for modes 3 and 5, or starts the form.
    */
   public final void dismiss() {
      if(this.status != 1) {
         return;
      }

      this.status = 1;
      // The auto-login uses the account and pwd loaded from records 1 and 3; it is sent as request
      // kind 1, so its reply is handled like a manual login.
      if(this.autoLoginPending) {
         this.autoLoginPending = false;
         String requestUrl = "http://usr.books.example/api/login.j?id=" + this.account + "&pwd=" + this.pwd;
         RecordStorage.debugMode = true;
         RecordStorage.statusCode = 0;
         this.progressDialog.dismiss();
         this.startRequest(requestUrl, this, 1, true);
      } else {
         if(this.mode == 3) {
            this.logout(3);
            return;
         }

         if(this.mode == 5) {
            this.logout(5);
            return;
         }

         // Reached for modes 1, 2 and 4; in mode 4 the form built by buildForm has no items.
         this.form.start();
      }

   }

   /**
    * Called by the form items; each button or menu item acts only when its state is 3, so other
    * state changes just return.
    */
   public final void handleSelection(ListItem listItem) {
      if(this.mode == 1) {
         if(listItem.equals(this.items[5])) {
            MenuItem registerItem = (MenuItem)this.items[5];
            // Before switching to the registration form, the notify checkbox is copied into
            // smoothScroll, because buildForm(2) discards the login items.
            if(registerItem.state == 3) {
               boolean remoteSetting = ((CheckItem)this.items[3]).checked;
               if(WinduMIDlet.instance.settings.smoothScroll != remoteSetting) {
                  WinduMIDlet.instance.settings.smoothScroll = remoteSetting;
                  WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
               }

               this.mode = 2;
               this.buildForm(2);
               this.dismiss();
            }

            return;
         }

         if(listItem.equals(this.items[6])) {
            CommandButton loginButton = (CommandButton)this.items[6];
            if(loginButton.state == 3) {
               String acct = ((TextInputField)this.items[0]).text;
               String pass = ((TextInputField)this.items[1]).text;
               String[][] opts = new String[][]{{"确定", "BNOK"}};
               // Empty fields are rejected with a message dialog that has a single BNOK button;
               // nothing is saved or sent.
               if(acct == null || acct.length() <= 0) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "书城号不能为空。", opts, false)).dismiss();
                  return;
               }

               if(pass == null || pass.length() <= 0) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "你还没有输入密码，请正确输入密码后再登录；找回密码请与客服联系。", opts, false)).dismiss();
                  return;
               }

               // Checkbox states are copied into the flags first, because saveUser below writes
               // them and depends on them to decide whether to keep the password.
               this.saveAccount = ((CheckItem)this.items[2]).checked?1:0;
               this.messageNotify = ((CheckItem)this.items[3]).checked?1:0;
               this.autoLogin = ((CheckItem)this.items[4]).checked?1:0;
               this.password = pass;
               // If Credentials throws, the stack trace is printed and no request is sent, but the
               // flags and password set above stay changed.
               Credentials cred = new Credentials(pass);

               try {
                  cred.compute();
                  this.pwd = cred.getResult();
                  this.account = acct;
                  this.saveUser();
                  String loginUrl = "http://usr.books.example/api/login.j?id=" + this.account + "&pwd=" + this.pwd;
                  RecordStorage.debugMode = true;
                  RecordStorage.statusCode = 0;
                  this.progressDialog.setTitle("登录中");
                  this.progressDialog.dismiss();
                  this.startRequest(loginUrl, this, this.mode, true);
                  return;
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            return;
         }

         // The login form's own cancel button stops the form and returns to the controller without
         // sending anything.
         if(listItem.equals(this.items[7])) {
            CommandButton cancelButton = (CommandButton)this.items[7];
            if(cancelButton.state == 3) {
               boolean remoteSetting = ((CheckItem)this.items[3]).checked;
               if(WinduMIDlet.instance.settings.smoothScroll != remoteSetting) {
                  WinduMIDlet.instance.settings.smoothScroll = remoteSetting;
                  WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
               }

               this.goBack();
            }

            return;
         }
      } else if(this.mode == 2) {
         // selectedIndex holds the last focused row; the hint label is replaced only when focus
         // moves, so repeated events on the same row reuse the current label.
         int sel = this.selectedIndex;
         // show the hint belonging to the newly focused field
         if(sel != this.form.selected) {
            this.selectedIndex = this.form.selected;
            TextLabel hintLabel = new TextLabel(this.hints[this.selectedIndex], 13882323, UiResources.fonts[WinduMIDlet.instance.settings.themeIndex], 160, 3);
            this.form.setItem(3, hintLabel);
         }

         // Checks run in a fixed order and the first failure shows its dialog, for example
         // nickname "abcdefghijk" (11 characters) fails the length limit of 10 before any password
         // check.
         if(listItem.equals(this.items[5])) {
            CommandButton registerButton = (CommandButton)this.items[5];
            if(registerButton.state == 3) {
               String nick = ((TextInputField)this.items[0]).text;
               String pass = ((TextInputField)this.items[1]).text;
               String confirmPwd = ((TextInputField)this.items[2]).text;
               CheckItem agree = (CheckItem)this.items[4];
               String[][] opts = new String[][]{{"确定", "BNOK"}};
               if(nick == null || nick.length() <= 0) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "昵称不能为空。", opts, false)).dismiss();
                  return;
               }

               if(nick.length() > 10) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "昵称长度不能超过10位。", opts, false)).dismiss();
                  return;
               }

               if(pass == null || pass.length() <= 0 || confirmPwd == null || confirmPwd.length() <= 0) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "密码不能为空。", opts, false)).dismiss();
                  return;
               }

               // Password length must be 6 to 15 characters: "abc12" (5) is rejected, 15
               // characters pass, and 16 are rejected by the next check.
               if(pass.length() < 6) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "密码长度不能低于6位。", opts, false)).dismiss();
                  return;
               }

               if(pass.length() > 15) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "密码长度不能超过15位。", opts, false)).dismiss();
                  return;
               }

               if(!pass.equals(confirmPwd)) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "两个密码不相同。", opts, false)).dismiss();
                  return;
               }

               if(!agree.checked) {
                  (new MessageDialog(this, "提示", "/bypic/prompt.png", "没有同意注册协议，不能进行注册。", opts, false)).dismiss();
                  return;
               }

               this.password = pass;
               Credentials cred = new Credentials(pass);

               try {
                  cred.compute();
                  this.pwd = cred.getResult();
                  // The encoded nickname is kept in the field so the retry in render and the
                  // captcha resend in onCommand reuse it without encoding again.
                  this.nickname = RecordStorage.percentEncodeHex(nick);
                  String registerUrl = "http://usr.books.example/api/signup.j?name=" + this.nickname + "&pwd=" + this.pwd + WinduMIDlet.distrSuffix;
                  RecordStorage.debugMode = true;
                  RecordStorage.statusCode = 0;
                  this.progressDialog.setTitle("注册中");
                  this.progressDialog.dismiss();
                  this.startRequest(registerUrl, this, this.mode, true);
                  return;
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            return;
         }

         // The registration form's cancel button only stops the form; it does not return to the
         // login form.
         if(listItem.equals(this.items[6])) {
            CommandButton cancelButton = (CommandButton)this.items[6];
            if(cancelButton.state == 3) {
               this.goBack();
            }

            return;
         }
      }

   }

   /**
    * Stops the form and hands control back to the controller.
    */
   private void goBack() {
      this.form.stop(this.controller);
   }

   /**
    * Completion callback for every request this class queues; event is compared with the same
    * numbers startRequest passes as mode.
    */
   public final void render(DownloadTask task, int result, int event) {
      // The finished task is taken off the queue first, so the next queued download can start.
      cancelRequest(task);
      String text;
      // Event 11 is the telUrl follow-up; when it finishes, the logUrl request is sent as 12, and
      // event 12 is then ignored, which ends the chain.
      if(event == 11) {
         if(this.logUrl != null && this.logUrl.length() > 0) {
            this.startRequest(this.logUrl, this, 12, false);
         }

      } else if(event != 12) {
         // Event 3 is a mode-3 logout: whatever the result, the cookie is cleared and the screen
         // turns into the login form again.
         if(event == 3) {
            this.progressDialog.refreshContent();
            RecordStorage.currentUrl = null;
            System.gc();
            this.mode = 1;
            this.buildForm(1);
            this.dismiss();
         } else {
            String requestUrl;
            // After a mode-5 logout, commands[38] goes to the current screen, and the checks below
            // still run.
            if(event == 5) {
               this.progressDialog.refreshContent();
               RecordStorage.currentUrl = null;
               System.gc();
               WinduMIDlet.instance.canvas.findScreen(WinduMIDlet.instance.currentScreenId).onCommand(UiResources.commands[38], WinduMIDlet.instance.currentScreenId);
            }

            // result other than 0 means the download failed; only login (1) and registration (2)
            // are resent, while other events just use up the single retry.
            if(result != 0) {
               if(this.retryCount >= 1) {
                  // A login or registration that fails twice also clears the logged-in slots and
                  // cookie.
                  if(event == 2 || event == 1) {
                     RecordStorage.settings[3] = "0";
                     RecordStorage.settings[4] = "0";
                     RecordStorage.currentUrl = null;
                  }

                  this.status = 1;
                  this.progressDialog.refreshContent();
                  String[][] retryOpts = new String[][]{{"确定", "BNOK"}};
                  (new MessageDialog(this, "提示", "/bypic/warning.png", "连网失败，请稍后重试。" + task.errorMessage, retryOpts, false)).dismiss();
               } else {
                  // first failure: switch the connection setting and retry once
                  this.retryCount = 1;
                  if(event == 2) {
                     WinduMIDlet.instance.settings.showHints = !WinduMIDlet.instance.settings.showHints;
                     requestUrl = "http://usr.books.example/api/signup.j?name=" + this.nickname + "&pwd=" + this.pwd + WinduMIDlet.distrSuffix;
                     RecordStorage.debugMode = true;
                     RecordStorage.statusCode = 0;
                     WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
                     this.startRequest(requestUrl, this, event, true);
                  } else if(event == 1) {
                     WinduMIDlet.instance.settings.showHints = !WinduMIDlet.instance.settings.showHints;
                     requestUrl = "http://usr.books.example/api/login.j?id=" + this.account + "&pwd=" + this.pwd;
                     RecordStorage.debugMode = true;
                     RecordStorage.statusCode = 0;
                     WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
                     this.startRequest(requestUrl, this, event, true);
                  }
               }
            } else if(event == 2) {
               // Successful login, registration and kind-4 replies all go to the JSON handler with
               // the text the task returns.
               text = task.takeMimeType();
               this.handleResponse(text);
            } else if(event == 1) {
               text = task.takeMimeType();
               this.handleResponse(text);
            } else if(event == 4) {
               text = task.takeMimeType();
               this.handleResponse(text);
            }

         }
      }
   }

   // session cookie header for requests, if a session id is known
   public final String[] getOptions2() {
      // "JSESSIONID=" has 11 characters, so the header is sent only when an id follows it, for
      // example "JSESSIONID=ab" has 13.
      return RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 11?new String[]{"Cookie", RecordStorage.currentUrl}:null;
   }

   public final byte getKind2() {
      return 0;
   }

   public final String getTitle2() {
      return "";
   }

   /**
    * Reads the reply's body fields into status, resultText, imgUrl and userId. If parsing throws
    * part way, the fields set so far are kept and the switch below still runs.
    */
   private void handleResponse(String responseText) {
      JsonParser parser = new JsonParser(responseText);

      try {
         JsonObject root = parser.parse().getConfig();
         // The respv value is read but not used.
         root.getInt("respv");
         JsonObject body = root.getObject("body");
         this.status = body.getInt("status");
         this.resultText = body.getString("text");
         this.imgUrl = body.getString("img");
         this.userId = body.getInt("id");
         String sessionId;
         // keep the session id as a cookie for later requests
         if(RecordStorage.debugMode && (RecordStorage.currentUrl == null || RecordStorage.currentUrl.length() <= 11) && (sessionId = body.getString("sid")) != null && sessionId.length() > 0) {
            RecordStorage.debugMode = false;
            RecordStorage.currentUrl = "JSESSIONID=" + sessionId;
         }

         // Only a login success records the account and typed password in settings[3]/[4]; logout
         // later reads them back to build its request.
         if(this.status == 0 && this.mode == 1) {
            RecordStorage.settings[3] = this.account;
            RecordStorage.settings[4] = this.password;
            RecordStorage.saveSettings();
         } else {
            RecordStorage.settings[3] = "0";
            RecordStorage.settings[4] = "0";
            // The cookie is kept for captcha statuses -2 and -10, so the answered request
            // continues in the same server session.
            if(this.status != -2 && this.status != -10) {
               RecordStorage.currentUrl = null;
            }
         }

         // The telUrl and logUrl follow-up links are read after the session handling, so a reply
         // without "urls" still updates the session state first.
         WinduMIDlet.instance.loadSessionKey();
         JsonObject urls = body.getObject("urls");
         this.telUrl = urls.getString("telUrl");
         this.logUrl = urls.getString("logUrl");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The progress dialog is refreshed before a result dialog or the captcha screen is shown.
      this.progressDialog.refreshContent();
      String[][] opts = new String[][]{{"确定", "BNOK"}};
      switch(this.status) {
      case -2:
         (new CaptchaScreen(this, this.imgUrl)).dismiss();
         break;
      case 0:
         // A successful kind-4 request shows no dialog; it only starts the telUrl follow-up when
         // one is given.
         if(this.mode == 4) {
            if(this.telUrl != null && this.telUrl.length() > 0) {
               this.startRequest(this.telUrl, this, 11, false);
               return;
            }

            return;
         }

         // After a login success, telUrl is requested first and logUrl follows through render;
         // logUrl is requested directly only when no telUrl is given.
         if(this.mode == 1) {
            if(this.telUrl != null && this.telUrl.length() > 0) {
               this.startRequest(this.telUrl, this, 11, false);
            } else if(this.logUrl != null && this.logUrl.length() > 0) {
               this.startRequest(this.logUrl, this, 12, false);
            }

            // The account becomes the numeric id returned by the server, for example id 1024 gives
            // "1024", replacing what was typed.
            this.account = "" + this.userId;
            (new MessageDialog(this, "提示", "/bypic/prompt.png", this.resultText, opts, false)).dismiss();
         } else {
            this.account = "" + this.userId;
            (new MessageDialog(this, "提示", "/bypic/prompt.png", this.resultText, opts, false)).dismiss();
         }
         break;
      // Status 1 (or a parse failure before any status was read) returns silently, leaving the
      // screen ready for dismiss.
      case 1:
         return;
      default:
         (new MessageDialog(this, "提示", "/bypic/prompt.png", this.resultText, opts, false)).dismiss();
      }

   }

   /**
    * Sets the display kind for each task; mode 11 and 12 follow-ups get kind -1 and are not kept
    * as pendingRequest, so cancel cannot remove them. Always returns true.
    */
   private boolean startRequest(String url, ItemInfo listener, int mode, boolean deleteFile) {
      if(mode == 4) {
         RecordStorage.currentUrl = null;
      }

      DownloadTask task = null;

      try {
         task = new DownloadTask(url, listener, mode, deleteFile);
         // Mode 4 tasks follow the current screen kind but are not stored, so only modes 1, 2, 3
         // and 5 can be cancelled.
         if(mode != 11 && mode != 12) {
            if(mode == 4) {
               task.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
            } else {
               this.pendingRequest = task;
               task.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
            }
         } else {
            task.setMode((byte)-1);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Queues the task and asks the queue to start the next one, even if other downloads are
      // already waiting.
      TaskQueue.enqueue(task);
      TaskQueue.startNext();
      return true;
   }

   /**
    * Does nothing for null. Otherwise removes the task from the queue before cancelling it, then
    * restarts the queue so remaining tasks still run.
    */
   private static void cancelRequest(DownloadTask task) {
      if(task != null) {
         TaskQueue.remove(task);
         task.cancel();
         TaskQueue.startNext();
      }

   }

   /**
    * Sends the logout for the account held in the logged-in slots and resets app-wide session
    * state; returnTarget must be 3 or 5 for a request to be sent.
    */
   private void logout(int returnTarget) {
      String account = RecordStorage.settings[3];
      String encryptedPwd = "";
      // The password stored at login goes through Credentials again; if that throws, the request
      // carries an empty pwd.
      Credentials cred = new Credentials(RecordStorage.settings[4]);

      try {
         cred.compute();
         encryptedPwd = cred.getResult();
      } catch (Exception e) {
         ;
      }

      // Logged-in slots are cleared, screens disposed, and the help overlay and queue ticker
      // flagged as stopped, all before the request is sent.
      RecordStorage.settings[3] = "0";
      RecordStorage.settings[4] = "0";
      WinduMIDlet.instance.canvas.disposeScreens();
      WinduMIDlet.instance.skipStats = false;
      WinduMIDlet.instance.commandBar.postMessage(104, "", 2);
      if(WinduMIDlet.instance.helpOverlay != null) {
         SyncTask helpOverlay;
         (helpOverlay = WinduMIDlet.instance.helpOverlay).finished = false;
         WinduMIDlet.instance.helpOverlay = null;
      }

      if(WinduMIDlet.instance.keyHandler != null) {
         WinduMIDlet.instance.keyHandler.reset();
      }

      if(WinduMIDlet.instance.queueTicker != null) {
         QueueTicker pageLoader;
         (pageLoader = WinduMIDlet.instance.queueTicker).running = false;
         WinduMIDlet.instance.queueTicker = null;
      }

      // The account and pwd are read before the slots are cleared above, so the request still
      // names the logged-out user.
      String logoutUrl = "http://usr.books.example/api/logout.j?id=" + account + "&pwd=" + encryptedPwd;
      if(returnTarget == 3) {
         this.progressDialog.setTitle("注销中");
         this.progressDialog.dismiss();
         this.startRequest(logoutUrl, this, 3, true);
      } else if(returnTarget == 5) {
         this.progressDialog.setTitle("退出中");
         this.progressDialog.dismiss();
         this.startRequest(logoutUrl, this, 5, true);
      }

      // Called after startRequest, so pendingRequest is the logout task just queued.
      DownloadTask.logout(this.pendingRequest);
   }
}
