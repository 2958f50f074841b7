/*
 * Callback that receives the locator of a sound when it ends.
 */
package unnamed;

public interface SoundListener {
    void onEnd(String locator);
}
