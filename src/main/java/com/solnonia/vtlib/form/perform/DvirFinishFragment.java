/*
 * Shows the closing screen of an inspection report: the points still incomplete, start and elapsed
 * time, equipment condition, general comment and signature, and drives certification. onAttach
 * loads the report from DvirCache and attaches a headless DvirPdfFragment. onResume registers the
 * report observer and a point content observer, then calls refreshView, which rebuilds the widgets
 * and the certifiable flag. The host activity's finish button reaches the callback built in
 * onCreateView, which either explains why the report can't be certified or, once storage
 * permission is held, confirms and calls certify. certify saves the CERTIFIED status, logs a
 * driver event and starts PDF generation; onSuccess then syncs and finishes the activity, while
 * onFailure puts the report back in progress.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;
import java8.util.Objects;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

public class DvirFinishFragment extends BaseFragment implements
		Handler.Callback, View.OnClickListener, ModelObserver.Listener, DvirPdfFragment.PdfListener {
	/**
	 * Packs the report id and pane mode as arguments; onAttach reads them back, defaulting
	 * isMultiPane to true when it is absent.
	 */
	public static DvirFinishFragment newInstance(long dvirId, Boolean isMultiPane) {
		Bundle args = new Bundle();
		args.putLong("dvirId", dvirId);
		args.putBoolean("isMultiPane", isMultiPane);
		DvirFinishFragment fragment = new DvirFinishFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public DvirFinishFragment() {
	}

	/**
	 * Host activity kept from onAttach; onSuccess sets the result on and finishes this activity
	 * rather than calling getActivity().
	 */
	private Activity activity;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The instance is retained across configuration changes, so onAttach runs again on the
		// same object and reloads the report and the managers.
		setRetainInstance(true);
		this.activity = activity;
		dataManager = getApplicationComponent().getDvirManager();
		assetManager = getApplicationComponent().getAssetManager();
		syncManager = getApplicationComponent().getSyncManager();
		multiPane = getArguments().getBoolean("isMultiPane", true);
		long dvirId = getArguments().getLong("dvirId");
		// The cached model supplies the report, its areas and its incomplete points; the dvir
		// field is later replaced by onValueChanged and written back into the cache by saveDvir.
		dvirModel = DvirCache.load(dvirId);
		dvir = dvirModel.getDvir();
		// Watches the stored report; it is registered in onResume, unregistered in onPause, and
		// reports changes through onValueChanged.
		dvirLoader = new ModelObserver<Dvir>(activity.getContentResolver(), dataManager.getDvirProvider(), dvir, this);

        // Reuse the pdf fragment if it is already attached, otherwise add a new one
        FragmentManager fm = getFragmentManager();
        pdfFragment = (DvirPdfFragment) fm.findFragmentByTag(PDF_FRAGMENT_TAG);
        if (pdfFragment == null) {
            pdfFragment = DvirPdfFragment.newInstance();
            pdfFragment.setListener(this);
            // Added without a container, so the PDF fragment has no view; the tag lets a later
            // attach find the same instance.
            fm.beginTransaction().add(pdfFragment, PDF_FRAGMENT_TAG).commit();
        }

        // Application-context resolver, used to register the point observer in onResume and to
        // unregister it in onPause.
        contentResolver = getAppContext().getContentResolver();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(AppResources.Layout.dvir_point_finish_fragment, container, false);


		// create a custom arrayAdapter for the items in the list
		pointAdapter = new DvirPointAdapter(this.getActivity(), AppResources.Layout.bigger_font_list_item, dvirPoints);
		ListView pointsList = (ListView)v.findViewById(AppResources.ViewIds.inspListMissed);
		pointsList.setAdapter(pointAdapter);

		// find all of our views
		conditionGroup = (RadioGroup) v.findViewById(AppResources.ViewIds.dvirCondition);
		defectsCorrectedButton = (RadioButton) v.findViewById(AppResources.ViewIds.defectsCorrected);
		satisfactoryButton = (RadioButton) v.findViewById(AppResources.ViewIds.conditionSatisfactory);
		unsatisfactoryButton = (RadioButton) v.findViewById(AppResources.ViewIds.conditionUnsatisfactory);
		generalCommentEdit = (EditText)v.findViewById(AppResources.ViewIds.generalComment);
		commentWordCountView = (TextView)v.findViewById(AppResources.ViewIds.comment_word_count);
		startTimeView = (TextView) v.findViewById(AppResources.ViewIds.inspStartTimeTv);
		elapsedTimeView = (TextView) v.findViewById(AppResources.ViewIds.inspElapsedTimeTv);
		itemsInspectedView = (TextView) v.findViewById(AppResources.ViewIds.inspItemsInspectedTv);
		remainingItemsHeader = (TextView) v.findViewById(AppResources.ViewIds.inspRemainingItemsHeader);
		signatureImage = (ImageView)v.findViewById(AppResources.ViewIds.inspFinishSignatureIV);
		ImageView btnChangeSignature = (ImageView)v.findViewById(AppResources.ViewIds.btnChangeSignature);
		remainingItemsContainer = (LinearLayout) v.findViewById(AppResources.ViewIds.inspItemsRemainingContainter);
		finishItemsScroll = (NestedScrollView)v.findViewById(AppResources.ViewIds.svFinishItems);
		toastView = (TextView)v.findViewById(AppResources.ViewIds.toast_view);


		// set our listeners
		btnChangeSignature.setOnClickListener(this);

		// Lets the list scroll inside the NestedScrollView: from press to release the parent is
		// barred from intercepting the gesture.
		pointsList.setOnTouchListener((listView, event) -> {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Disallow ScrollView to intercept touch events.
					finishItemsScroll.requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					// Allow ScrollView to intercept touch events.
					finishItemsScroll.requestDisallowInterceptTouchEvent(false);
					break;
			}

			// Handle ListView touch events.
			return false;
		});

		// finish items click listener
		pointsList.setOnItemClickListener((parent, ListItem, position, id)->{
			// The position indexes dvirPoints, the same list the adapter shows, so the tapped row
			// maps straight to its point and area.
			DvirPoint dvirPoint = dvirPoints.get(position);
			long areaId = dvirPoint.getDvirAreaId();
			DvirArea area = dvirModel.getArea(areaId);

			// In multi-pane the host must be a PerformDvirActivity. Otherwise the caller gets both
			// localId values under these keys with result code 101.
			if (multiPane) {
				((PerformDvirActivity)getActivity()).selectArea(area);
			} else {
				Intent i = new Intent();
				i.putExtra("dvirId", dvir.getLocalId());
				i.putExtra("dvirAreaId", area.getLocalId());
				getActivity().setResult(101, i);
				getActivity().finish();
			}
		});

		// Seeded from the stored report; saveDvir copies the field back into the report on every
		// save.
		generalCommentEdit.setText(dvir.getGeneralComments());
		generalCommentEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count){}

			@Override
			public void afterTextChanged (Editable s)
			{
				// The counter shows the comment's character length: "Brakes ok" shows 9/1200.
				int wordCount = generalCommentEdit.getText().length();
				commentWordCountView.setText(wordCount + "/1200");
			}
		});
		// Losing focus is the comment's own save trigger; other saves also pick up the current
		// text, because saveDvir copies it in.
		generalCommentEdit.setOnFocusChangeListener((View info, boolean hasFocus) ->{
       		if (!hasFocus) {
                saveDvir();
            }
		});

		// Handed to the host activity below as its finish action; the params are not read.
		final ActionCallback actionCallback = new ActionCallback() {
			@Override
			public void onClick(Object... params) {
				// Reasons are reported in order: signature missing, then already certified, then
				// no condition selected.
				if (!certifiable) {
					if (dvir.getSignature() == null) {
						Toast.makeText(getActivity(), "The signature field is required", Toast.LENGTH_LONG).show();
					} else if (dvir.getStatus() == DvirStatus.CERTIFIED) {
						Toast.makeText(getActivity(), "Error: this inspection report is certified", Toast.LENGTH_LONG).show();
                    } else if (conditionSelected) {
                        return;
                    }
					else {
						Toast.makeText(getActivity(), "Please make a selection below the comment field", Toast.LENGTH_LONG).show();
					}
					return;
				}

				//check for storage permission
				boolean haveStoragePermission = PermissionRequester.isGranted(getActivity(), PermissionGroup.Storage);

				if (!haveStoragePermission) {

					PermissionRequester permissionRequester = new PermissionRequester(getActivity());
					permissionRequester.requestPermissions(new PermissionGroup[] {PermissionGroup.Storage}, 3,

							new PermissionCallback() {
								@Override
								public void onPermissionsGranted(int requestCode, List<PermissionGroup> permissionsGranted) {
									confirmCertify();
								}

								@Override
								public void onPermissionsDenied(int requestCode, List<PermissionGroup> permissionsDenied){
								}

							});
				} else {
					confirmCertify();
				}
			}
		};

		Activity activity = getActivity();
		// The callback is handed over only when the host is one of these two activities; for any
		// other host none is registered here.
		if (activity != null) {
			if (activity instanceof DvirPointFinishActivity) {
				((DvirPointFinishActivity) activity).setClickListener(actionCallback);
			} else if (activity instanceof PerformDvirActivity) {
				((PerformDvirActivity)activity).setFinishListener(actionCallback);
			}
		}

		return v;
	}

	private void refreshView() {
		boolean hasSelection = false;
		// Showing the stored condition is no choice of the driver's: the listener is set again below.
		conditionGroup.setOnCheckedChangeListener(null);
		if (dvir.getEquipmentCondition() != null) {
			switch (dvir.getEquipmentCondition()) {
				case DEFECTS_CORRECTED:
					conditionGroup.check(defectsCorrectedButton.getId());
					break;
				case SATISFACTORY:
					conditionGroup.check(satisfactoryButton.getId());
					break;
				case UNSATISFACTORY:
					conditionGroup.check(unsatisfactoryButton.getId());
					break;
			}
			// hasSelection becomes conditionSelected, which updateCertifiable reads later in this
			// method through updateItemList.
			hasSelection = true;
		} else {
			conditionGroup.clearCheck();
		}
        conditionSelected = hasSelection;

		// On a certified report, tapping the comment offers the uncertify dialog and hides the
		// keyboard.
		generalCommentEdit.setOnClickListener(v-> {
			if (dvir.isCertified()) {
				showUncertifyDialog();
				DeviceUtils.hideKeyboard(generalCommentEdit);
			}
		});

		// Each radio button gets a listener that swallows touches while the report is certified,
		// so the condition can't change without uncertifying first.
		unsatisfactoryButton.setOnTouchListener(createTouchListener());
		satisfactoryButton.setOnTouchListener(createTouchListener());
		defectsCorrectedButton.setOnTouchListener(createTouchListener());

		// Set after the stored value is shown, so only the driver's own choices set
		// conditionSelected and save the report.
		conditionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            conditionSelected = true;
            if (checkedId == defectsCorrectedButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.DEFECTS_CORRECTED);
            } else if (checkedId == satisfactoryButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.SATISFACTORY);
            } else if (checkedId == unsatisfactoryButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.UNSATISFACTORY);
            }
            saveDvir();
        });

		if (dvir.getSignature() != null) {
			// The signature is decoded from its file path on every refresh.
			Bitmap b = BitmapFactory.decodeFile(dvir.getSignature().getPath(), null);
			signatureImage.setImageBitmap(b);
		}
		// updateElapsedTime queues the next tick; for a certified report stopTimer below removes
		// it, leaving the elapsed time fixed at end minus start.
		updateElapsedTime();
		updateItemList();

		if (dvir.isCertified()) {
			stopTimer();
		} else {
			startTimer();
		}
	}

	/**
	 * A new listener per button; returning true consumes the touch, so the radio button is not
	 * checked.
	 */
	private View.OnTouchListener createTouchListener()
	{

		return new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event){
				   boolean retval = false;
					if (dvir.isCertified())
					{
						showUncertifyDialog();
						retval = true;
					}
				return retval;
				}
			};

	}

	@Override
	public void onResume() {
		super.onResume();
		dvirLoader.register();
		// notifyForDescendants is false, so only notifications on this exact point URI arrive.
		contentResolver.registerContentObserver(VtContract.DvirPoint2.CONTENT_URI, false, contentObserver);
		// refreshView runs on each resume, which restarts the timer for an uncertified report
		// after onPause stopped it.
		refreshView();



	}

	@Override
	public void onPause() {
		super.onPause();
        dvirLoader.unregister();
		contentResolver.unregisterContentObserver(contentObserver);
		// Dropping the queued ticks ends the 500 ms update loop while the screen is hidden.
		stopTimer();
	}

	@Override
	public boolean handleMessage(Message msg) {
		updateElapsedTime();
		return true;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.ViewIds.btnChangeSignature) {
            if (dvir.isCertified()) {
                showUncertifyDialog();
            } else {
                // A certified report must be uncertified first; otherwise the signature screen's
                // result comes back under ACTIVITY_GET_SIGNATURE.
                startActivityForResult(new Intent(getActivity(), SignatureActivity.class), ACTIVITY_GET_SIGNATURE);
            }
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Activity activity;
		int stringRes;

		switch (requestCode) {
            case ACTIVITY_GET_SIGNATURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The signature activity returns a URI string under this key, which
                    // attachSignature stores.
                    String uri = data.getExtras().getString("EXTRA_SIGNATURE_RESULT_KEY");
                    attachSignature(uri);
                    activity = getActivity();
                    stringRes = AppResources.StringResources.change_signature_success_message;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    activity = getActivity();
                    stringRes = AppResources.StringResources.no_signature_found;
                } else {
                    // Any other result code returns without a toast.
                    return;
                }
                Toast.makeText(activity, getString(stringRes), Toast.LENGTH_LONG).show();
                break;
            // Result of the certify confirmation dialog, which targets this fragment with this
            // code.
            case ACTIVITY_CERTIFY_DVIR:
                if (resultCode == Activity.RESULT_OK) {
                    certify();
                }
                break;
            case ACTIVITY_UNCERTIFY_DVIR:
                if (resultCode == Activity.RESULT_OK) {
                    // certifiable is set to true directly, then saveDvir recomputes it from the
                    // cleared end time, the IN_PROGRESS status and the current points.
                    certifiable = true;
                    startTimer();
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(AppResources.StringResources.message_dvir_uncertified), Toast.LENGTH_LONG);
                    toast.show();
                    dvir.setEndTime(null);
                    dvir.setStatus(DvirStatus.IN_PROGRESS);
                    saveDvir();
                }
                break;
		default:
			return;
		}
	}

	private void confirmCertify() {
		// With a certify message the user confirms in a dialog whose result arrives as
		// ACTIVITY_CERTIFY_DVIR; without one the report is certified at once.
		String certifyMessage = dvir.getCertifyMessage();
		if (certifyMessage != null) {

			DialogFragment confirm = ConfirmDialog.newInstance(
					getResources().getString(AppResources.StringResources.certify_dvir),
					certifyMessage,
					null);
			confirm.setTargetFragment(this, ACTIVITY_CERTIFY_DVIR);
			confirm.show(getFragmentManager(), "CertifyLogDialog");
		} else {
			certify();
		}
	}

	private void updateItemList() {
		boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(activity);
		dvirPoints.clear();
		dvirPoints.addAll(dvirModel.getIncompletePoints());
		int totalItemCount = dvirModel.getPointCount();
		// The completed count is derived: 20 points with 3 incomplete shows 17/20 and a toast for
		// 3 remaining items.
		int completedItemCount = totalItemCount - dvirPoints.size();
		pointAdapter.notifyDataSetChanged();
		// Container, header and toast all hide once no point is incomplete.
		remainingItemsContainer.setVisibility(dvirPoints.isEmpty() ? View.GONE : View.VISIBLE);
		remainingItemsHeader.setVisibility(dvirPoints.isEmpty() ? View.GONE : View.VISIBLE);
		toastView.setVisibility(dvirPoints.isEmpty() ? View.GONE : View.VISIBLE);
		toastView.setText(String.format(getString(AppResources.StringResources.dvir_finish_remaining_items_toast), dvirPoints.size()));
		itemsInspectedView.setText(completedItemCount + "/" + totalItemCount);
		startTimeView.setText(TimeUtils.formatUsDateTimeFullYear(dvir.getStartTime(), is24HourFormat));
        // Runs last, after dvirPoints and conditionSelected are current.
        updateCertifiable();
	}

	private void updateCertifiable() {
        // Certification needs all four: no incomplete points, a signature, a status other than
        // CERTIFIED, and a chosen condition.
        certifiable = dvirPoints.isEmpty() && dvir.getSignature() != null && dvir.getStatus() != DvirStatus.CERTIFIED && conditionSelected;
    }

	private void startTimer() {
		// Queues an immediate tick that starts the handleMessage chain.
		timerHandler.sendEmptyMessage(0);
	}

	private void updateElapsedTime() {
		DateTime endTime;
		// A certified report measures up to its saved end time; otherwise the clock runs to now.
		if (dvir.isCertified())
		{
			endTime = dvir.getEndTime();
		}else {
			endTime = DateTime.now();
		}
		Period p = new Period(dvir.getStartTime(), endTime);
		// Zero years, months, weeks and days are dropped, hours and minutes take two digits and
		// seconds always print: 1 h 5 min 3 s prints 01:05:03.
		String elapsedTime = periodFormatter.print(p);
		elapsedTimeView.setText(elapsedTime);
		timerHandler.sendEmptyMessageDelayed(0, 500);
	}

	private void stopTimer() {
		// Removes every pending message, whichever call queued it.
		timerHandler.removeCallbacksAndMessages(null);
	}

	private void certify() {
		// One timestamp serves as both the report's end time and the driver event's time.
		DateTime now = DateTime.now();
		dvir.setEndTime(now);
		dvir.setStatus(DvirStatus.CERTIFIED);
		saveDvir();

		// Joins the names of the forms' equipment with commas, skipping ids that resolve to no
		// asset: assets A and B give "A, B".
		String assetNames = StreamSupport.stream(dvir.getDvirForms())
				.map((Function<DvirForm, IAsset>) dvirForm -> assetManager.getAsset(dvirForm.getEquipmentId()))
				.filter((Predicate<IAsset>) Objects::nonNull).map((Function<IAsset, String>) IAsset::getName).collect(Collectors.joining(", "));

		Object[] objectArray = {dvir.getInspectionType().getLabel(getAppContext()), assetNames};
		// The completion note is filled with the inspection type label and the asset names, in
		// that order.
		String completionNote = String.format(getAppContext().getString(AppResources.StringResources.dvir_completion_note), objectArray);

		// Vehicle bus data comes from the latest sticky VbusDataHolder event on the default
		// EventBus.
		VbusData vbus = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
		DriverEvent dvirComplete = new DriverEvent(getUserSession(), vbus, completionNote, now);
		dvirComplete.logDriverEvent();
		// Generation ends in onSuccess or onFailure, through the listener set when the PDF
		// fragment was created.
		pdfFragment.setDvir(dvir).startGeneration();
	}

	private void showUncertifyDialog() {

		// At most one uncertify dialog is open: an earlier one is dismissed first.
		if (dialogFragment != null) {
			dialogFragment.dismiss();
			dialogFragment = null;
		}

		dialogFragment = ConfirmDialog.newInstance(getResources().getString(AppResources.StringResources.uncertify_dvir),
				getResources().getString(AppResources.StringResources.warning_confirm_uncertify_dvir), null);
		// Its result comes back to onActivityResult as ACTIVITY_UNCERTIFY_DVIR.
		dialogFragment.setTargetFragment(this, ACTIVITY_UNCERTIFY_DVIR);
		dialogFragment.show(getFragmentManager(), "UnCertifyInspectionDialog");
	}

	private void attachSignature(String signatureUri) {
		// The URI is also kept as the driver's or the mechanic's default signature, chosen by
		// inspector type.
		if (dvir.getInspectorType() == InspectorType.DRIVER) {
			getUserPreferences().setDriverSignature(signatureUri);
		}
		if (dvir.getInspectorType() == InspectorType.MECHANIC) {
			getUserPreferences().setMechanicSignature(signatureUri);
		}
		String signatureFileName = dataManager.buildFileName(dvir);
		Media media = new Media(DeviceUtils.toUri(signatureUri));
		// The report gets a Media built from the URI; saveDvir persists it and recomputes
		// certifiable.
		dvir.setSignature(media);
		saveDvir();
	}

	/**
	 * Request codes shared by startActivityForResult and the target-fragment dialogs, routed in
	 * onActivityResult.
	 */
	static final int ACTIVITY_CERTIFY_DVIR = 2;
	static final int ACTIVITY_UNCERTIFY_DVIR = 4;
	static final int ACTIVITY_GET_SIGNATURE = 1;
	private static final String PDF_FRAGMENT_TAG = "pdfDvirFragment";
	private DvirManager dataManager;
	private DvirCache dvirModel;
	/**
	 * Incomplete points shown in the list, refilled in place by updateItemList.
	 */
	private List<DvirPoint> dvirPoints = new ArrayList<DvirPoint>();
    private DvirPointAdapter pointAdapter;
	private Dvir dvir;
	private LinearLayout remainingItemsContainer;
	private TextView startTimeView,elapsedTimeView,itemsInspectedView,remainingItemsHeader;
	private RadioGroup conditionGroup;
	private RadioButton defectsCorrectedButton,satisfactoryButton,unsatisfactoryButton;
	private EditText generalCommentEdit;
	private TextView commentWordCountView;
	private ImageView signatureImage;
	private NestedScrollView finishItemsScroll;
	private DvirPdfFragment pdfFragment;
	private SyncManager syncManager;
	private ContentResolver contentResolver;
	private ModelObserver<Dvir> dvirLoader;
	private TextView toastView;
	/**
	 * Bound to the looper of the thread that creates the fragment; its messages go to
	 * handleMessage.
	 */
	private Handler timerHandler = new Handler(this);
	private AssetManager assetManager;
	private DialogFragment dialogFragment;
	private boolean multiPane;
	/**
	 * True once a condition is stored or picked; one of the four inputs to certifiable.
	 */
	private boolean conditionSelected = false;
	private PeriodFormatter periodFormatter = new org.joda.time.format.PeriodFormatterBuilder().appendYears().appendSuffix(":").appendMonths().appendSuffix(":").appendWeeks().appendSuffix(":").appendDays().appendSuffix(":").printZeroIfSupported().minimumPrintedDigits(2).appendHours().appendSuffix(":").appendMinutes().appendSuffix(":").printZeroAlways()
			.appendSeconds().toFormatter();
	/**
	 * The Handler makes change callbacks arrive on the looper of the creating thread.
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Only point changes matter here: the cache is saved and the view rebuilt, which
			// recounts the remaining items.
			if (uri.equals(VtContract.DvirPoint2.CONTENT_URI)) {
				dvirModel.saveDvir();
				refreshView();
			}
		}
	};
	/**
	 * Starts true until updateItemList, run from refreshView, computes it.
	 */
	private boolean certifiable = true;

	/**
	 * Backed by the same list as dvirPoints and read by position.
	 */
	private class DvirPointAdapter extends ArrayAdapter {
		List<DvirPoint> points;

		DvirPointAdapter(Context applicationContext, int layoutId,
						 List<DvirPoint> pointList) {
			super(applicationContext, layoutId, pointList);
			points = pointList;
		}

		@Override
		public Object getItem(int position ) {
			return getPoint(position);
		}

		public DvirPoint getPoint( int position )
		{
			return points.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused; a new one is inflated from the layout given to the
			// constructor.
			View item = convertView;

			DvirPoint point = getPoint(position);
			DvirArea area = dvirModel.getArea(point.getDvirAreaId());

			if (item == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = inflater.inflate(AppResources.Layout.bigger_font_list_item, null);
			}

			TextView text = (TextView) item.findViewById(android.R.id.text1);
			// Each row reads "area - point": area Cab and point Horn give "Cab - Horn".
			text.setText(area.getName() + " - " + point.getName());

			return item;
		}
	}

	/**
	 * The PDF is done. This requests an incremental sync, returns the report's localId and
	 * finishes, using the activity saved in onAttach.
	 */
	@Override
	public void onSuccess(Dvir dvir) {
		Toast.makeText(getAppContext(), getAppContext().getString(AppResources.StringResources.successfully_certified), Toast.LENGTH_LONG).show();
		syncManager.requestDvirSync(SyncType.INCREMENTAL_SYNC, getUserSession());
		Bundle bundle = new Bundle();
		// The id comes from the field, which holds the report this screen saved.
		bundle.putLong("EXTRA_DVIR_FINISH_ID", this.dvir.getLocalId());
		Intent intent = new Intent();
		intent.putExtras(bundle);

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	public void onFailure(Dvir model) {
		// A failed PDF reverts the certification: end time cleared, status back to IN_PROGRESS,
		// saved and redrawn, which restarts the timer.
		dvir.setEndTime(null);
		dvir.setStatus(DvirStatus.IN_PROGRESS);
		saveDvir();
		refreshView();
	}

	@Override
	public void onValueChanged(long id, long date) {

		// The changed report is reloaded from storage and redrawn.
		dvir = dataManager.getDvir(id);
		refreshView();

		// The single-pane warning is suppressed while a PDF is being generated.
		final boolean isPdfFragmentBusy = pdfFragment != null && pdfFragment.isGenerating();
		if (!multiPane && !isPdfFragmentBusy) {
			InfoDialog dialog = InfoDialog.newInstance(
					getString(AppResources.StringResources.warning_dvir_updated_title),
					getString(AppResources.StringResources.warning_dvir_updated_message),
					getString(AppResources.StringResources.ok), null);
			dialog.show(getFragmentManager(), null);
		}
	}

	private void saveDvir()
	{
			// The comment text is copied in on every save, so a condition or signature change also
			// stores the current comment.
			dvir.setGeneralComments(generalCommentEdit.getText().toString());
			dataManager.saveDvir(dvir);
			// Resetting the cache keeps the model that refreshView reads in step with what was
			// saved.
			dvirModel.reset(dvir);
            updateCertifiable();
	}

}
