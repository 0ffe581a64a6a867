package no.prisarix.tasklist;

/**
 * Reports a move from one position to another.
 */
public interface IntPairCallback {
	void onValueChanged(int from, int to);
}
