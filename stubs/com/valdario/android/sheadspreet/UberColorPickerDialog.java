// Stand-in for the outside colour-picker dialog, which no registry serves: red, green and blue
// sliders over a swatch of the colour, and OK hands the colour to the listener.
package com.valdario.android.sheadspreet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class UberColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final SeekBar[] mChannels = new SeekBar[3];
	private final TextView mSwatch;

	public UberColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor, boolean showTitle) {
		super(context);
		if (showTitle)
			setTitle("Pick a Color");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSwatch = new TextView(context);
		mSwatch.setText("Color");
		mSwatch.setPadding(20, 20, 20, 20);
		layout.addView(mSwatch);
		final int[] channels = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		for (int i = 0; i < 3; i++) {
			mChannels[i] = new SeekBar(context);
			mChannels[i].setMax(255);
			mChannels[i].setProgress(channels[i]);
			mChannels[i].setOnSeekBarChangeListener(this);
			layout.addView(mChannels[i]);
		}
		Button ok = new Button(context);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(getColor());
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
		onProgressChanged(null, 0, false);
	}

	public int getColor() {
		return Color.rgb(mChannels[0].getProgress(), mChannels[1].getProgress(), mChannels[2].getProgress());
	}

	public static boolean isGray(int color) {
		return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int color = getColor();
		mSwatch.setBackgroundColor(color);
		mSwatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 382 ? Color.BLACK : Color.WHITE);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
