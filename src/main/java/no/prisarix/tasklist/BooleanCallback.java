/*
 * Callback that reports a change to an on or off state.
 */
package no.prisarix.tasklist;

public interface BooleanCallback {
	void onStateChanged(boolean on);
}
