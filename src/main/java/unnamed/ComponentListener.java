/*
 * Receives a widget's action; CaptchaCanvas handles its OK and Cancel buttons here.
 */
package unnamed;

public interface ComponentListener {
    public void onComponentAction(Widget component);
}
