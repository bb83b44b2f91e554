/*
 * Builds a colour chooser in code, all in one vertical layout: a swatch on top, three seek bars
 * for red, green and blue below it, then an OK button. Each move of a bar repaints the swatch from
 * all three bars. Only OK passes the colour to the listener and closes the dialog.
 */
package com.elvato.diysoundboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog with a red, a green and a blue bar and a swatch of the colour they make. OK hands the
 * colour to the listener.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * The bars are in red, green, blue order, and getColor reads them by these indices.
	 */
	private final SeekBar[] mBars = new SeekBar[3];
	private final View mSwatch;

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		setTitle(R.string.color_picker);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		mSwatch = new View(context);
		layout.addView(mSwatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60));

		int[] start = { Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor) };
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				mSwatch.setBackgroundColor(getColor());
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			// Progress is set before the listener is attached, so the swatch update never runs
			// while the later bars are still null.
			mBars[i].setProgress(start[i]);
			mBars[i].setOnSeekBarChangeListener(update);
			layout.addView(mBars[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		mSwatch.setBackgroundColor(getColor());

		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(getColor());
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	private int getColor() {
		// Color.rgb always makes the colour opaque, so any alpha in the initial colour is lost;
		// bars at 255, 0, 0 give 0xFFFF0000.
		return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
	}
}
