package unnamed;

public final class ScriptBuffer {
    public int[][] cells = null;
    public Object[] values = null;
    public String[] labels = null;
    public Object[] extras = null;
    public int count = 0;
    public int mode = 0;
    public String separator = " ";

    public String title = null;

    // A page snapshot kept by BrowserPage and HistoryList: address, page data, focused row, scroll.
    public String url = null;
    public String content = null;
    public int focusIndex = -1;
    public int scrollY = 0;
}
