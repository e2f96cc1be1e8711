/*
 * LocationSaver calls this on its activity, if the activity implements it, when no camera app is
 * found.
 */
package sdk.location;

/** Told when a LocationSaver could not take its photo. */
public interface ErrorListener {
    void onFailure(String error);
}
