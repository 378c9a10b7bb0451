/*
 * Shows an AlertDialog titled "Select streams to add" around the fragment_import_stations_dialog
 * layout and binds that layout's RecyclerView into rvList through ButterKnife. The OK listener's
 * body is empty, so OK only closes the dialog through AlertDialog's default dismissal, while
 * Cancel dismisses it explicitly.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;

public class ImportStationsDialog extends DialogFragment {

	public static final String TAG = "ExportStationDialog";

	@BindView(R.id.rvList)
	RecyclerView rvList;

	public ImportStationsDialog() {
		super();
	}

	public static ImportStationsDialog newInstance() {
		ImportStationsDialog dialog = new ImportStationsDialog();
		// Arguments are set to an empty bundle, so getArguments() is non-null even though no
		// values are passed.
		Bundle args = new Bundle();
		dialog.setArguments(args);
		return dialog;
	}

	/***************************************************************
	 * Overrides
	 ***************************************************************/

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Supplies empty ViewModel creation extras in place of the fragment's default set.
		return CreationExtras.Empty.INSTANCE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_import_stations_dialog, null);

		// Must run after inflation, because it looks up R.id.rvList inside view and throws if that
		// id is missing.
		ButterKnife.bind(this, view);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Select streams to add").setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
	}

}
