/*
 * Lifecycle states an activity reports, from construction through destruction.
 */
package pepper.android.app;

public enum ActivityState {
	INITIALIZER, CONSTRUCTED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
}
