/** The steering request GameScreen fills from touch and keys; GameLevel.applyInput reads it. */
public final class SwipeInput {
	/** 1 when a gesture was written; GameScreen clears it after applying. */
	public int pending;
	/** 8 up, 2 down, 1 left, 4 right, 127 idle. */
	public int gesture;
}
