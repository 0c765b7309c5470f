package co.talravio.DataVaultPasswordManager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup under its anchor view that lists each action item's icon and title. A tap runs the
 * item's listener; the listener closes the popup with dismiss().
 */
public class QuickAction {
	private View _anchor;
	private PopupWindow _window;
	private ArrayList <ActionItem> _items = new ArrayList <ActionItem>();

	public QuickAction(View anchor) {
		_anchor = anchor;
		_window = new PopupWindow(anchor.getContext());
	}

	public void addActionItem(ActionItem item) {
		_items.add(item);
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(_anchor.getContext());
		View root = inflater.inflate(R.layout.popup, null);
		LinearLayout tracks = root.findViewById(R.id.tracks);

		for(int i = 0; i < _items.size(); i++) {
			ActionItem item = _items.get(i);
			View view = inflater.inflate(R.layout.action_item, tracks, false);
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
			view.setOnClickListener(item.getListener());
			tracks.addView(view);
		}

		_window.setContentView(root);
		_window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		_window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		_window.setFocusable(true);
		_window.showAsDropDown(_anchor);
	}

	public void dismiss() {
		_window.dismiss();
	}
}
