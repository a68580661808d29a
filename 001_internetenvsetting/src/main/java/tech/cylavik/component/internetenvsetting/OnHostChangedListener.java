/*
 * Receives the chosen environment and its URL after a save.
 */
package tech.cylavik.component.internetenvsetting;

public interface OnHostChangedListener {
    void onHostChanged(HostChangedManager.Environment env, String host);
}
