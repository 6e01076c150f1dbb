/*
 * Downloads one HTTP resource on its own thread and hands the result to an ItemInfo listener
 * through render. run builds the request URL and checks free memory. It then makes up to two
 * attempts through openConnection and sendRequest. sendRequest writes any POST body in 1024-byte
 * chunks and follows 302 redirects. On a needTicket header it logs in through fetchTicket,
 * validateService and openTicketConnection before reconnecting. readResponse then collects the
 * body. Static fields hold the query parameters and a WML-page counter shared by every task, and
 * ticket strings live on WinduMIDlet.instance. After render, the caller takes results with
 * takeResponseData or takeMimeType, which clear the finished flag.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class DownloadTask implements Runnable
{
    /**
     * Fragments of the form "(详细信息:...)" are appended to this. It is cleared at the start of each
     * attempt in run, so after a retry only the last attempt's details remain.
     */
    public String errorMessage = "";//错误信息
    private String url;//下载url
    private String originalUrl;//原来的url
    private String mimeType;//信息格式
    private int errorCode;//错误码
    /**
     * Set true while run is working, so a second call to run returns at once. finish, cancel,
     * takeResponseData and takeMimeType set it back to false.
     */
    private boolean finished;//标记是否正在下载
    private boolean textMode;//判断是否为文本信息
    private byte[] responseData;//缓存数据
    /**
     * Encoded from the listener's getTitle2 in the three-argument constructor. When non-null, the
     * request is opened read-write and sent as POST.
     */
    private byte[] postData;//向服务器发送的POST数据
    private HttpConnection connection;//连接对象
    private InputStream inputStream;//数据流

    private int progressPercent;//进度百分比
    private boolean notifyEnabled;//判断是否通知
    /**
     * Grants one extra pass of the attempt loop. The first failure clears it and the loop goes on;
     * a failure while it is already false ends the loop.
     */
    private boolean retryAllowed;//判断是否重新连接的标识
    private ItemInfo listener;//监听器对象
    /**
     * Passed to commandBar.showMessageOfType so status text is shown under this kind.
     */
    protected byte mode;//下载类型

    public static String baseQuery = "&bbid=10007";//默认请求参数
    /**
     * Appended to every signed URL built in this class, after the request-specific part and before
     * settings.lastSearch.
     */
    public static String queryParams = "";//附加到请求url的参数
    /**
     * Shared by all tasks. sendRequest raises it by one for each WML response, up to 100. Once it
     * exceeds 3, POST requests first open a throwaway connection before the real one.
     */
    protected static byte wmlRedirectCount = 0;//收到WAP页面的次数
    private int type;//下载信息的类型
    protected String statusText = "";//最近显示的状态文字

    /**
     * 在默认请求参数前加上前缀，并重新生成附加参数
     * @param prefix
     */
    public static void prependBaseQuery(String prefix) {
        // The prefix adds up: two calls leave both prefixes in front of the original value.
        // queryParams is then rebuilt with "&jsr=75".
        baseQuery = prefix + baseQuery;
        queryParams = baseQuery + "&jsr=75";
    }

    //默认请求参数+jsw
    public static void setJswParam(int value) {
        // Replaces queryParams outright, so a "&jsr=75" suffix set by prependBaseQuery is dropped.
        queryParams = baseQuery + "&jsw=" + value;
    }

    /**
     * Prepares a task without starting it; the caller must run it. If UTF-8 encoding of the
     * listener's title fails, postData stays null and the request goes out as a read-only GET.
     */
    public DownloadTask(String url, ItemInfo listener, int type,
            boolean textMode) {
        this.responseData = null;
        this.postData = null;
        this.connection = null;
        this.inputStream = null;
        this.progressPercent = 0;
        this.notifyEnabled = true;
        this.retryAllowed = true;
        this.listener = listener;
        this.mode = this.listener.getKind2();
        this.url = url;
        this.originalUrl = url;
        this.textMode = textMode;
        this.type = type;
        final String title2;
        if ((title2 = this.listener.getTitle2()) != null && title2.length() > 0) {
            try {
                this.postData = RecordStorage.toUtf8Bytes(title2);
            }
            catch (Exception ex) {}
        }
        this.resetState();
    }

    /**
     * Always a non-text task with no POST body. It clears the cached login ticket in auxText, so
     * any needTicket response forces a fresh login. It starts its own thread only after every
     * field is set.
     */
    public DownloadTask(final String url, final ItemInfo listener, final int type) {
        this.responseData = null;
        this.postData = null;
        this.connection = null;
        this.inputStream = null;
        this.progressPercent = 0;
        this.notifyEnabled = true;
        this.retryAllowed = true;
        this.listener = listener;
        this.mode = this.listener.getKind2();
        this.url = url;
        this.originalUrl = url;
        this.type = type;
        this.resetState();
        WinduMIDlet.instance.auxText = null;
        new Thread(this).start();
    }

    public final void setMode(byte b) {
        this.mode = b;
    }

    /**
     * The argument is unused. Setting type to 0 makes later setStatus calls of a non-text task
     * write to extraText instead of the command bar.
     */
    public final void reset(final int n) {
        this.type = 0;
        this.setStatus("等待");
    }

    private void resetState() {
        // run rewrites url with signing and prefix stripping, so restoring originalUrl lets a
        // reused task start from the unmodified address.
        this.url = this.originalUrl;
        this.errorCode = 0;
        this.mimeType = "";
        this.finished = false;
        this.retryAllowed = true;
        this.notifyEnabled = true;
        this.setStatus("等待");
        this.responseData = null;
        this.connection = null;
        this.inputStream = null;
        this.errorMessage = "";
    }

    public final void run() {
        if (this.finished)
            return;
        this.finished = true;
        int n = 0;
        //文本请求：附加客户端参数
        if (this.textMode) {
            this.url = WinduMIDlet.normalizeUrl(this.url);
            this.url = WinduMIDlet.instance
                    .buildSignedUrl(String.valueOf(this.url) + "&client=y"
                            + DownloadTask.queryParams
                            + WinduMIDlet.instance.settings.lastSearch);
        }
        //非http地址：前缀中编码了所需内存大小和url的偏移
        else if (!this.url.startsWith("http")) {
            final String substring = this.url.substring(0, 3);
            final String substring2 = this.url.substring(3, 6);
            final String substring3 = this.url.substring(6, 8);
            n = Integer.parseInt(substring, 16) * Integer.parseInt(substring2, 16);
            this.url = this.url.substring(Integer.parseInt(substring3, 16) + 8);
            this.url = this.url.substring(3);
            this.url = WinduMIDlet.normalizeUrl(this.url);
        }
        //检查可用内存
        if (Runtime.getRuntime().freeMemory() - n - 20000L < 0L) {
            System.gc();
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {}
            if (Runtime.getRuntime().freeMemory() - n - 20000L < 0L) {
                this.errorCode = 3000;
                this.finish();
                return;
            }
        }
        //尝试连接
        for (int i = 0; i < 2; ++i) {
            this.errorMessage = "";
            this.errorCode = 0;
            try {
                this.setStatus("连接");
                //没有要发送的数据
                if (this.postData == null) {
                    this.connection = openConnection(this.url, 1,
                            this.listener.getOptions2());
                }//发送数据
                else {
                    this.connection = openConnection(this.url, 3,
                            this.listener.getOptions2());
                    // After more than three WML responses, a first connection is opened, its
                    // response code read and closed. A fresh one is then opened for the real POST.
                    if (DownloadTask.wmlRedirectCount > 3) {
                        this.connection.getResponseCode();
                        this.connection.close();
                        this.connection = null;
                        Thread.sleep(100L);
                        this.connection = openConnection(this.url, 3,
                                this.listener.getOptions2());
                    }
                }
                //发送数据并检查响应
                this.connection = sendRequest(this, this.connection, postData);
                //响应成功
                if (this.connection != null) {
                    // sendRequest lets 400 through, so it is turned into an exception here. That
                    // sends it down the generic error path with code 1000.
                    if (this.connection.getResponseCode() == 400) {
                        throw new Exception("Httpcode 400 Error!Linking url ");
                    }
                    if (!this.textMode)
                        this.mimeType = this.connection.getHeaderField("mime-type");
                    // Runs only when the listener's kind equals RecordStorage.statusCode. Setting
                    // statusCode to -1 afterwards makes later tasks skip this block while it stays
                    // -1.
                    if (this.notifyEnabled
                            && this.listener.getKind2() == RecordStorage.statusCode) {
                        //获取服务器返回JSESSIONID
                        final String headerField;
                        // Only while debugMode is on. A Set-Cookie value starting with
                        // "JSESSIONID=" is cut at the first ';', for example
                        // "JSESSIONID=ab12;Path=/" becomes "JSESSIONID=ab12", and debugMode turns
                        // off. Any other value longer than 11 characters clears currentUrl.
                        // openConnection sends currentUrl as the Cookie header.
                        if (RecordStorage.debugMode
                                && (headerField = this.connection
                                        .getHeaderField("Set-Cookie")) != null) {
                            RecordStorage.currentUrl = headerField;
                            int index = headerField.length();
                            if (RecordStorage.currentUrl != null
                                    && RecordStorage.currentUrl.length() > 11
                                    && 0 <= RecordStorage.currentUrl
                                            .length() - 11) {
                                if (RecordStorage.currentUrl.substring(0,
                                        11).equals("JSESSIONID=")) {
                                    RecordStorage.debugMode = false;
                                    for (int j = 11; j < RecordStorage.currentUrl
                                            .length(); ++j) {
                                        if (RecordStorage.currentUrl
                                                .charAt(j) == ';') {
                                            index = j;
                                            break;
                                        }
                                    }
                                    RecordStorage.currentUrl = RecordStorage.currentUrl
                                            .substring(0, index);
                                }
                                else {
                                    RecordStorage.currentUrl = null;
                                }
                            }
                        }
                        RecordStorage.statusCode = -1;
                    }
                    // Returns null when the declared length is too large or the body came up
                    // short. errorCode then holds 1001 or 21, but the loop still ends as a
                    // success.
                    this.responseData = this.readResponse(this.connection, this);//读取服务器响应数据
                    this.closeStreams();
                    // In text mode the decoded body is stored in mimeType, and the raw bytes are
                    // dropped. takeMimeType therefore returns the page text.
                    if (this.textMode) {
                        this.mimeType = "";
                        try {
                            this.mimeType = RecordStorage
                                    .fromUtf8Bytes(this.responseData);
                        }
                        catch (UnsupportedEncodingException ex2) {
                            this.errorMessage = String
                                    .valueOf(this.errorMessage)
                                    + "(详细信息:UTF-8编码转换错误.)";
                            this.errorCode = 24;
                            // A decoding failure gets the same single retry as a connection
                            // failure.
                            if (this.retryAllowed) {
                                this.retryAllowed = false;
                                continue;
                            }
                            break;
                        }
                        this.responseData = null;
                    }
                    break;//下载成功后break掉
                }
                else {
                    // A null connection is retried once. The second time it ends with 1000, unless
                    // ticket validation had already set 21.
                    if (!this.retryAllowed) {
                        this.errorMessage = String.valueOf(this.errorMessage)
                                + "(详细信息:连接网页失败.)";
                        if (this.errorCode != 21) {
                            this.errorCode = 1000;
                        }
                        break;
                    }
                    this.retryAllowed = false;
                }
            }
            //没有权限
            catch (SecurityException ex3) {
                this.errorMessage = String.valueOf(this.errorMessage)
                        + "(详细信息:未获得网络连接权限" + ex3.toString() + ".)";
                this.errorCode = 14;
                if (!this.retryAllowed)
                    break;
                this.retryAllowed = false;
                this.closeStreams();
            }
            //出错
            catch (Exception ex4) {
                this.errorMessage = String.valueOf(this.errorMessage)
                        + "(详细信息:下载过程中出错" + ex4.toString() + ".)";
                this.errorCode = 1000;
                if (!this.retryAllowed)
                    break;
                this.retryAllowed = false;
                this.closeStreams();
            }
        }
        // Called on every exit of the loop, so render receives the final errorCode whatever the
        // outcome.
        this.finish();
    }

    /**
     * The task is used only for the ticket login on a needTicket header, so logout passes null
     * here. The returned connection is either the one given, a replacement from a redirect or
     * ticket reconnect, or null.
     */
    protected static HttpConnection sendRequest(final DownloadTask downloadTask,
                                                HttpConnection connection, final byte[] array) throws Exception {
        //有POST数据时写出
        if (array != null) {
            int n = 0;//已写出的位置
            final int length;
            // Bodies over 2048 bytes also get lowercase length headers. Both capitalized headers
            // are always set.
            if ((length = array.length) > 2048) {
                connection.setRequestProperty("content-length", "" + length);
                connection.setRequestProperty("length", "" + length);
            }
            connection.setRequestProperty("Content-Length", "" + length);
            connection.setRequestProperty("Length", "" + length);

            connection.setRequestMethod("POST");
            final OutputStream openOutputStream = connection.openOutputStream();
            try {
            // k is the end offset of the current chunk, l its length and n the bytes written. For
            // a length of 2500 it writes 0–1024 and 1024–2048. Then k becomes 2500 and l is 476;
            // on the next pass l is 0, k equals n, and the loop stops. An empty body writes
            // nothing but is still sent as POST.
            int k = 1024;
            int l = 1024;
            while (true) {
                //最后一块不足1024字节
                if (k >= length) {
                    k = length;
                    l = length - n;
                }
                //全部写完
                if (k == n) {
                    break;
                }
                openOutputStream.write(array, n, l);//写入数据
                n = k;
                k += 1024;
            }
            }
            finally {
                openOutputStream.close();
            }
        }
        // 200 and 206 are checked further, 302 is followed, and 201 and 400 are returned
        // unchanged. Any other code closes the connection and throws.
        final int responseCode = connection.getResponseCode();
        //响应成功
        if (responseCode == 200 || responseCode == 206) {
            //服务器要求票据时先认证，再重新连接
            if (responseCode == 200) {
                // The first connection is closed before login. A null service ticket from
                // validateService ends with null. Otherwise the original URL is reopened with the
                // ticket, and that reply goes through the WML check below.
                if (connection.getHeaderField("needTicket") != null) {
                    connection.close();
                    if (downloadTask.validateService(downloadTask, downloadTask.originalUrl) == null) {
                        return null;
                    }
                    connection = openTicketConnection(
                            downloadTask, downloadTask.originalUrl);
                }
            }
            //返回WAP页面时视为失败
            String lowerCase;
            if ((lowerCase = connection.getHeaderField("Content-Type")) == null) {
                lowerCase = connection.getHeaderField("content-type");
            }
            // A WML page is counted as a failed response. Closing the connection and returning
            // null makes run retry or fail.
            if (lowerCase != null
                    && (lowerCase = lowerCase.toLowerCase()).indexOf("text/vnd.wap.wml") >= 0) {
                if (DownloadTask.wmlRedirectCount < 100) {
                    ++DownloadTask.wmlRedirectCount;
                }
                connection.close();
                connection = null;
            }
        }
        else if (responseCode == 302) {
            String s;
            if ((s = connection.getHeaderField("Location")) == null) {
                s = connection.getHeaderField("location");
            }
            connection.close();
            Thread.sleep(100L);
            if (s == null) {
                throw new Exception("Httpcode " + responseCode
                        + " Error!Get jumpUrl failed.");
            }
            final String normalizeUrl = WinduMIDlet
                    .normalizeUrl(String.valueOf(s)
                            + "&byid=" + RecordStorage.settings[3]);
            final HttpConnection redirected = openConnection(
                    WinduMIDlet.instance.buildSignedUrl(String.valueOf(normalizeUrl)
                            + DownloadTask.queryParams + WinduMIDlet.instance.settings.lastSearch), 1, null);
            try {
                return sendRequest(downloadTask, redirected, null);//重定向到新的url
            }
            catch (Exception ex) {
                try {
                    redirected.close();
                }
                catch (Exception ex2) {}
                throw ex;
            }
        }
        else if (responseCode != 201 && responseCode != 400) {
            connection.close();
            throw new Exception("Httpcode " + responseCode
                    + " Error!Linking url ");
        }
        return connection;//返回连接
    }

    protected static HttpConnection openConnection(String url,
            final int accessMode, final String[] options) throws IOException {
        HttpConnection httpConnection;
        //如果为直接连接网络；https 不经网关代理
        if (WinduMIDlet.instance.settings.showHints || url.startsWith("https://")) {
            httpConnection = (HttpConnection) Connector.open(url, accessMode,
                    true);
        }//通过网关代理访问
        else {
            url = url.substring("http://".length());
            final String host = url.substring(0, url.indexOf(47));
            final String path = url.substring(url.indexOf(47) + 1);
            httpConnection = (HttpConnection) Connector.open("http://"
                    + "10.0.0.172" + ":" + "80" + "/" + path, accessMode, true);
            httpConnection.setRequestProperty("X-Online-Host", host);
            httpConnection.setRequestProperty("Host", host);
        }
        httpConnection.setRequestProperty("Accept", "*/*");
        httpConnection.setRequestProperty("User-Agent",
                "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        if (RecordStorage.currentUrl != null) {
            httpConnection.setRequestProperty("Cookie", RecordStorage.currentUrl);
        }
        // Options are read as name/value pairs, and an odd trailing element is ignored.
        if (options != null) {
            for (int n = 1; n < options.length; n += 2) {
                httpConnection.setRequestProperty(options[n - 1], options[n]);
            }
        }
        return httpConnection;
    }
    //取消下载
    public final boolean cancel() {
        this.finished = false;
        this.retryAllowed = false;
        this.setStatus("");
        this.notifyEnabled = false;
        return true;
    }
    //取出下载的数据并清空
    public final byte[] takeResponseData() {
        final byte[] responseData = this.responseData;
        this.responseData = null;
        this.finished = false;
        return responseData;
    }

    public final String getOriginalUrl() {
        return this.originalUrl;
    }
    //状态显示  显示下载的百分比
    private void setStatus(final String s) {
        if (this.notifyEnabled) {
            if (this.textMode) {
                if (this.type != 19) {
                    this.statusText = s;
                    WinduMIDlet.instance.commandBar.showMessageOfType(s, this.mode);
                }
                WinduMIDlet.instance.extraText = "等待";
            }
            else if (this.type == 13 || this.type == 16) {//这两种信息才显示状态信息
                WinduMIDlet.instance.commandBar.showMessageOfType(s, this.mode);
            }
            else {
                WinduMIDlet.instance.extraText = s;//其他显示loading...
            }
        }
    }

    /**
     * For text requests this returns the decoded body; otherwise it returns the server's mime-type
     * header. It can be taken once.
     */
    public final String takeMimeType() {
        final String mimeType = this.mimeType;
        this.finished = false;
        this.mimeType = null;
        return mimeType;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * postData is cleared on both branches, so running the task again sends a GET.
     */
    private void finish() {
        this.closeStreams();
        if (this.notifyEnabled) {
            this.postData = null;
            this.setStatus("");
            this.listener.render(this, this.errorCode, this.type);
        }
        this.postData = null;
        this.finished = false;
    }

    /**
     * Close errors are ignored, and both fields are nulled so later calls do nothing.
     */
    private void closeStreams() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Exception ex2) {}
        this.connection = null;
        this.inputStream = null;
    }

    /**
     * Returns the cached ticket in auxText when present. Otherwise it POSTs settings[3] as the
     * user and the Credentials result as the password. A 201 JSON reply supplies "tgt", which is
     * cached. A 400 sets error 21. Other codes, and exceptions, give null. If Credentials fails,
     * an empty password is sent.
     */
    private String fetchTicket(final DownloadTask task) {
        if (WinduMIDlet.instance.auxText == null) {
            try {
                final String normalizeUrl = "https://" + "cas.reader.example"
                        + "/" + "v1/tickets?y=b&byid="
                        + RecordStorage.settings[3];
                final HttpConnection openConnection = openConnection(
                        WinduMIDlet.instance.buildSignedUrl(String.valueOf(normalizeUrl)
                                + DownloadTask.queryParams + WinduMIDlet.instance.settings.lastSearch), 3, null);
                String s = "";
                final Credentials credentials = new Credentials(
                        RecordStorage.settings[4]);
                try {
                    credentials.compute();
                    s = credentials.getResult();
                }
                catch (Exception ex) {}
                final String string = "username=" + RecordStorage.urlEncode(RecordStorage.settings[3], "UTF-8") + "&password=" + RecordStorage.urlEncode(s, "UTF-8");
                final HttpConnection httpConnection;
                final int responseCode = (httpConnection = sendRequest(
                        task, openConnection, RecordStorage
                                .toUtf8Bytes(string))).getResponseCode();
                final byte[] readResponse = this.readAndClose(httpConnection, task);
                switch (responseCode) {
                case 201: {
                    try {
                        final String fromUtf8Bytes = RecordStorage.fromUtf8Bytes(readResponse);
                        final JsonParser jsonParser = new JsonParser(fromUtf8Bytes);
                        final JsonObject rootObject = 
                         jsonParser.parse().getConfig();
                        WinduMIDlet.instance.auxText = rootObject
                                .getString("tgt");
                    }
                    catch (Exception ex2) {}
                    return WinduMIDlet.instance.auxText;
                }
                case 400: {
                    task.errorCode = 21;
                    break;
                }
                }
                return null;
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
                return null;
            }
        }
        return WinduMIDlet.instance.auxText;
    }

    /**
     * Exchanges the login ticket for a service ticket for URL s. A 200 body is stored in spareText
     * and returned. Any other code, or a missing login ticket, sets error 21 and disables retry.
     * Exceptions give null with no error code set.
     */
    private String validateService(final DownloadTask task, final String s) {
        final String fetchTicket = this.fetchTicket(task);
        String pendingTitle = null;
        try {
            if (fetchTicket != null) {
                final String normalizeUrl = "https://" + "cas.reader.example"
                        + "/" + "v1/tickets/" + fetchTicket + "?y=b"
                        + "&byid=" + RecordStorage.settings[3];
                final HttpConnection httpConnection;
                final int responseCode = (httpConnection = sendRequest(task,
                        openConnection(
                                WinduMIDlet.instance.buildSignedUrl(String.valueOf(normalizeUrl)
                                        + DownloadTask.queryParams + WinduMIDlet.instance.settings.lastSearch), 3, null),
                        RecordStorage.toUtf8Bytes("service="
                                + RecordStorage.urlEncode(s, "UTF-8")))).getResponseCode();
                final byte[] readResponse = this.readAndClose(httpConnection, task);
                switch (responseCode) {
                case 200: {
                    try {
                        WinduMIDlet.instance.spareText = RecordStorage.fromUtf8Bytes(readResponse);
                    }
                    catch (Exception ex) {}
                    pendingTitle = WinduMIDlet.instance.spareText;
                    break;
                }
                default: {
                    task.errorCode = 21;
                    task.retryAllowed = false;
                    break;
                }
                }
            }
            else {
                task.errorCode = 21;
                task.retryAllowed = false;
            }
        }
        catch (Exception ex2) {}
        return pendingTitle;
    }

    /**
     * Adds the service ticket from spareText to the original URL and resends the task's POST body.
     * Exceptions are only printed.
     */
    private static HttpConnection openTicketConnection(
            final DownloadTask task, final String s) {
        HttpConnection sendRequest = null;
        try {
            final String addTicket = WinduMIDlet.addTicket(s, WinduMIDlet.instance.spareText);
            final String string = addTicket + "&byid=" + RecordStorage.settings[3];
            sendRequest = openConnection(
                    WinduMIDlet.instance.buildSignedUrl(String.valueOf(string)
                            + DownloadTask.queryParams + WinduMIDlet.instance.settings.lastSearch), 3, null);
            sendRequest = sendRequest(task, sendRequest, task.postData);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return sendRequest;
    }

    /**
     * Does nothing when no login ticket is cached. It sends a GET for the cached ticket and clears
     * it only on a 200 reply. Failures are ignored and keep the ticket.
     */
    public static void logout(final DownloadTask task) {
        if (WinduMIDlet.instance.auxText == null) {
            return;
        }
        final String pendingUrl = WinduMIDlet.instance.auxText;
        try {
            if (pendingUrl != null) {
                final String normalizeUrl = "https://" + "cas.reader.example"
                        + "/" + "v1/tickets/" + pendingUrl + "?y=b"
                        + "&byid=" + RecordStorage.settings[3];
                final HttpConnection openConnection = sendRequest(null,
                        openConnection(
                                WinduMIDlet.instance.buildSignedUrl(String.valueOf(normalizeUrl)
                                        + DownloadTask.queryParams + WinduMIDlet.instance.settings.lastSearch), 1, null),
                        null);
                final int responseCode = openConnection.getResponseCode();
                openConnection.close();
                switch (responseCode) {
                case 200: {
                    WinduMIDlet.instance.auxText = null;
                    break;
                }
                }
            }
        }
        catch (Exception ex) {}
    }

    /** Reads a ticket request's answer, then closes its stream and connection, also when reading throws. */
    private byte[] readAndClose(final HttpConnection httpConnection,
            final DownloadTask task) throws IOException {
        try {
            return this.readResponse(httpConnection, task);
        }
        finally {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            httpConnection.close();
        }
    }

    /**
     * The body length is the larger of the Content-Length and Length headers. When both are
     * missing, the lowercase names are tried. A length of 262144 or more is refused with error
     * 1001 before the body is opened.
     */
    private byte[] readResponse(final HttpConnection httpConnection,
            final DownloadTask task) throws IOException {
        int n = 0;
        int n3 = 0;
        final int headerFieldInt = httpConnection.getHeaderFieldInt("Length",
                -1);
        if ((n = httpConnection.getHeaderFieldInt("Content-Length", -1)) < headerFieldInt) {
            n = headerFieldInt;
        }
        if (n < 0) {
            final int headerFieldInt2 = httpConnection.getHeaderFieldInt(
                    "length", -1);
            if ((n = httpConnection.getHeaderFieldInt("content-length", -1)) < headerFieldInt2) {
                n = headerFieldInt2;
            }
        }
        if (n >= 262144) {
            task.errorMessage = String.valueOf(task.errorMessage)
                    + "(详细信息:数据头长度超出规定,length:" + n + ".)";
            task.errorCode = 1001;
            return null;
        }
        task.setStatus("下载");
        this.inputStream = httpConnection.openInputStream();
        byte[] array;
        int read;
        // With a known length, the exact buffer is filled and progress is shown. For example,
        // after 1000 of 2000 bytes the status reads "下载50%". A read error or an early end leaves
        // n3 below n, so the result is null with error 21.
        if (n > 0) {
            array = new byte[n];
            read = (n3 = 0);
            try {
                while (n3 < n
                        && (read = this.inputStream.read(array, n3, n - n3)) != -1) {
                    n3 += read;
                    task.progressPercent = n3 * 100 / n;
                    task.setStatus("下载" + task.progressPercent + "%");
                }
            }
            catch (Exception ex) {
                task.errorMessage = String.valueOf(task.errorMessage)
                        + "(详细信息:接受服务器数据失败" + ex.toString() + "错误.)";
                task.errorCode = 21;
                read = (n3 = 0);
            }
            if (n3 != n) {
                if (task.errorCode != 21) {
                    task.errorMessage = String.valueOf(task.errorMessage)
                            + "(详细信息:实际接收到数据长度和获取的长度不一致" + n3 + "/" + n + ".)";
                }
                task.errorCode = 21;
                array = null;
                if (this.retryAllowed) {
                    this.retryAllowed = false;
                    this.closeStreams();
                }
            }
        }
        else {
            // With no usable length, including a declared 0, the buffer grows by 1024 bytes as
            // needed and progress stays 0%. A read error resets n3, so an empty array is returned
            // with error 21.
            final byte[] array2 = new byte[1024];
            byte[] array3 = new byte[1024];
            n3 = 0;
            task.setStatus("下载");
            try {
                while ((read = this.inputStream.read(array2, 0, 1024)) != -1) {
                    if (n3 + read > array3.length) {
                        final byte[] array4 = new byte[array3.length + 1024];
                        System.arraycopy(array3, 0, array4, 0, n3);
                        array3 = null;
                        array3 = array4;
                    }
                    System.arraycopy(array2, 0, array3, n3, read);
                    n3 += read;
                    task.progressPercent = 0;
                    task.setStatus("下载" + task.progressPercent + "%");
                }
            }
            catch (Exception ex2) {
                task.errorMessage = String.valueOf(task.errorMessage)
                        + "(s详细信息:接受服务器数据失败" + ex2.toString() + "错误.)";
                task.errorCode = 21;
                read = (n3 = 0);
            }
            this.inputStream.close();
            array = new byte[n3];
            System.arraycopy(array3, 0, array, 0, n3);
        }
        return array;
    }
}
