package co.talravio.DataVaultPasswordManager;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One entry of a QuickAction popup: a title, an icon and the listener a tap runs.
 */
public class ActionItem {
	private String _title;
	private Drawable _icon;
	private OnClickListener _listener;

	public void setTitle(String title) {
		_title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void setIcon(Drawable icon) {
		_icon = icon;
	}

	public Drawable getIcon() {
		return _icon;
	}

	public void setOnClickListener(OnClickListener listener) {
		_listener = listener;
	}

	public OnClickListener getListener() {
		return _listener;
	}
}
