package no.prisarix.tasklist;

/**
 * Reports a changed value together with the index it belongs to.
 */
public interface IntPairCallback {
	void onValueChanged(int index, int value);
}
