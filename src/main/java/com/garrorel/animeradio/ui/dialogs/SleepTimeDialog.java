/*
 * Lets the user pick a sleep-timer length in minutes with a SeekBar or preset buttons, then starts
 * or cancels SleepTimerService. SeekBar progress holds minutes minus one, getTime converts back,
 * and every progress change refreshes the label through onProgressChanged. Set converts minutes to
 * milliseconds, starts the timer, and stores the duration under "turnoff_time" and the minutes
 * under "prefs_last_timer", which seeds the SeekBar next time. Cancel stops the timer and resets
 * "turnoff_time" to 0. SleepTimeDialog_ViewBinding attaches the click handlers.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.SleepTimerService;

public class SleepTimeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	
	public static final String TAG = "SleepTimeDialog";
	
	/**
	 * Key for the chosen minutes in saved state, so a recreated dialog restores the SeekBar
	 * position.
	 */
	private static final String STATE_TIME = "outstate:time";

	@BindView(R.id.sbTime)
    SeekBar sbTime;	
	@BindView(R.id.tvTimeValue)
	TextView tvTimeValue;

	public SleepTimeDialog() {
		super();
	}

	public static SleepTimeDialog newInstance() {
		SleepTimeDialog dialog = new SleepTimeDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);
		return dialog;
	}

	/***************************************************************
	 * Private methods
	 ***************************************************************/

	private void cancelTimer() {
		SleepTimerService.INSTANCE.cancel();
		Prefs.getPrefs().edit().putLong("turnoff_time", 0).apply();
	    Toast.makeText(getContext(), R.string.cancel_timer, Toast.LENGTH_SHORT).show();		
	}

	private int getTime() {
		// Progress 0 maps to 1 minute and progress 9 maps to 10 minutes, so the shortest timer is
		// one minute.
		return sbTime.getProgress() + 1;
	}

	private void setupOffAlarm(int ms) {

		SleepTimerService.INSTANCE.setSleepTimer(getContext(), ms);
		
		// The stored value is a duration in milliseconds, not a clock time; cancelTimer writes 0
		// to the same key.
		Prefs.getPrefs().edit().putLong("turnoff_time", ms).apply();
		
    	String timerText = getString(R.string.turn_off_after) + " "
    	                 + getTime()  + " "
    	                 + getString(R.string.minutes);
	    Toast.makeText(getContext(), timerText, Toast.LENGTH_SHORT).show();
	}

	private void updateTimeValue() {
		tvTimeValue.setText(Integer.toString(getTime()) + " "
							+ getString(R.string.minutes));
	}

	/***************************************************************
	 * Interface realization
	 ***************************************************************/
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateTimeValue();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/***************************************************************
	 * ButterKnife callbacks
	 ***************************************************************/
	
	@OnClick
	public void btnCancelClick() {
		cancelTimer();
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	@OnClick
	public void btnSetClick() {
		if (getTime() > 0) {
			// Minutes become milliseconds: 15 minutes gives 15 * 60 * 1000 = 900000.
			setupOffAlarm(getTime() * 60 * 1000);
			Prefs.getPrefs().edit().putInt("prefs_last_timer", getTime()).apply(); 
		}
		
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	@OnClick
	public void btnTimeClick(Button b) {
		// Each preset button's tag must be a numeric string such as "15", which becomes progress
		// 14; onProgressChanged then updates the label.
		int time = Integer.parseInt((String) b.getTag());

		sbTime.setProgress(time - 1);
	}
	
	/***************************************************************
	 * Overrides
	 ***************************************************************/

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to run before the window receives content, which DialogFragment adds
		// later from onCreateView, so the title can still be removed here.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sleep_timer_dialog, container, false);
		ButterKnife.bind(this, v);

		// The listener is set before setProgress below, so restoring the position also refreshes
		// tvTimeValue. updateTimeValue is still called afterwards, because setProgress does not
		// notify when the value is unchanged.
		sbTime.setOnSeekBarChangeListener(this);

		if(savedInstanceState != null) {
			// Without a saved value the default is 10 minutes, which is progress 9.
			int time = savedInstanceState.getInt(STATE_TIME, 10);
			sbTime.setProgress(time - 1);
		}else{
			sbTime.setProgress(Prefs.getPrefs().getInt("prefs_last_timer", 10) - 1);
		}
		
		updateTimeValue();

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TIME, getTime());
	}
}
