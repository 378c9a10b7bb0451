/*
 * Lets the user edit a radio station's name and stream address in an AlertDialog, then saves the
 * station as a custom one. newInstance puts the station into the arguments bundle and records the
 * list fragment as the target. onCreateDialog inflates the form, binds the two EditText fields
 * through ButterKnife and fills them from the station, taking the saved-state copy over the
 * arguments after recreation. OK runs btnAddClick, which writes the trimmed text back into the
 * station, hands it to RadioList and asks the target fragment to reload; Cancel only dismisses.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

public class EditStationDialog extends DialogFragment{

	public static final String TAG = "EditStationDialog";

	/**
	 * One key serves both the arguments bundle and the saved-state bundle, so onCreateDialog reads
	 * the station the same way from either source.
	 */
	private static final String STATE_STATION = "outstate:station";

	@BindView(R.id.etStationName)
	EditText etStationName;
	@BindView(R.id.etStreamUrl)
	EditText etStreamUrl;

	/**
	 * The station being edited: set in onCreateDialog, changed in place by btnAddClick and written
	 * to outState on save.
	 */
	RadioChannel radioChannel;

	public EditStationDialog() {
		super();
	}

	public static EditStationDialog newInstance(RadioChannel currentStation, Fragment stationsListFragment) {
		EditStationDialog dialog = new EditStationDialog();
		dialog.setTargetFragment(stationsListFragment, 0);


		Bundle args = new Bundle();
		args.putParcelable(STATE_STATION, currentStation);
		dialog.setArguments(args);
		return dialog;
	}

	public void btnAddClick(){

		// Surrounding spaces are stripped, so " My Radio " is stored as "My Radio"; the station is
		// then flagged custom regardless of its earlier flag.
		radioChannel.name = etStationName.getText().toString().trim();
		radioChannel.stream = etStreamUrl.getText().toString()
				.trim();
		radioChannel.isCustom = true;
		// The station is stored before the list refresh below. Any failure in that refresh's cast
		// or call, such as a null target or a different fragment type, is caught and ignored, so
		// the save never depends on the refresh.
		RadioList.getInstance().createOrUpdate(radioChannel);

		// update stations list
		try {
			((StationsListFragment) getTargetFragment())
					.updateData();
		} catch (Exception e) {
		}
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
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_station_dialog, null);

		ButterKnife.bind(this, view);

		if (savedInstanceState != null) {
			// A non-null saved state wins, so after recreation the station comes from outState
			// rather than the arguments; a null station at this point would make the setText calls
			// below throw.
			radioChannel = savedInstanceState.getParcelable(STATE_STATION);
		}else{
			radioChannel = getArguments().getParcelable(STATE_STATION);
		}

		etStationName.setText(radioChannel.name);
		etStreamUrl.setText(radioChannel.stream);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.dialog_edit_station))
			   .setView(view);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btnAddClick();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_STATION, radioChannel);
	}

}
