package jp.telnotro.drawsticker.main;

import java.util.EventListener;

/**
 * Listener told when the undo and trash counts change.
 */
public interface DrawEventListener extends EventListener{

	/**
	 * Receives the new undo count and trash count.
	 */
	void onChangeCount(int undo_count, int trash_count);
}
