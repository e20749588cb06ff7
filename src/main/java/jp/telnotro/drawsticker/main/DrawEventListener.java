package jp.telnotro.drawsticker.main;

import java.util.EventListener;

/**
 * Listener told when the undo count changes, and by which action.
 */
public interface DrawEventListener extends EventListener{

	/**
	 * Receives the new undo count and the action that changed it: draw 0, undo 1 or redo 2.
	 */
	void onChangeCount(int undo_count, int action);
}
