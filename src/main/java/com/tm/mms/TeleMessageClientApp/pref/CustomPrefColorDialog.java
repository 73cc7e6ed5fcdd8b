/*
 * Lets the user pick a color with red, green and blue seek bars, showing each channel's value and
 * a live swatch, then saves the result as a hex string preference. The constructor reads the
 * stored string once. showCustomColorDialod must run before anything else, because it inflates the
 * layout and fills the bar and view fields that the callbacks and update helpers read. Every bar
 * change goes through onProgressChanged, which rewrites that bar's label and recolors the preview,
 * and only the OK button writes the preference.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * A dialog that lets the user choose a custom color for the Flash LED.
 * 
 */
public class CustomPrefColorDialog implements SeekBar.OnSeekBarChangeListener {

	private Context _context;
	private TextView redTV, greenTV, blueTV;
	private ImageView previewIV;

	private int _customColorKey; // which pref are we dealing with
	/**
	 * Stored color string, read once in the constructor and parsed each time the dialog opens.
	 */
	private String _color_custom;

	private SeekBar _redSeekBar, _greenSeekBar, _blueSeekBar;

	public CustomPrefColorDialog(Context context, int colorCustomKey) {
		super();
		_context = context;
		_customColorKey = colorCustomKey;
		_color_custom = PrefManager.getStringPref(context, _customColorKey,
				context.getString(R.string.pref_flashled_color_default));
	}

	public void showCustomColorDialod() {
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts from the default color, so a stored string that Color.parseColor rejects, such as
		// an unknown color name, falls back to the default instead of failing.
		int color = Color.parseColor(_context
				.getString(R.string.pref_flashled_color_default));
		if (_color_custom != null) {
			try {
				color = Color.parseColor(_color_custom);
			} catch (IllegalArgumentException e) {
			}
		}
		// Splits the color into its 0 to 255 channels, so #102030 gives red 16, green 32 and blue
		// 48.
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		View v = inflater.inflate(R.layout.colordialog, null);
		_redSeekBar = (SeekBar) v.findViewById(R.id.RedSeekBar);
		_greenSeekBar = (SeekBar) v.findViewById(R.id.GreenSeekBar);
		_blueSeekBar = (SeekBar) v.findViewById(R.id.BlueSeekBar);
		redTV = (TextView) v.findViewById(R.id.RedTextView);
		greenTV = (TextView) v.findViewById(R.id.GreenTextView);
		blueTV = (TextView) v.findViewById(R.id.BlueTextView);
		previewIV = (ImageView) v.findViewById(R.id.PreviewImageView);
		_redSeekBar.setProgress(red);
		_greenSeekBar.setProgress(green);
		_blueSeekBar.setProgress(blue);

		// Listeners are attached after the initial setProgress calls, so those calls fire no
		// callbacks; that is why the labels and preview are filled explicitly just below.
		_redSeekBar.setOnSeekBarChangeListener(this);
		_greenSeekBar.setOnSeekBarChangeListener(this);
		_blueSeekBar.setOnSeekBarChangeListener(this);
		updateSeekBarTextView(_redSeekBar);
		updateSeekBarTextView(_greenSeekBar);
		updateSeekBarTextView(_blueSeekBar);
		updateColorImageView();

		new AlertDialog.Builder(_context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.pref_color_title).setView(v)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// save the chosen color
						int red = _redSeekBar.getProgress();
						int green = _greenSeekBar.getProgress();
						int blue = _blueSeekBar.getProgress();
						// Color.rgb sets full alpha, so red 16, green 32 and blue 48 is saved as
						// "#ff102030", an #AARRGGBB string that parseColor reads back.
						int color = Color.rgb(red, green, blue);

						PrefManager.setStringPref(_context, _customColorKey, "#"
								+ Integer.toHexString(color));
						CommonUtils.makeToast(_context, null,
								R.string.pref_color_custom_set);
					}
				}).show();
	}

	private void updateSeekBarTextView(SeekBar seekbar) {
		updateSeekBarTextView(seekbar, seekbar.getProgress());
	}

	/**
	 * Picks the label by comparing the bar with the three bar fields; a bar that matches none
	 * leaves every label unchanged.
	 */
	private void updateSeekBarTextView(SeekBar seekbar, int progress) {
		if (seekbar.equals(_redSeekBar)) {
			redTV.setText(_context
					.getString(R.string.pref_flashled_color_custom_dialog_red)
					+ " " + progress);
		} else if (seekbar.equals(_greenSeekBar)) {
			greenTV.setText(_context
					.getString(R.string.pref_flashled_color_custom_dialog_green)
					+ " " + progress);
		} else if (seekbar.equals(_blueSeekBar)) {
			blueTV.setText(_context
					.getString(R.string.pref_flashled_color_custom_dialog_blue)
					+ " " + progress);
		}
	}

	private void updateColorImageView() {
		previewIV.setBackgroundColor(Color.rgb(_redSeekBar.getProgress(),
				_greenSeekBar.getProgress(), _blueSeekBar.getProgress()));
	}

	/**
	 * Runs for user drags and for programmatic progress changes alike, since fromUser is ignored.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		updateSeekBarTextView(seekbar, progress);
		updateColorImageView();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
