/*
 * Lets the user pick one of 200 icons, named "icon0" to "icon199", from a table laid out to fit
 * the screen width. onCreate measures icon0 to size the cells, then fills table rows of n icons
 * each. getIconView builds each cell with the icon index as its view id. Tapping a cell returns
 * that index as the string extra "LabelResult" with RESULT_OK and closes the screen.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class IconMatrixActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DataController.getInstance()==null) {
			finish(); return;
		}

		setContentView(R.layout.icons);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;

		TableLayout matrix = findViewById(R.id.matrix);
		ImageView v = new ImageView(this);
		v.setImageResource(getResId("icon0"));
		// Example: an intrinsic width of 96 px gives a delta of 24, so each cell is 120 px square;
		// a 1080 px screen then fits n = 9 cells per row.
		int dim = v.getDrawable().getIntrinsicWidth();
		int delta = dim/4;
		// If the screen is narrower than one cell, n is 0; j never equals 0 after j++, so every
		// icon ends up in a single row added at the last index.
		int n = screenWidth/(dim+delta);
		TableRow tableRow = new TableRow(this);
		for (int i=0, j=0; i<200;i++) {
			if (j==0) {
				tableRow = new TableRow(this);
			}
			View child = getIconView(i, delta);
			tableRow.addView(child,(new TableRow.LayoutParams(dim + delta, dim + delta)));
			j++;
			// A row is flushed when it is full or at the last icon; with n = 9 that makes 22 full
			// rows and a last row of 2 icons.
			if (j==n || i==200-1) {
				matrix.addView(tableRow,new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				matrix.postInvalidate();
				matrix.forceLayout();
				j = 0;
			}
		}

	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() ==  android.R.id.home) {
			finish();
		}
		return true;
	}




	protected ImageView getIconView(int i, int padding) {
		ImageView b = new ImageView(this);
		b.setImageResource(getResId("icon"+i));
		b.setPadding(padding,10,padding,10);
		// The view id is the icon index, so onClick can read it back without any other lookup.
		b.setId(i);
		b.setScaleType(ImageView.ScaleType.FIT_CENTER);
		b.setBackgroundResource(R.drawable.selector2);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("LabelResult", ""+v.getId());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		return b;
	}
}
