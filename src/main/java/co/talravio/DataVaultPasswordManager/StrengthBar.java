/*
 * A ProgressBar that rates a password and draws a label centered over itself.
 * changeStatusBarStatus sets the fill from the length and character classes and picks the label.
 * onDraw paints that label with textPaint, whose font setTypeface lets callers match an input
 * field.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class StrengthBar extends ProgressBar {

	private Paint textPaint = new Paint();
	/**
	 * Field initializers run after the ProgressBar constructor, so getResources() is already
	 * available; this label shows until the first rating.
	 */
	private String text = getResources().getString(R.string.password_strength);

	public StrengthBar(Context context) {
		super(context);
		
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.WHITE);
	}

	public StrengthBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.WHITE);
	}

	public StrengthBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTypeface(Typeface.DEFAULT);	
		textPaint.setColor(Color.WHITE);
	}
		
	public void setTypeface(Typeface typeFace,float size){
		textPaint.setTextSize(size);
		textPaint.setTypeface(typeFace);
	    drawableStateChanged();
	}

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
		// Centers the text bounds on the view. For a 200x40 bar with bounds centered at (50, -6),
		// the text is drawn at (50, 26).
		int x = getWidth() / 2 - rect.centerX();
		int y = getHeight() / 2 - rect.centerY();
		canvas.drawText(text, x, y, textPaint);
	}

	/**
	 * Synchronized like onDraw, so the label is not swapped while it is being drawn.
	 */
	synchronized public void setText(String text) {
		this.text = text;
		drawableStateChanged();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		drawableStateChanged();
	}
	
	/**
	 * Fill is length*100/16, so 8 characters give 50 and 13 give 81, and values above the bar's
	 * maximum are clamped by ProgressBar. Strong needs more than 12 characters with upper case,
	 * lower case, a digit and punctuation; good needs more than 7 with upper case, lower case and
	 * a digit. Good and strong fill the secondary layer and zero the primary, while weak does the
	 * opposite, so the drawable shows them differently.
	 */
	void changeStatusBarStatus(String pwdString) {
		int pwdLen = pwdString.length();
		boolean hasUpperCase = Utils.hasUpperCase(pwdString);
		boolean hasLowerCase = Utils.hasLowerCase(pwdString);
		boolean hasDigit = Utils.hasDigit(pwdString);
		boolean hasPunct = Utils.hasPunctuation(pwdString);

		if (pwdLen > 12 && hasUpperCase && hasLowerCase && hasDigit && hasPunct) {
			setSecondaryProgress(pwdLen*100/16);
			setProgress(0);
			setText(getResources().getString(R.string.strong_strength));
		} else if (pwdLen > 7 && hasUpperCase && hasLowerCase && hasDigit) {
			setSecondaryProgress(pwdLen*100/16);
			setProgress(0);
			setText(getResources().getString(R.string.good_strength));
		} else {
			setSecondaryProgress(0);
			setProgress(pwdLen*100/16);
			setText(getResources().getString(R.string.weak_strength));
		}
	}

}
