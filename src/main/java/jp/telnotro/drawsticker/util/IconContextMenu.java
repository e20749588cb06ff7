/*
 * Builds an AlertDialog whose rows are made from the added items, each drawn as one TextView with
 * its icon on the left. A tap or a cancel removes the dialog from the activity's managed set. The
 * adapter and the click handler read the item list and the listener when rows are shown or tapped,
 * not when the dialog is built.
 */
package jp.telnotro.drawsticker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog that lists items, each with its icon and title. Choosing one tells the listener that
 * item's action tag. The dialog is shown through Activity.showDialog with the id given here, and
 * removed again once it closes, so the next showDialog builds it from the new items.
 */
public class IconContextMenu implements DialogInterface.OnCancelListener {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	/**
	 * Icon edge in density-independent pixels; at xhdpi, with density 2, this becomes an 80 px
	 * square.
	 */
	private static final int ICON_SIZE_DP = 40;

	private final Activity parentActivity;
	private final int dialogId;
	/**
	 * A row's position in the dialog equals its index here, because items are only ever appended.
	 */
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private IconContextMenuOnClickListener clickHandler;

	private static class MenuItem {
		final String title;
		final Drawable icon;
		final int actionTag;

		MenuItem(String title, Drawable icon, int actionTag) {
			this.title = title;
			this.icon = icon;
			this.actionTag = actionTag;
		}
	}

	public IconContextMenu(Activity parent, int id) {
		parentActivity = parent;
		dialogId = id;
	}

	public void addItem(Resources res, String title, Drawable icon, int actionTag) {
		if (icon != null) {
			// Bounds must be set here because setCompoundDrawables draws with the drawable's own
			// bounds. The cast truncates, so density 1.5 gives 60 px.
			int size = (int) (ICON_SIZE_DP * res.getDisplayMetrics().density);
			icon.setBounds(0, 0, size, size);
		}
		items.add(new MenuItem(title, icon, actionTag));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The action tag doubles as the row id, so two items with the same tag also share
				// an id.
				return items.get(position).actionTag;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MenuItem item = items.get(position);
				// A recycled row is reused only when it is a TextView. Every property is then set
				// again below, so nothing from the previous row stays.
				TextView textView = convertView instanceof TextView
						? (TextView) convertView : new TextView(parentActivity);
				int padding = (int) (12 * parentActivity.getResources().getDisplayMetrics().density);
				textView.setPadding(padding, padding, padding, padding);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setCompoundDrawablePadding(padding);
				textView.setTextSize(18);
				textView.setText(item.title);
				textView.setCompoundDrawables(item.icon, null, null, null);
				return textView;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is removed before the callback runs, so a handler that shows the menu
				// again gets a new dialog rather than this closing one.
				parentActivity.removeDialog(dialogId);
				if (clickHandler != null) {
					// which is the tapped row's position, which maps straight back to the item's
					// index in the list.
					clickHandler.onClick(items.get(which).actionTag);
				}
			}
		});
		builder.setOnCancelListener(this);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		parentActivity.removeDialog(dialogId);
	}
}
