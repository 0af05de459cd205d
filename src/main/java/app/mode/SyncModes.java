package app.mode;

public interface SyncModes {

	/**
	 * Defines different modes that Syncrify might run in.
	 *
	 */
	public static enum SyncMode {
		/**
		 * The ordinals follow the declaration order, so reordering these values changes them.
		 */
		unknown, regular, dynamic
	}
}
