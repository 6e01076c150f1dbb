/*
 * Downloads one URL for a Listener when run is called, then reports once through owner.onLoaded
 * with an error code and the task type. The owner supplies the kind, extra headers and an optional
 * prefix that becomes a POST body. run rewrites the URL and checks free memory. It then opens the
 * connection, lets sendRequest write the body and follow redirects, and reads the response,
 * retrying once while retryAllowed allows it. Results wait in data and mimeType until takeData or
 * takeMimeType hands them over. baseUrl, fullUrl and wapErrors are shared by all loaders.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class PageLoader
  implements Runnable
{
  public String message = "";
  private String url;
  private String mimeType;
  /**
   * 0 means success. Other values: 14 missing permission, 21 failed or short read, 24 UTF-8
   * failure, 1000 connection or HTTP error, 1001 oversize body, 3000 low memory.
   */
  private int errorCode;
  private boolean running;
  private boolean encrypted;
  private byte[] data = null;
  private byte[] postData = null;
  private HttpConnection connection = null;
  private InputStream input = null;
  private int progress = 0;
  private boolean notifyEnabled = true;
  private int bytesRead = 0;
  /**
   * Allows exactly one retry: the first failure clears it, and a second failure ends the loop.
   */
  private boolean retryAllowed = true;
  private Listener owner;
  protected byte kind;
  private int taskType;
  /**
   * prependBaseUrl("X") turns this into "X&bbid=10002" and fullUrl into "X&bbid=10002&jsr=75". A
   * second call prepends again.
   */
  static String baseUrl = "&bbid=10002";
  public static String fullUrl = "";
  private String originalUrl;
  /**
   * Counts responses that came back as WML pages.
   */
  protected static byte wapErrors = 0;
  protected String statusText = "";
  public static void prependBaseUrl(String url)
{
  baseUrl = new StringBuffer().append(url).append(baseUrl).toString();
  fullUrl = new StringBuffer().append(baseUrl).append("&jsr=75").toString();
}

  public static void setJswParam(int layout)
{
  // Built from baseUrl, so the jsr parameter that prependBaseUrl added is replaced by the jsw
  // layout value.
  fullUrl = new StringBuffer().append(baseUrl).append("&jsw=").append(layout).toString();
}

  public PageLoader(String url, Listener owner, int taskType, boolean encrypted)
{
  this.owner = owner;
  this.kind = this.owner.getKind();
  this.url = url;
  this.originalUrl = url;
  this.encrypted = encrypted;
  this.taskType = taskType;
  String prefix;
  // If converting the prefix throws, postData stays null and the request goes out as GET.
  if ((prefix = this.owner.getPrefix()).length() > 0) {
    try {
      this.postData = NetUtil.toBytes(prefix);
    }
    catch (Exception e) {
    }
  }
  this.url = this.originalUrl;
  this.errorCode = 0;
  this.mimeType = "";
  this.running = false;
  this.retryAllowed = true;
  this.notifyEnabled = true;
  setStatus("等待");
  this.data = null;
  this.connection = null;
  this.input = null;
  this.message = "";
}

  public final void setKind(byte k)
{
  this.kind = k;
}

  public final void resetTask(int subType)
{
  // taskType becomes 0 whatever subType is, which changes where setStatus sends text.
  this.taskType = 0;
  setStatus("等待");
}

  public final void run()
{
  // A second call while running returns at once.
  if (this.running)
    return;
  this.running = true;
  int s = 0;
  if (this.encrypted) {
    this.url = WinduMIDlet.ensureHttpPrefix(this.url);
    this.url = WinduMIDlet.instance.buildRequestUrl(new StringBuffer().append(this.url).append(fullUrl).append(WinduMIDlet.instance.config.urlSuffix).toString());
  } else if (!this.url.startsWith("http")) {
    // encoded url: two 3-digit hex factors of the needed memory, then a 2-digit hex length of a header to skip
    s = Integer.parseInt(this.url.substring(0, 3), 16) * Integer.parseInt(this.url.substring(3, 6), 16);
    // With the prefix "010020", s is 0x010 * 0x020 = 512 bytes. With the length digits "05", the
    // URL starts at index 8 + 5 + 3 = 16 once the next line drops three more characters.
    this.url = this.url.substring(8 + Integer.parseInt(this.url.substring(6, 8), 16));
    this.url = this.url.substring(3);
    this.url = WinduMIDlet.ensureHttpPrefix(this.url);
  }

  // At least s plus 20000 bytes must be free. Otherwise gc runs, and if memory is still short half
  // a second later, the load ends with 3000 without connecting.
  if (Runtime.getRuntime().freeMemory() - s - 20000L < 0L) {
    System.gc();
    try {
      Thread.sleep(500L);
    }
    catch (Exception e) {
    }
    if (Runtime.getRuntime().freeMemory() - s - 20000L < 0L) {
      this.errorCode = 3000;
      finish();
      return;
    }
  }

  // At most two attempts. Each failure path retries only while retryAllowed is still set and then
  // clears it; success breaks out at once.
  for (int retry = 0; retry < 2; retry++) {
    this.message = "";
    try {
      this.bytesRead = 0;
      setStatus("连接");
      if (this.postData == null) {
        // Mode 1 is read-only, for GET. A POST body needs mode 3, read and write.
        this.connection = PageLoader.openConnection(this.url, 1, this.owner.getHeaders());
      } else {
        this.connection = PageLoader.openConnection(this.url, 3, this.owner.getHeaders());
        // After more than three WML gateway answers, the first POST connection is opened, its
        // response code is read and it is closed. A fresh connection is opened 100 ms later.
        if (wapErrors > 3) {
          this.connection.getResponseCode();
          this.connection.close();
          this.connection = null;
          Thread.sleep(100L);
          this.connection = PageLoader.openConnection(this.url, 3, this.owner.getHeaders());
        }
      }
      // May return a new connection after a redirect, or null after a WML answer, which leads to
      // the retry check below.
      this.connection = PageLoader.sendRequest(this, this.connection, this.postData);
      if (this.connection != null) {
        if (!this.encrypted) {
          this.mimeType = this.connection.getHeaderField("mime-type");
        }
        String r2;
        if ((this.notifyEnabled) && 
          (this.owner.getKind() == NetUtil.cookieKind)) {
          if (NetUtil.cookiesEnabled) {
            r2 = this.connection.getHeaderField("Set-Cookie");
            if (r2 != null) {
              NetUtil.sessionCookie = r2;
              if (NetUtil.sessionCookie != null) {
                if (NetUtil.sessionCookie.length() > 11)
                {
                  // "JSESSIONID=ab12; Path=/" is cut at the first ';' to "JSESSIONID=ab12", and
                  // capture is turned off. A longer value of another name is discarded; one of 11
                  // characters or fewer is kept as received.
                  if (NetUtil.sessionCookie.substring(0, 11).equals("JSESSIONID=")) {
                    NetUtil.cookiesEnabled = false;
                    int o = NetUtil.sessionCookie.length();
                    for (int p = 11; p < NetUtil.sessionCookie.length(); p++) {
                      if (NetUtil.sessionCookie.charAt(p) == ';') {
                        o = p;
                        break;
                      }
                    }
                    NetUtil.sessionCookie = NetUtil.sessionCookie.substring(0, o);
                  } else {
                    NetUtil.sessionCookie = null;
                  }
                }

              }

            }

          }

          NetUtil.cookieKind = -1;
        }
        int capacity = 0;
        int length = 0;
        int l0 = 0;
        int l1 = this.connection.getHeaderFieldInt("Length", -1);
        int l2 = this.connection.getHeaderFieldInt("Content-Length", -1);
        // The larger header wins: with Length absent (-1) and Content-Length 500, length is 500.
        // Lowercase names are tried only when both are negative.
        if (l2 < l1) {
          length = l1;
        }
        else {
          length = l2;
        }

        if (length < 0) {
          l0 = this.connection.getHeaderFieldInt("length", -1);
          l2 = this.connection.getHeaderFieldInt("content-length", -1);
          if (l2 < l0) {
            length = l0;
          }
          else {
            length = l2;
          }
        }

        // Bodies of 262144 bytes or more are refused with 1001 before reading, and this error is
        // never retried.
        if (length >= 262144) {
          this.message = new StringBuffer().append(this.message).append("(详细信息:数据头长度超出规定,length:").append(length).append(".)").toString();
          this.errorCode = 1001;
          break;
        }

        setStatus("下载");
        this.input = ((InputConnection)this.connection).openInputStream();
        // A known length reads straight into an exact-size buffer. Progress is a percentage, for
        // example 300 of 1200 bytes gives 25.
        if (length > 0) {
          this.bytesRead = 0;
          this.data = new byte[length];
          while (this.bytesRead < length) {
            try {
              l0 = this.input.read(this.data, this.bytesRead, length - this.bytesRead);
              if (l0 != -1)
              {
                this.bytesRead += l0;
                this.progress = (100 * this.bytesRead / length);
                setStatus(new StringBuffer().append("下载").append(this.progress).append("%").toString());
              } else {
                break;
              }
            }
            catch (Exception e) {
              this.message = new StringBuffer().append(this.message).append("(详细信息:接受服务器数据失败").append(e.toString()).append("错误.)").toString();
              this.errorCode = 21;
              this.bytesRead = 0;
              break;
            }
          }
          // A short body, from end of stream or a read error, discards data and sets 21. The
          // connection is closed and the request repeated at most once.
          if (this.bytesRead != length)
          {
            if (this.errorCode != 21) {
              this.message=new StringBuffer().append(this.message).append("(详细信息:实际接收到数据长度")
                .append("和获取的长度不一致").append(this.bytesRead).append("/").append(length).append(".)").toString();
            }
            this.errorCode = 21;
            this.data = null;
            if (this.retryAllowed) {
              this.retryAllowed = false;
              closeStreams();
              continue;
            } else {
              break;
            }
          }
        }
        else {
          // no length given: read in blocks and grow the buffer as needed
          capacity = 1024;
          this.bytesRead = 0;
          byte[] block = new byte[capacity];
          this.data = new byte[1024];
          setStatus("下载");
          boolean tooLarge = false;
          try {
            // Blocks hold at most 1024 bytes and the buffer grows by 1024 whenever the next block
            // would not fit, so one growth step always suffices.
            while ((l0 = this.input.read(block, 0, capacity)) != -1) {
              // The limit is checked before copying, so a total reaching 262144 ends with 1001 and
              // no retry.
              if (this.bytesRead + l0 >= 262144) {
                tooLarge = true;
                break;
              }
              if (this.bytesRead + l0 > this.data.length) {
                byte[] grown = new byte[this.data.length + 1024];
                System.arraycopy(this.data, 0, grown, 0, this.bytesRead);
                this.data = null;
                this.data = grown;
              }
              System.arraycopy(block, 0, this.data, this.bytesRead, l0);
              this.bytesRead += l0;
              this.progress = 0;
              setStatus(new StringBuffer().append("下载").append(this.progress).append("%").toString());
            }

          }
          catch (Exception e) {
            this.message = new StringBuffer().append(this.message).append("(s详细信息:接受服务器数据失败").append(e.toString()).append("错误.)").toString();
            this.errorCode = 21;
            this.bytesRead = 0;
            this.data = null;
            if (this.retryAllowed) {
              this.retryAllowed = false;
              closeStreams();
              continue;
            }
            break;
          }

          if (tooLarge) {
            this.message = new StringBuffer().append(this.message).append("(详细信息:数据长度超出规定,length:").append(this.bytesRead + l0).append(".)").toString();
            this.errorCode = 1001;
            this.data = null;
            break;
          }

          // Trims the buffer to the bytes received; an empty body yields a zero-length array.
          byte[] dst = new byte[this.bytesRead];
          System.arraycopy(this.data, 0, dst, 0, this.bytesRead);
          this.data = null;
          this.data = dst;
        }

        closeStreams();
        // Encrypted bodies are decoded as UTF-8 into mimeType and data is dropped, so takeData
        // then returns null.
        if (this.encrypted) {
          this.mimeType = "";
          try {
            this.mimeType = NetUtil.toUtf8String(this.data);
          }
          catch (UnsupportedEncodingException e) {
            this.message = new StringBuffer().append(this.message).append("(详细信息:UTF-8编码转换错误.)").toString();
            this.errorCode = 24;
            if (this.retryAllowed) {
              this.retryAllowed = false;
              continue;
            }
            else {
              break;
            }
          }
          this.data = null;
        }

        this.errorCode = 0;
        break;
      }

      // Reached when no connection came back: the first time the loop retries, the second time it
      // ends with 1000.
      if (!this.retryAllowed) {
        this.message = new StringBuffer().append(this.message).append("(详细信息:连接网页失败.)").toString();
        this.errorCode = 1000;
        break;
      }

      this.retryAllowed = false;
    }
    catch (SecurityException e) {
      this.message = new StringBuffer().append(this.message).append("(详细信息:未获得网络连接权限").append(e.toString()).append(".)").toString();
      this.errorCode = 14;
      if (this.retryAllowed) {
        this.retryAllowed = false;
        closeStreams();
      }
      else {
        break;
      }
    }
    catch (Exception e) {
      // Any other exception, including HTTP errors thrown by sendRequest and openConnection
      // failures, gives 1000 and is retried once.
      this.message = new StringBuffer().append(this.message).append("(详细信息:下载过程中出错").append(e.toString()).append(".)").toString();
      this.errorCode = 1000;
      if (this.retryAllowed) {
        this.retryAllowed = false;
        closeStreams();
      }
      else {
        break;
      }
    }
  }

  finish();
}

  /**
   * Writes the POST body if there is one, then checks the response. 200 or 206 return the
   * connection, but a WML page returns null. 302 follows Location, and other codes close the
   * connection and throw.
   */
  protected static HttpConnection sendRequest(PageLoader loader, HttpConnection con, byte[] postData)
    throws Exception
{
  // Request properties must be set before the output stream opens, since the connection no longer
  // accepts them afterwards.
  if (postData != null) {
    int end = 1024;
    int length = postData.length;
    if (length > 2048)
    {
      // Lowercase duplicate length headers are added only for bodies over 2048 bytes.
      con.setRequestProperty("content-length", new StringBuffer().append("").append(length).toString());
      con.setRequestProperty("length", new StringBuffer().append("").append(length).toString());
    }
    con.setRequestProperty("Content-Length", new StringBuffer().append("").append(length).toString());
    con.setRequestProperty("Length", new StringBuffer().append("").append(length).toString());
    con.setRequestMethod("POST");
    OutputStream output = ((OutputConnection)con).openOutputStream();
    int offset = 0;
    int chunk = 1024;
    // write the body in blocks of 1024 bytes
    try {
    // A 2500-byte body is written as 1024, 1024 and 452 bytes. When end meets offset, the stream
    // is closed and the body, decoded as UTF-8, is stored in pageText. An empty body closes at
    // once.
    while (true) {
      if (end >= length) {
        end = length;
        chunk = length - offset;
      }
      if (end == offset) {
        output.close();
        WinduMIDlet.instance.pageText = NetUtil.toUtf8String(postData);
        break;
      }
      output.write(postData, offset, chunk);
      offset = end;
      end += 1024;
    }
    }
    catch (IOException e) {
      try {
        output.close();
      }
      catch (IOException ce) {
      }
      throw e;
    }
  }

  int responseCode = con.getResponseCode();
  if ((responseCode == 200) || (responseCode == 206)) {
    String ct = con.getHeaderField("Content-Type");
    if (ct == null) {
      ct = con.getHeaderField("content-type");
    }
    // a WML page is the gateway's answer, not the requested content
    if ((ct != null) && ((ct = ct.toLowerCase()).indexOf("text/vnd.wap.wml") >= 0)) {
      // Stopping at 100 keeps the byte counter from wrapping.
      if (wapErrors < 100) {
        wapErrors = (byte)(wapErrors + 1);
      }
      con.close();
      con = null;
    }
    return con;
  }
  if (responseCode == 302) {
    String l9 = con.getHeaderField("Location");
    if (l9 == null) {
      l9 = con.getHeaderField("location");
    }
    con.close();
    Thread.sleep(100L);
    if (l9 != null) {
      String url = l9;
      // The target gets byid, fullUrl and the configured suffix, like an encrypted request, and is
      // fetched as GET. The recursive call follows further redirects; on failure the new
      // connection is closed and the error rethrown.
      url = new StringBuffer().append(url).append("&byid=").append(NetUtil.params[3]).toString();
      url = WinduMIDlet.ensureHttpPrefix(url);
      url = WinduMIDlet.instance.buildRequestUrl(new StringBuffer().append(url).append(fullUrl).append(WinduMIDlet.instance.config.urlSuffix).toString());
      con = PageLoader.openConnection(url, 1, null);
      try {
        con = PageLoader.sendRequest(loader, con, null);
      }
      catch (Exception e) {
        try {
          con.close();
        }
        catch (Exception ce) {
        }
        throw e;
      }
      return con;
    }
    throw new Exception(new StringBuffer().append("Httpcode ").append(responseCode).append(" Error!").append("Get jumpUrl failed.").toString());
  }
  con.close();
  throw new Exception(new StringBuffer().append("Httpcode ").append(responseCode).append(" Error!").append("Linking url ").toString());
}

  protected static HttpConnection openConnection(String url, int mode, String[] headers)
    throws IOException
{
  HttpConnection con = null;
  if (WinduMIDlet.instance.config.directMode) {
    System.out.println(new StringBuffer().append("the path is:").append(url).toString());
    con = (HttpConnection)Connector.open(url, mode, true);
  } else {
    // go through the gateway proxy and pass the real host in headers
    String host = (url = url.substring(7)).substring(0, url.indexOf('/'));
    String path = url.substring(1 + url.indexOf('/'));

    con = (HttpConnection)Connector.open(new StringBuffer().append("http://10.0.0.172:80/").append(path).toString(), mode, true);

    con.setRequestProperty("X-Online-Host", host);
    con.setRequestProperty("Host", host);
  }

  con.setRequestProperty("Accept", "*/*");
  con.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

  if (headers != null) {
    // headers holds name, value pairs. With five entries, pairs (0,1) and (2,3) are set and the
    // last entry is ignored.
    for (int a = 1; a < headers.length; a += 2) {
      con.setRequestProperty(headers[(a - 1)], headers[a]);
    }
  }

  return con;
}

  /**
   * Clears the status while notifications are still on, then turns them off. A run in progress
   * keeps going but cannot retry, and its finish skips onLoaded.
   */
  public final boolean cancel()
{
  this.running = false;
  this.retryAllowed = false;
  setStatus("");
  this.notifyEnabled = false;

  return true;
}

  /**
   * Hands the buffer over once; a second call returns null.
   */
  public final byte[] takeData()
{
  byte[] d = this.data;
  this.data = null;
  this.running = false;
  return d;
}

  public final String getOriginalUrl()
{
  return this.originalUrl;
}

  private void setStatus(String text)
{
  // Encrypted loads show text in the command bar unless taskType is 19, and they always reset the
  // title. Plain loads put text in the title, except task types 13 and 16, which use the command
  // bar.
  if (this.notifyEnabled) {
    if (this.encrypted) {
      if (this.taskType != 19) {
        this.statusText = text;
        WinduMIDlet.instance.commandBar.showStatus(text, this.kind);
      }
      WinduMIDlet.instance.title = "等待";
    }
    else if (this.taskType != 13) {
      if (this.taskType != 16)
        WinduMIDlet.instance.title = text;
      else
        WinduMIDlet.instance.commandBar.showStatus(text, this.kind);
    }
    else WinduMIDlet.instance.commandBar.showStatus(text, this.kind);
  }
}

  public final String takeMimeType()
{
  String mt = this.mimeType;
  this.running = false;
  this.mimeType = null;
  return mt;
}

  public final boolean isRunning()
{
  return this.running;
}

  private void finish()
{
  // postData is cleared whether or not the owner is notified.
  closeStreams();
  if (this.notifyEnabled) {
    this.postData = null;
    setStatus("");
    this.owner.onLoaded(this,  this.errorCode, this.taskType);
  }
  this.postData = null;
  this.running = false;
}

  private void closeStreams()
{
  // Close errors are ignored and the fields nulled, so repeated calls do nothing more.
  try
  {
    if (this.input != null)
      this.input.close();
  }
  catch (Exception e) {
  }
  try {
    if (this.connection != null)
      this.connection.close();
  }
  catch (Exception e) {
  }
  this.connection = null;
  this.input = null;
}
}
