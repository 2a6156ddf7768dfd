/*
 * Runs the screen where a driver works through a Dvir, filling recycled list rows for areas and
 * points and turning taps into saved changes. Point edits go through savePoint, which writes
 * through DvirManager, swaps the point into the shared DvirCache and marks the owning form dirty.
 * The fragment's own dirty flag makes onPause and the refresh menu item save the whole Dvir and
 * reload the cache. While the fragment is resumed, a ContentObserver reloads the cache when point
 * data changes and the cache is marked dirty. Results return to onActivityResult under request
 * code 2 for the media report, 3 for the camera and 4 for the uncertify confirmation.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.view.CheckState;
import com.solnonia.vtlib.form.view.TriStateCheckBox;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaMessage;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceFeatures;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class DvirPerformFragment extends BaseFragment
{
    private static final String TAG = "d";
    /**
     * Static placeholder area named "Next"; bindAreaRow compares rows against it with equals and
     * draws a centred button-style row without counts for it.
     */
    private static DvirArea nextArea = (new DvirArea()).setName("Next");
    private long dvirId;
    private boolean isMultiPane;
    private DvirCache dvirCache;
    private DvirMediaRepository mediaStore;
    private DailyLogManager dailyLogManager;
    /**
     * The point that a pending camera photo belongs to. CameraClickListener sets it,
     * onActivityResult reads it for request 3, and onSaveInstanceState keeps it across recreation.
     */
    private DvirPoint mediaPoint;
    /**
     * Output file for the camera intent; it is kept in the saved state so the result can still
     * find the photo.
     */
    private Uri mediaUri;
    /**
     * Shared by both click listeners, so a tap on either one blocks taps on both for one second.
     */
    private long lastClickTime;
    /**
     * Set by savePoint and cleared by saveDvir, which saves the Dvir only while this is true.
     */
    private boolean dirty;
    public boolean pendingRefresh;
    private DvirManager dataManager;
    // Manual pass state of each area row, keyed by row position
    private Map passedAreas;
    private ContentResolver contentResolver;
    private android.database.ContentObserver dvirObserver;
    private boolean hasCamera;

    public DvirPerformFragment()
    {
        isMultiPane = true;
        lastClickTime = 0L;
        pendingRefresh = false;
        passedAreas = new HashMap();
        // new Handler() binds to the Looper of the thread that builds the fragment, so onChange
        // runs on that thread.
        dvirObserver = new ContentObserver(new Handler())
        {

            public void onChange(boolean selfChange)
            {
                // Forwards a null uri, which never equals CONTENT_URI, so a notification without a
                // uri does nothing.
                onChange(selfChange, null);
            }

            public void onChange(boolean selfChange, android.net.Uri uri)
            {
                // refreshDvir reloads only when the cache has been marked dirty, so a notification
                // alone does not rebuild it.
                if (com.solnonia.vtlib.provider.VtContract.DvirPoint2.CONTENT_URI.equals(uri))
                    refreshDvir();
            }
        };
    }

    public static DvirArea getNextArea()
    {
        return nextArea;
    }

    public Dvir getDvir()
    {
        return dvirCache.getDvir();
    }

    public long getDvirId()
    {
        return dvirId;
    }

    public boolean isMultiPane()
    {
        return isMultiPane;
    }

    public DvirManager getDataManager()
    {
        return dataManager;
    }

    /**
     * After the save, the cache is reset with a fresh read of the Dvir, so its indexes match what
     * was stored.
     */
    private void saveDvir()
    {
        if (dirty)
        {
            Dvir dvir = getDvir();
            dvir.setRestState(RestState.DIRTY);
            dataManager.getDvirProvider().save(dvir);
            dirty = false;
            dvirCache.reset(dataManager.getDvir(dvirId));
        }
    }

    public DvirCache getDvirCache()
    {
        return dvirCache;
    }

    public void refreshDvir()
    {
        if (dvirCache.isDirty())
            dvirCache.reset(dataManager.getDvir(dvirId));
    }

    /**
     * The resolver is fetched here because onResume and onPause use it to register and unregister
     * the observer.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        contentResolver = getAppContext().getContentResolver();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mediaStore = getApplicationComponent().getDvirMediaRepository();
        dailyLogManager = getApplicationComponent().getDailyLogManager();
        dataManager = getApplicationComponent().getDvirManager();
        // Bundle.getLong returns 0 when "dvirId" is absent; isMultiPane defaults to true.
        dvirId = getArguments().getLong("dvirId");
        isMultiPane = getArguments().getBoolean("isMultiPane", true);
        // If a cache already exists, it is returned whatever dvirId is.
        dvirCache = DvirCache.load(dvirId);
        // Gates the camera button in bindPointRow.
        hasCamera = DeviceFeatures.hasCamera(getAppContext());
    }

    public void onResume()
    {
        super.onResume();
        // notifyForDescendants is false, so only changes reported for exactly this URI reach the
        // observer.
        contentResolver.registerContentObserver(com.solnonia.vtlib.provider.VtContract.DvirPoint2.CONTENT_URI, false, dvirObserver);
    }

    public void onPause()
    {
        super.onPause();
        contentResolver.unregisterContentObserver(dvirObserver);
        // The observer is removed first, so this save is not followed by an observer reload while
        // the fragment is paused.
        saveDvir();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == AppResources.ViewIds.menu_refresh)
            saveDvir();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept so that a camera result arriving after the activity is recreated can still attach the
     * photo to the right point.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("media_uri", mediaUri);
        outState.putSerializable("mediaDvirPoint", mediaPoint);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            mediaUri = savedInstanceState.getParcelable("media_uri");
            mediaPoint = (DvirPoint)savedInstanceState.getSerializable("mediaDvirPoint");
        }
    }

    /**
     * Fills one area row with its name, an "x of y done" line and a tri-state checkbox. The
     * checkbox shows the manual state from passedAreas if one is stored, or otherwise PASSED when
     * every point is done. The "Next" placeholder row is drawn as a centred button without counts,
     * and a certified Dvir sends checkbox taps to the uncertify prompt.
     */
    protected View bindAreaRow(View convertView, final DvirArea area, boolean showFormName, final int areaIndex)
    {
        int size = area.getDvirPoints().size();
        int pointsDone = area.getCompletedPointsCount();
        // Decides the green background; the checkbox state is decided separately, from passedAreas
        // and the counts.
        boolean passed = area.isAllPointsCompleted();
        String doneMessage = getString(AppResources.StringResources.dvir_item_done_format);
        int color = android.R.color.transparent;
        if (passed)
            color = android.R.color.holo_green_light;
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(AppResources.Layout.insp_areas_list_row, null);
        }
        final AreaViewHolder holder;
        // A freshly inflated row has no tag, so its holder is built once and kept on the row for
        // reuse.
        if (row.getTag() == null)
        {
            holder = new AreaViewHolder(row);
            row.setTag(holder);
        } else
        {
            holder = (AreaViewHolder)row.getTag();
        }
        // If the area's form is not in the cache, getForm returns null and the catch shows an
        // empty header instead of stopping the bind.
        if (showFormName && !area.equals(nextArea))
        {
            holder.formNameSeparator.setVisibility(View.VISIBLE);
            try
            {
                DvirForm form = dvirCache.getForm(area.getDvirFormId());
                holder.formNameSeparator.setText(form.getName() + " inspection form");
            }
            catch(NullPointerException ex)
            {
                ex.printStackTrace();
                holder.formNameSeparator.setText("");
            }
        } 
        else
        {
            holder.formNameSeparator.setVisibility(View.GONE);
        }
        // In multi-pane mode the "Next" row has no checkbox; in single-pane mode it keeps one.
        if (isMultiPane && area.equals(nextArea))
            holder.areaStatusCheckBox.setVisibility(View.GONE);
        else
            holder.areaStatusCheckBox.setVisibility(View.VISIBLE);
        holder.areaNameText.setText(area.getName());
        // The format string gets done first and total second; for example, 3 of 5 points gives the
        // values 3 and 5.
        String remainingMessage = String.format(doneMessage, Integer.valueOf(pointsDone), Integer.valueOf(size));
        holder.remainingText.setText(remainingMessage);
        holder.remainingText.setVisibility(View.VISIBLE);
        holder.separator.setVisibility(View.VISIBLE);
        // Sets the checkbox from the state stored for this row position, if there is one.
        if (passedAreas.containsKey(Integer.valueOf(areaIndex)))
        {
            if (((Boolean)passedAreas.get(Integer.valueOf(areaIndex))).booleanValue())
                holder.areaStatusCheckBox.setValue(CheckState.PASSED);
            else
                holder.areaStatusCheckBox.setValue(CheckState.NEUTRAL);
        } 
        else
        {
            holder.areaStatusCheckBox.setValue(CheckState.NEUTRAL);
        }
        // Without a stored manual state, this sets the final state. PASSED means done >= total,
        // e.g. 5 of 5. An area with no points also shows PASSED, because 0 >= 0.
        if (!passedAreas.containsKey(Integer.valueOf(areaIndex)))
        {
            if (pointsDone >= size)
                holder.areaStatusCheckBox.setValue(CheckState.PASSED);
            else
                holder.areaStatusCheckBox.setValue(CheckState.NEUTRAL);
        }
        holder.areaStatusCheckBox.setOnClickListener(new android.view.View.OnClickListener()
        {

            // Any state other than NEUTRAL, such as PASSED, switches to NEUTRAL. The form is then
            // saved as DIRTY and the cache is marked dirty, so the next point-data notification
            // reloads it.
            public void onClick(View v)
            {
                // A certified Dvir cannot be changed here, so the tap opens the uncertify prompt
                // and nothing is saved.
                if (getDvir().isCertified())
                {
                    confirmUncertify();
                    return;
                }
                if (holder.areaStatusCheckBox.getValue() == CheckState.NEUTRAL)
                {
                    holder.areaStatusCheckBox.setValue(CheckState.PASSED);
                    // The stored points of the area follow the checkbox.
                    dataManager.markAreaPassed(area);
                    passedAreas.put(areaIndex, Boolean.valueOf(true));
                } else
                {
                    holder.areaStatusCheckBox.setValue(CheckState.NEUTRAL);
                    dataManager.markAreaNeutral(area);
                    passedAreas.put(areaIndex, Boolean.valueOf(false));
                }
                DvirForm form = dvirCache.getForm(area.getDvirFormId());
                if (form != null)
                {
                    form.setRestState(RestState.DIRTY);
                    dataManager.getDvirFormProvider().save(form);
                    dvirCache.setDirty(true);
                }
            }
        }
);
        // In single-pane mode, completed areas are green and the rest use the theme's primary
        // colour; in multi-pane mode the background is green or transparent.
        if (!isMultiPane())
        {
            if (passed)
                row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getAppContext(), color));
            else
                row.setBackgroundColor(DeviceUtils.getThemeColor(getActivity(),AppResources.AttrIds.colorPrimary));
            holder.areaNameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getAppContext(), AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night));
        } else
        {
            row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getAppContext(), color));
        }
        // The else branch restores left gravity because a recycled Next row
        // may be reused for a normal area.
        if (area.equals(getNextArea()))
        {
            holder.areaNameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getAppContext(), AppResources.ColorIds.listRowtextColorPrimary));
            holder.areaNameText.setGravity(Gravity.CENTER);
            holder.remainingText.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            row.setBackgroundResource(AppResources.DrawableIds.btn_round_corners);
        } else
        {
            holder.areaNameText.setGravity(Gravity.LEFT | Gravity.START);
        }
        return row;
    }

    /**
     * Fills one point row. A previous point is looked up with primaryKey and primaryValue; when
     * the current point has no value (null only), the previous point supplies the starting
     * severity and a repair status panel. Edits always change item, not the previous point, and
     * are stored through savePoint. Listeners are set again on every bind because the view may be
     * recycled from another point.
     */
    protected View bindPointRow(View convertView, DvirPoint item, int position, String primaryKey, long primaryValue)
    {
        final int backgrounds[] = {
            AppResources.DrawableIds.list_view_odd_row, AppResources.DrawableIds.list_view_even_row
        };
        DvirPoint inDb = dataManager.getDvirPointProvider().findPreviousPoint(item, primaryKey, primaryValue);
        final DvirPoint row;
        // Only a null value selects the previous point; an empty string keeps item.
        if (inDb != null && item.getValue() == null)
            row = inDb;
        else
            row = item;
        View view = convertView;
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(AppResources.Layout.dvir_point_row, null);
        }
        PointViewHolder holder;
        if (view.getTag() == null)
        {
            holder = new PointViewHolder(view);
            view.setTag(holder);
        } else
        {
            holder = (PointViewHolder)view.getTag();
        }
        // A new adapter is made on each bind, so spinner state never carries over from a recycled
        // row.
        final DvirSeverityAdapter severityAdapter = new DvirSeverityAdapter(getActivity());
        holder.severitySpinner.setAdapter(severityAdapter);
        // Reset first because a recycled view may still show another point's state.
        holder.statusCheckBox.setValue(CheckState.NEUTRAL);
        if (!TextUtils.isEmpty(item.getValue()))
        {
            CheckState value = CheckState.fromValue(item.getValue());
            holder.statusCheckBox.setValue(value);
        }
        // A DEFECTIVE value sets severity to LOW, and any other value clears it; the severity view
        // is refreshed before the value is stored and saved.
        holder.statusCheckBox.setOnValueChangedListener(value -> {
            item.setSeverity(value != CheckState.DEFECTIVE ? null : DvirPointSeverity.LOW);
            bindSeverity(severityAdapter, item, holder);
            item.setValue(value.getValue());
            savePoint(item);
        });
        holder.subItemNameText.setVisibility(View.VISIBLE);
        holder.subItemNameText.setText(item.getName());
        holder.subItemImage.setVisibility(View.GONE);
        bindSeverity(severityAdapter, row, holder);
        // The repair panel shows only for an unanswered point whose previous record had a
        // severity. The severity icon is disabled then, so the spinner cannot be opened from it.
        if (inDb != null && inDb.getSeverity() != null && item.getValue() == null)
        {
            String repairStatusText;
            String repairNotesText;
            if (row.getRepairedStatus() != null)
                repairStatusText = getString(row.getRepairedStatus().getLabelResource());
            else
                repairStatusText = "No update";
            repairNotesText = row.getRepairComment();
            holder.repairUpdateLayout.setVisibility(View.VISIBLE);
            holder.repairStatusText.setText(repairStatusText);
            holder.repairNotesText.setText(repairNotesText);
            if (TextUtils.isEmpty(repairNotesText))
                holder.repairNotesText.setVisibility(View.GONE);
            else
                holder.repairNotesText.setVisibility(View.VISIBLE);
            holder.severityIcon.setEnabled(false);
        } else
        {
            holder.repairUpdateLayout.setVisibility(View.GONE);
            holder.severityIcon.setEnabled(true);
        }
        holder.severityIcon.setOnClickListener(new android.view.View.OnClickListener()
        {

            public void onClick(View v)
            {
                holder.severitySpinner.performClick();
            }

        }
);
        // A selection always updates the icon. It changes the stored severity only when the
        // adapter reports enabled and the point's value is "false" in any case. The adapter is
        // then enabled, so later selections pass the first check.
        holder.severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                DvirSeverityAdapter adapter = (DvirSeverityAdapter)parent.getAdapter();
                int iconResource = adapter.getIconResource(position);
                holder.severityIcon.setImageResource(iconResource);
                if (adapter.isEnabled())
                {
                    if (item.getValue() != null && item.getValue().equalsIgnoreCase("false"))
                    {
                        item.setSeverity(adapter.getSeverity(position));
                        savePoint(item);
                    }
                }
                adapter.setEnabled(true);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        }
);
        // The camera button needs both a device camera and the account setting that shows the Dvir
        // camera.
        if (hasCamera && getAcctPropUtils().isDvirCameraShown())
            holder.cameraButton.setVisibility(View.VISIBLE);
        else
            holder.cameraButton.setVisibility(View.GONE);
        holder.cameraButton.setOnClickListener(new CameraClickListener(item));
        // Counts the media already attached to item; an empty list hides the counter.
        int imageCount = item.getMedia().size();
        if (imageCount > 0)
        {
            holder.imageCountText.setVisibility(View.VISIBLE);
            holder.imageCountText.setText(String.valueOf(imageCount));
        } else
        {
            holder.imageCountText.setVisibility(View.GONE);
            holder.imageCountText.setText("");
        }
        holder.commentsButton.setOnClickListener(new MediaClickListener(item));
        holder.commentsText.setOnClickListener(new MediaClickListener(item));
        String comments = item.getComment();
        holder.commentsText.setText(comments);
        // The comment text is invisible in both branches; only the small icon shows whether a
        // comment exists.
        if (!TextUtils.isEmpty(comments))
        {
            holder.commentsText.setVisibility(View.INVISIBLE);
            holder.commentsPointIcon.setVisibility(View.VISIBLE);
        } else
        {
            holder.commentsText.setVisibility(View.INVISIBLE);
            holder.commentsPointIcon.setVisibility(View.GONE);
        }
        holder.uncertifyOverlay.setOnClickListener(new android.view.View.OnClickListener()
        {

            public void onClick(View view)
            {
                confirmUncertify();
            }

        }
);
        // On a certified Dvir the overlay covers the row, so any tap on it opens the uncertify
        // prompt.
        if (getDvir().isCertified())
            holder.uncertifyOverlay.setVisibility(View.VISIBLE);
        else
            holder.uncertifyOverlay.setVisibility(View.GONE);
        return view;
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not a severity
     * is set.
     */
    private void bindSeverity(DvirSeverityAdapter severityAdapter, DvirPoint row, PointViewHolder holder)
    {
        if (row.getSeverity() != null)
        {
            int index = severityAdapter.indexOfSeverity(row.getSeverity());
            holder.severityIcon.setVisibility(View.VISIBLE);
            holder.severityIcon.setImageResource(severityAdapter.getIconResource(index));
            holder.severitySpinner.setSelection(index);
        } else
        {
            holder.severityIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The cache is updated before the area lookup, so the form is found through the rebuilt
     * indexes.
     */
    private void savePoint(DvirPoint point)
    {
        // This makes the next onPause or refresh save the whole Dvir.
        dirty = true;
        dataManager.savePoint(point);
        dvirCache.updatePoint(point);
        DvirArea area = dvirCache.getArea(point.getDvirAreaId());
        if (area != null)
        {
            long dvirFormId = area.getDvirFormId();
            DvirForm form = dvirCache.getForm(dvirFormId);
            if (form != null)
            {
                form.setRestState(RestState.DIRTY);
                dataManager.getDvirFormProvider().save(form);
            }
        }
    }

    /**
     * Starts the device camera writing to a new file, under request code 3.
     */
    private void launchCamera()
    {
        mediaUri = MediaUtils.createOutputUri(getAppContext(), MediaUtils.MediaType.IMAGE);
        // Without an output file the photo would be lost, so the camera is not started.
        if (mediaUri == null)
        {
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_image_capture_failed)).show(getFragmentManager(), "ImageCaptureError");
            return;
        }
        try
        {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            // The result comes back to onActivityResult under request code 3.
            startActivityForResult(i, 3);
        }
        catch(ActivityNotFoundException ex)
        {
            String error = getAppContext().getString(AppResources.StringResources.error_no_camera_application_installed);
            ErrorDialog.newInstance(error).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(TAG, error, ex);
        }
    }

    /**
     * Asks the user to confirm reopening the Dvir; the dialog targets this fragment with request
     * code 4.
     */
    private void confirmUncertify()
    {
        DialogFragment uncertifyDialog = ConfirmDialog.newInstance(getResources().getString(AppResources.StringResources.uncertify_dvir), getResources().getString(AppResources.StringResources.warning_confirm_uncertify_dvir), null);
        uncertifyDialog.setTargetFragment(this, 4);
        uncertifyDialog.show(getFragmentManager(), "UnCertifyInspectionDialog");
    }

    /**
     * Branches that reach break leave a toast to show at the end; the others return before it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast;
        switch(requestCode)
        {
        // Confirming reopens the Dvir: end time cleared, status IN_PROGRESS, saved, and the cache
        // marked dirty so refreshDvir reloads it. The daily log for the Dvir's start time is then
        // marked not certified and saved and synced.
        case 4: 
            if (resultCode == Activity.RESULT_OK)
            {
                Dvir dvir = getDvir();
                dvir.setEndTime(null);
                dvir.setStatus(DvirStatus.IN_PROGRESS);
                dataManager.saveDvir(dvir);
                dvirCache.setDirty(true);
                refreshDvir();
                IDriverDaily driverDaily = getHosAlgorithm().getDriverDaily(dvir.getStartTime());
                driverDaily.setCertified(false);
                dailyLogManager.saveDailyAndSync(getUserSession(), driverDaily);
                toast = Toast.makeText(getActivity(), getResources().getString(AppResources.StringResources.message_dvir_uncertified), Toast.LENGTH_LONG);
            } else
            {
                return;
            }
            break;

        // On RESULT_OK the photo at mediaUri is attached to mediaPoint, rotated in the background
        // and saved, with no toast. Cancelled and failed captures each show their own message.
        case 3: 
            if (resultCode == Activity.RESULT_OK)
            {
                Media media = new Media(mediaUri);
                mediaPoint.addMedia(media);
                MediaUtils.saveRotatedImageAsync(media, getAppContext());
                savePoint(mediaPoint);
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED)
                toast = Toast.makeText(getActivity(), "Action cancelled", Toast.LENGTH_LONG);
            else
                toast = Toast.makeText(getActivity(), "Image Capture Failed", Toast.LENGTH_LONG);
            break;

        // Only RESULT_OK with a MediaMessage changes anything; the comment and media list from the
        // report replace the point's, and the point is saved.
        case 2: 
            Intent reportIntent = null;
            if (data != null)
                reportIntent = data;
            if (reportIntent != null)
            {
                MediaMessage mediaMessage = (MediaMessage)reportIntent.getExtras().get("mediaMessage");
                if (mediaMessage != null && resultCode == Activity.RESULT_OK)
                {
                    // The subtitle carries the point's localId as text, set by
                    // MediaClickListener. parseLong throws on any other text.
                    long dvirPointId = Long.parseLong(mediaMessage.getSubtitle());
                    DvirPoint dvirPoint = dataManager.getDvirPoint(dvirPointId);
                    List removedMedia = mediaMessage.getRemovedMedia();
                    dvirPoint.setComment(mediaMessage.getMessage()).setMedia(mediaMessage.getMedia());
                    savePoint(dvirPoint);
                    Media m;
                    // Removed media are deleted from the store by localId, after the point is
                    // saved without them.
                    for (Iterator iterator = removedMedia.iterator(); iterator.hasNext(); mediaStore.deleteById(m.getLocalId()))
                        m = (Media)iterator.next();

                }
            }
            return;

        default:
            return;
        }
        toast.show();
    }

    /**
     * Holds the views of one area row, looked up once and kept in the row's tag.
     */
    private class AreaViewHolder
    {

        LinearLayout separator;
        Button passAllButton;
        TriStateCheckBox areaStatusCheckBox;
        TextView areaNameText;
        TextView remainingText;
        TextView formNameSeparator;

        AreaViewHolder(View row)
        {
            areaNameText = (TextView)row.findViewById(AppResources.ViewIds.insp_area_list_area_name);
            remainingText = (TextView)row.findViewById(AppResources.ViewIds.insp_area_list_remaining);
            formNameSeparator = (TextView)row.findViewById(AppResources.ViewIds.insp_form_name_separator);
            passAllButton = (Button)row.findViewById(AppResources.ViewIds.insp_pass_all);
            separator = (LinearLayout)row.findViewById(AppResources.ViewIds.horizontalSeparator);
            areaStatusCheckBox = (TriStateCheckBox)row.findViewById(AppResources.ViewIds.editor);
        }
    }

    /**
     * Holds the views of one point row, looked up once and kept in the view's tag so recycled rows
     * skip the lookups.
     */
    private class PointViewHolder
    {

        LinearLayout itemLayout;
        ImageView subItemImage;
        TextView subItemNameText;
        TriStateCheckBox statusCheckBox;
        ImageView severityIcon;
        Spinner severitySpinner;
        ImageButton cameraButton;
        View commentsButton;
        TextView imageCountText;
        TextView commentsText;
        TextView repairNotesText;
        TextView repairStatusText;
        LinearLayout repairUpdateLayout;
        View uncertifyOverlay;
        ImageView commentsPointIcon;

        PointViewHolder(View row)
        {
            commentsButton = row.findViewById(AppResources.ViewIds.btnComments);
            cameraButton = (ImageButton)row.findViewById(AppResources.ViewIds.btnCamera);
            statusCheckBox = (TriStateCheckBox)row.findViewById(AppResources.ViewIds.editor);
            severityIcon =  (ImageView)row.findViewById(AppResources.ViewIds.ivSeverity);
            severitySpinner = (Spinner)row.findViewById(AppResources.ViewIds.spnSeverity);
            commentsText = (TextView)row.findViewById(AppResources.ViewIds.tvComments);
            imageCountText = (TextView)row.findViewById(AppResources.ViewIds.txtImageCount);
            repairNotesText = (TextView)row.findViewById(AppResources.ViewIds.lblRepairNotes);
            repairStatusText = (TextView)row.findViewById(AppResources.ViewIds.lblRepairStatus);
            subItemNameText =  (TextView)row.findViewById(AppResources.ViewIds.lblSubItemName);
            subItemImage = (ImageView)row.findViewById(AppResources.ViewIds.lblSubItemImage);
            repairUpdateLayout =  (LinearLayout)row.findViewById(AppResources.ViewIds.llRepairUpdate);
            itemLayout = (LinearLayout)row.findViewById(AppResources.ViewIds.itemLayout);
            uncertifyOverlay = row.findViewById(AppResources.ViewIds.uncertifyOverlay);
            commentsPointIcon = (ImageView)row.findViewById(AppResources.ViewIds.ivCommentsPoint);
        }
    }

    /**
     * Opens MediaReportActivity for one point's comment and media. The point's localId travels
     * as the subtitle so the result can find the point.
     */
    private class MediaClickListener
        implements android.view.View.OnClickListener
    {

        private DvirPoint point;

        public void onClick(View v)
        {
            // Ignore repeated taps within one second
            long timerInterval = 1000L;
            // For example, taps at 5000 ms and 5600 ms are 600 ms apart, so the second is ignored.
            if (SystemClock.elapsedRealtime() - lastClickTime < timerInterval)
            {
                return;
            } else
            {
                lastClickTime = SystemClock.elapsedRealtime();
                MediaMessage mediaMessage = new MediaMessage();
                mediaMessage.setTitle(point.getName()).setMessage(point.getComment()).setMedia(point.getMedia()).setSubtitle(Long.toString(point.getLocalId()));
                Intent i = new Intent(getAppContext(), MediaReportActivity.class);
                i.putExtra("mediaMessage", mediaMessage);
                i.putExtra("showCamera", getAcctPropUtils().isDvirCameraShown());
                // The result returns to onActivityResult under request code 2.
                DvirPerformFragment.this.startActivityForResult(i, 2);
                return;
            }
        }

        MediaClickListener(DvirPoint point)
        {
            this.point = point;
        }
    }

    private class CameraClickListener
        implements android.view.View.OnClickListener
    {

        private DvirPoint point;

        public void onClick(View v)
        {
            // Ignore repeated taps within one second
            long timerInterval = 1000L;
            if (SystemClock.elapsedRealtime() - lastClickTime < timerInterval)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            // Set before the permission check, so both launchCamera paths and the later camera
            // result use this point.
            mediaPoint = point;
            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Camera))
            {
                launchCamera();
            } else
            {
                PermissionRequester permissionRequester = new PermissionRequester(getActivity());
                PermissionGroup permissionGroups[] = {
                    PermissionGroup.Camera
                };
                // Camera permission is asked for with request code 1; if it is denied, nothing
                // happens and no camera starts.
                permissionRequester.requestPermissions(permissionGroups, 1, new PermissionCallback()
                {

                    public void onPermissionsGranted(int i, List list)
                    {
                        launchCamera();
                    }

                    public void onPermissionsDenied(int i, List list)
                    {
                    }

                }
);
            }
        }

        CameraClickListener(DvirPoint point)
        {
            this.point = point;
        }
    }

}
