/*
 * Handles the answer to a version-check request: it takes the finished task off TaskQueue, starts
 * the next one, and on success parses a JSON body and opens a MessageDialog on the host canvas.
 * lastCheckDay and intervalDays hold day counts.
 */
package unnamed;

public final class UpdateChecker implements ItemInfo {

    public int intervalDays = 10;
    public long lastCheckDay;
    private SceneCanvas host;

    public UpdateChecker(SceneCanvas host) {
        this.host = host;
        // Whole days since the epoch, as 86400000 ms is one day.
        this.lastCheckDay = System.currentTimeMillis() / 86400000L;
    }

    public final void render(DownloadTask task, int status, int progress) {
        // The answered request leaves the queue, so the next one can start.
        TaskQueue.remove(task);
        TaskQueue.startNext();
        // Only status 0 is parsed; any other status ends here once the queue has moved on.
        if (status == 0) {
            JsonParser parser = new JsonParser(task.takeMimeType());
            try {
                JsonObject response = parser.parse().getConfig();
                // A missing key or non-numeric flag throws into the empty catch, so no dialog
                // appears.
                int flag = Integer.parseInt(response.getString("if"));
                String version = response.getString("pubid");
                String notes = response.getString("ntoe");
                String updateUrl = response.getString("updateurl");
                // Flag 0 shows a message with one return button; flag 1 shows the version and
                // notes with an upgrade button whose command string carries the update URL; other
                // flags show nothing.
                if (flag == 0) {
                    (new MessageDialog(this.host, null, "/bypic/prompt.png", "您当前已是最新版本，无需升级",
                        new String[][]{{"返回", "BNCL"}}, false)).dismiss();
                    return;
                }

                if (flag == 1) {
                    (new MessageDialog(this.host, null, "/bypic/prompt.png",
                        new StringBuffer().append("当前最新版本:").append(version).append("\n主要修改功能:").append(notes).toString(),
                        new String[][]{{"升级", new StringBuffer().append("BNOKOWUP").append(updateUrl).toString()}, {"取消", "BNCL"}}, false)).dismiss();
                }
            } catch (Exception exception) {
            }
        }
    }

    public final String[] getOptions2() {
        return null;
    }

    public final byte getKind2() {
        return 0;
    }

    public final String getTitle2() {
        return "";
    }

}
