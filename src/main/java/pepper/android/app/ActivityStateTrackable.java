/*
 * Lets callers ask an activity for its current lifecycle state.
 */
package pepper.android.app;

public interface ActivityStateTrackable {
	ActivityState getState();
}
