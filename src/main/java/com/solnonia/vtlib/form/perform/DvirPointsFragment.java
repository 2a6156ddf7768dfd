/*
 * Lists the inspection points of one area for the multi-pane perform screen. onCreateView reads
 * the area and form from the arguments, attaches a cursor adapter and starts loader 1, which
 * queries the point provider by area_id; onLoadFinished swaps the cursor in and toggles the empty
 * view. A ModelObserver on the form, registered in onResume and unregistered in onPause, reports
 * form changes to onValueChanged, which marks the inherited DvirCache dirty, warns unless a PDF is
 * being generated, and reloads the points. Rows are bound by the inherited bindPointRow.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.base.DvirPointRepository;

public class DvirPointsFragment extends DvirPerformFragment implements LoaderManager.LoaderCallbacks, ModelObserver.Listener {
	public static DvirPointsFragment newInstance(long dvirId, long dvirAreaId, String dvirAreaName, long dvirFormId) {
		Bundle args = new Bundle();
		args.putLong("dvirId", dvirId);
		args.putLong("dvirAreaId", dvirAreaId);
		args.putString("dvirAreaName", dvirAreaName);
		args.putLong("dvirFormId", dvirFormId);
		// This factory always marks the fragment as multi-pane.
		args.putBoolean("isMultiPane", true);
		DvirPointsFragment fragment = new DvirPointsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public DvirPointsFragment() {
	}

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(AppResources.Layout.dvir_points_fragment, container, false);

		itemsListView = (ListView)rootView.findViewById(AppResources.ViewIds.itemsList);
		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		// Missing arguments fall back to 0 and an empty name.
		dvirAreaId = getArguments().getLong("dvirAreaId", 0);
		dvirAreaName = getArguments().getString("dvirAreaName", "");
		long dvirFormId = getArguments().getLong("dvirFormId", 0);
		// formSequence holds the form's equipment id and is passed to every row binding.
		formSequence = getDataManager().getDvirFormProvider().findById(dvirFormId).getEquipmentId();

		adapter = new DvirPointCursorAdapter(getActivity(), null);
		itemsListView.setAdapter(adapter);

		// The form's version number seeds the observer; a null version is passed as 0.
		activeFormId = getDataManager().getDvirFormProvider().getVersionNum(dvirFormId);

		dvirLoader = new ModelObserver<DvirForm>(getActivity().getContentResolver(), getDataManager().getDvirFormProvider(), dvirFormId,
				(activeFormId != null) ? activeFormId : 0L, this);
		// Loader 1 is the only one; onCreateLoader returns null for any other id.
		getLoaderManager().initLoader(1, null, this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		dvirLoader.register();
	}

    @Override
	public void onPause() {
        super.onPause();
        dvirLoader.unregister();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Points are filtered by area: area 7 selects the rows whose area_id is 7.
		String[] selectionArgs = { String.valueOf(dvirAreaId) };

		switch (id) {
		case 1:
			// area points
			return new CursorLoader(getAppContext(), VtContract.DvirPoint2.CONTENT_URI, null, "area_id =?", selectionArgs,
					null);
		default:
			return null;
		}
	}
	@SuppressWarnings("rawtypes")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
			showPoints(loader, (Cursor) data);

	}

    public void showPoints(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			// area points
			adapter.changeCursor(data);
			// The empty view is shown only when the cursor has no rows, and the list is hidden
			// then.
			emptyView.setText("No DVIR Points");
			if (data.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				itemsListView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				itemsListView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// changeCursor closes the old cursor and leaves the adapter showing nothing.
		adapter.changeCursor(null);
	}

    private class DvirPointCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        private DvirPointRepository pointReader;


        DvirPointCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            inflater = LayoutInflater.from(context);
            pointReader = getDataManager().getDvirPointProvider();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(AppResources.Layout.dvir_point_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

			// Each row is converted to a DvirPoint at the cursor's current position before
			// binding.
			DvirPoint point = pointReader.cursorToPoint(cursor);
            bindPointRow(view, point, cursor.getPosition(), dvirAreaName, formSequence);
        }
    }

	@Override
	public void onValueChanged(long id, long activeDate) {
		// The observer's date becomes the new active version.
		activeFormId = activeDate;

		getDvirCache().setDirty(true);

		FragmentManager fm = getFragmentManager();
		DvirPdfFragment pdfFragment = (DvirPdfFragment) fm.findFragmentByTag("pdfDvirFragment");
		boolean isPdfFragmentBusy = pdfFragment != null && pdfFragment.isGenerating();

		// The warning is skipped while the PDF fragment, found by the same tag DvirFinishFragment
		// uses, is generating.
		if (!isPdfFragmentBusy) {
			InfoDialog dialog = InfoDialog.newInstance(
					getString(AppResources.StringResources.warning_dvir_updated_title),
					getString(AppResources.StringResources.warning_dvir_updated_message),
					getString(AppResources.StringResources.ok), null);
			dialog.show(fm, null);
		}

		// The points are reloaded only while the fragment is added, since its loader manager
		// belongs to an attached fragment.
		if (isAdded()) {
			getLoaderManager().restartLoader(1, null, this);
		}
	}

    @Override
    public void refreshDvir() {
        super.refreshDvir();

        // Same guard as onValueChanged before the points are reloaded.
        if (isAdded()) {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    private long dvirAreaId;
	private String dvirAreaName;

	private DvirPointCursorAdapter adapter;
    private ModelObserver<DvirForm> dvirLoader;

	private Long activeFormId;
	TextView emptyView;
	private ListView itemsListView;
	private long formSequence;

}
