/*
 * Runs a loop on its own thread that, while running is true, calls timeoutTarget.onTimeout() on
 * every pass once more than timeoutSeconds whole seconds have passed since startTime.
 */
package unnamed;

public class IdleTimer implements Runnable {
    public Thread  thread;
    public boolean running       = false;
    public long    startTime     = 0;
    public long    timeoutSeconds = 0;
    public IdleTimer timeoutTarget;
    private long now = 0;
   
    public IdleTimer() {
        thread = new Thread(this);
    }
   
    public void onTimeout() { };
   
    public void run() {
        while (running) {
            now = System.currentTimeMillis();
            // Division truncates: with timeoutSeconds 5, 5999 ms elapsed gives 5 and does not
            // fire, while 6000 ms gives 6 and does.
            if (((now - startTime) / 1000) > timeoutSeconds) {
                timeoutTarget.onTimeout();
            }
        }
    }
}
