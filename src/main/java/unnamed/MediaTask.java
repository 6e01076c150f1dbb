/*
 * Runs a timed download task kept in the single slot WinduMIDlet.instance.bookReader, which
 * schedule stops, keeps or creates. load hands a PageLoader to TaskQueue with this task as
 * listener. onLoaded cancels that loader so the queue moves on, then feeds text, audio or an image
 * into a PostEntry according to the task type.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class MediaTask
  implements Listener
{
  PostEntry item;
  boolean active = false;
  int type;
  int duration;
  int remaining;
  String sourceUrl;
  private PageLoader loader;

  public MediaTask(int kind, int timeoutMs, String resourceUrl)
{
  this.type = kind;
  this.duration = timeoutMs;
  this.remaining = this.duration;
  this.sourceUrl = resourceUrl;
  // active and the shared UpdateThread are set up only for a positive duration with a non-empty
  // URL.
  if ((this.duration > 0) && (this.sourceUrl.length() > 0)) {
    if (WinduMIDlet.instance.taskQueue == null)
      WinduMIDlet.instance.taskQueue = new UpdateThread();
    UpdateThread t = WinduMIDlet.instance.taskQueue;
    t.start2();
    this.active = true;
  }
}

  // header: one hex digit action, one hex digit type, six hex digits of seconds
  public static void schedule(String header, String url)
{
  if (header == null) {
    return;
  }

  // For the header "21000005", t = 2, s = 1 and j = 0x000005 * 1000 = 5000. If parsing stops part
  // way, the fields already parsed keep their values and the rest stay 0.
  int t = 0; int s = 0; int j = 0; String u = "";
  try
  {
    t = Integer.parseInt(header.substring(0, 1), 16);
    s = Integer.parseInt(header.substring(1, 2), 16);
    j = Integer.parseInt(header.substring(2, 8), 16) * 1000;
    u = url;
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
  // Action 0 does nothing and action 3 only stops. Action 2 always replaces the task, and action 1
  // replaces only an inactive one. Any other action goes straight to the duration check.
  if (t == 0)
    return;
  if (t == 3) {
    if (WinduMIDlet.instance.bookReader != null){
      WinduMIDlet.instance.bookReader.stop();
    }
    return;
  }
  if (t == 2) {
    if (WinduMIDlet.instance.bookReader != null) {
      WinduMIDlet.instance.bookReader.stop();
    }
  }
  else if (t == 1) {
    if ((WinduMIDlet.instance.bookReader != null) && (WinduMIDlet.instance.bookReader.active)) {
      return;
    }
    if (WinduMIDlet.instance.bookReader != null) {
      WinduMIDlet.instance.bookReader.stop();
    }

  }

  if (j == 0) {
    if (WinduMIDlet.instance.bookReader != null) {
      WinduMIDlet.instance.bookReader.stop();
    }
    return;
  }

  // stop() clears bookReader, so after the stops above this line creates the replacement.
  if (WinduMIDlet.instance.bookReader == null)
    WinduMIDlet.instance.bookReader = new MediaTask(s, j, u);
}

  public final void onLoaded(PageLoader apageloader, int errorCode, int taskType){

    // The mime type is taken before cancelLoader drops the loader. For encrypted loads it holds
    // the decoded response body.
    String mimeType = apageloader.takeMimeType();
    cancelLoader();
    switch (taskType) {
    case 8:
      if ((errorCode == 0) && (mimeType.indexOf("\tW") >= 0)) {
        this.item = new PostEntry(this);
        if (this.item.parse(mimeType.substring(mimeType.indexOf("\tW") + 2))) {
          if (this.item.loadMedia())
            this.item = null;
        }
        else
          this.item = null;
      }
      break;
    case 1:
      // A failed download, or bytes that cannot become a player, leave audioUrl empty. loadMedia
      // then runs again, and a true result releases the item.
      if(errorCode != 0)
    	  item.audioUrl = "";
      else
      {
    	  byte[] data = apageloader.takeData();
    	  if (data != null && data.length > 0)
    	  {
              try
              {
            	  ByteArrayInputStream stream = new ByteArrayInputStream(data);
            	  item.audioPlayer = Manager.createPlayer(stream, item.audioType);
              }
              catch (Exception e) { }
    	  }
    	  if (item.audioPlayer == null)
            item.audioUrl = "";
      }
      if (item.loadMedia()){
    	  item = null;
      }

      break;
    case 2:
      if(errorCode != 0)
    	  item.imageUrl = "";
      else
      {
    	  byte[] data = apageloader.takeData();
    	  if (data != null && data.length > 0)
    	  {
              try
              {
            	  item.image = new AnimatedImage(data, item.imageKey);
                  if (item.image.isEmpty())
                    item.image = null;
              }
              catch (Exception e) { }
    	  }
    	  if (item.image == null)
            item.imageUrl = "";
      }
      if (item.loadMedia())
    	  item = null;
      break;
    }
  }

  /**
   * Always returns true. Every encrypted URL except the login servlet gets NetUtil.params[3]
   * appended as byid.
   */
  public final boolean load(String url, int taskType, boolean encrypted)
{
  cancelLoader();
  if ((encrypted) && (!url.startsWith("http://wap.bookhost.example/rssServlet?cmd=login"))) {
    url = url + "&byid=" + NetUtil.params[3];
  }
  this.loader = new PageLoader(url, this, taskType, encrypted);
  TaskQueue.enqueue(this.loader);
  TaskQueue.startNext();
  return true;
}

  /**
   * Cancelling turns off the loader's notifications, so its finish never calls onLoaded. The next
   * queued loader is then started.
   */
  private void cancelLoader() {
  if (this.loader != null) {
    TaskQueue.cancel(this.loader);
    this.loader.cancel();
    this.loader = null;
    TaskQueue.startNext();
  }
}

  public final void stop() {
  this.active = false;
  cancelLoader();
  WinduMIDlet.instance.bookReader = null;
}

  public final String[] getHeaders()
{
  return null;
}

  public final byte getKind()
{
  return -1;
}

  /**
   * An empty prefix gives PageLoader no POST body, so these loaders use GET.
   */
  public final String getPrefix()
{
  return "";
}
}
