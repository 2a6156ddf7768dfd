/*
 * Controller for a map bottom card that shows one point of interest. It looks up its child views
 * once from the given root, fills them from PoiData, and draws a row of recent weigh or parking
 * status cells. Callers build it with the card root and call showPoi to bind and slide the card
 * in; setReviewCount, setDieselPrice and setParkingStatuses may follow, and hide or a downward
 * swipe slides it out. The type given to showPoi (0 weigh station, 1 or 2 parking, and 2 also
 * diesel price) is kept for refreshParkingStatuses. Screen sizes are read in delayed runnables
 * posted on the card's views, so width and height lag behind the calls that request them.
 */
package com.solnonia.vtlib.google_map;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.ActivityTracker;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry;
import com.solnonia.vtlib.google_map.placehistory.PlaceHistoryClient;
import com.solnonia.vtlib.google_map.reviewpark.ReviewParkRequester;
import com.solnonia.vtlib.google_map.listeners.UpdateListener;
import com.solnonia.vtlib.poi.data.PoiData;
import com.solnonia.vtlib.poi.parking.ParkingResult;
import com.solnonia.vtlib.poi.enums.ParkingSpotStatus;
import com.solnonia.vtlib.poi.widget.ParkingStatusView;
import com.solnonia.vtlib.util.DeviceUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class PoiCardView {

    private static final String weighStationLabel = "weigh station";
    private static final String parkingLabel = "parking";
    /**
     * Holds no members; it exists only as the shared Companion instance.
     */
    public static final Companion companion = new Companion(null);
    private View view;
    /**
     * Screen width and height as last written by the delayed runnables in updateDimensions and
     * setParkingStatuses; both stay 0 until one of those runnables has run.
     */
    private int width;
    private int height;
    /**
     * True from showPoi until hide or a qualifying swipe clears it.
     */
    private boolean expanded;
    private LinearLayout itemLayoutContainer;
    private TextView tvTitle;
    private TextView tvLocation;
    private TextView tvRating;
    private TextView tvReviews;
    private TextView tvDistance;
    private ImageView ivDirection;
    private TextView tvPrice;
    private LinearLayout llLastParkingStatus;
    private LinearLayout llKnowMore;
    private View divider0;
    private LinearLayout llParkingStatusWrapper;
    private TextView tvNoParkingStatus;
    private View divider2;
    private TextView stateTitle;
    /**
     * Last list passed to setParkingStatuses, or a fresh empty list after bindPoi;
     * refreshParkingStatuses redraws from it.
     */
    private List<ParkingResult> statusList = new ArrayList<>();
    /**
     * Type from the last showPoi call only; setParkingStatuses takes its own type argument and
     * does not update this field, so a refresh always redraws with the showPoi type.
     */
    private int statusType;

    /**
     * These static accessors let the anonymous runnables read private state through the outer
     * instance. This one throws UninitializedPropertyAccessException if bindViews never assigned
     * the wrapper.
     */
    public static final LinearLayout getParkingStatusWrapper(PoiCardView poiCard) {
        LinearLayout wrapper = poiCard.llParkingStatusWrapper;
        if (wrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
        }
        return wrapper;
    }

    /**
     * Read when the refresh runnable runs, not when it is posted, so a list or type replaced
     * within the 200 ms delay is what gets drawn.
     */
    public static final List getStatusList(PoiCardView poiCard) {
        return poiCard.statusList;
    }

    public static final int getStatusType(PoiCardView poiCard) {
        return poiCard.statusType;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * Views are bound eagerly here, so every id looked up in bindViews must exist under the given
     * root or construction fails.
     */
    public PoiCardView(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.view = view;
        this.bindViews();
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Stores the screen size 200 ms later on the container's message queue, using whichever
     * activity is on top at that moment. Type 2 stores dims[1] as width and dims[0] as height; any
     * other type stores them the other way round.
     */
    public final void updateDimensions(final int type) {
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        itemLayoutContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] dims = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.getTopActivity());
                if (type == 2) {
                    PoiCardView.this.setWidth(dims[1]);
                    PoiCardView.this.setHeight(dims[0]);
                } else {
                    PoiCardView.this.setWidth(dims[0]);
                    PoiCardView.this.setHeight(dims[1]);
                }

            }
        }, 200L);
    }

    /**
     * Each findViewById result is checked, so a missing id throws IllegalStateException carrying
     * the lookup expression, and each cast throws ClassCastException if the layout uses a
     * different widget type. The pull-down arrow is only made visible here and is not kept as a
     * field.
     */
    public final void bindViews() {
        // The same null check repeats before every lookup; view is assigned once in the
        // constructor and nothing in this class clears it.
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        View found = view.findViewById(R.id.pull_down_arrow);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById<I…ew>(R.id.pull_down_arrow)");
        ImageView arrowDownView = (ImageView) found;
        arrowDownView.setVisibility(View.VISIBLE);

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.item_layout_container);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(R.id.item_layout_container)");
        itemLayoutContainer = (LinearLayout) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_title);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…acks.vtlib.R.id.tv_title)");
        tvTitle = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_location);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…s.vtlib.R.id.tv_location)");
        tvLocation = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_score);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…acks.vtlib.R.id.tv_score)");
        tvRating = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_reviews);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…ks.vtlib.R.id.tv_reviews)");
        tvReviews = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_distance);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…s.vtlib.R.id.tv_distance)");
        tvDistance = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.iv_direction);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c….vtlib.R.id.iv_direction)");
        ivDirection = (ImageView) found;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_price);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…acks.vtlib.R.id.tv_price)");
        tvPrice = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.ll_last_parking_status);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…d.ll_last_parking_status)");
        llLastParkingStatus = (LinearLayout) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.ll_know_more);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c….vtlib.R.id.ll_know_more)");
        llKnowMore = (LinearLayout) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.divider0);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…acks.vtlib.R.id.divider0)");
        divider0 = found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.ll_parking_status_wrapper);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…l_parking_status_wrapper)");
        llParkingStatusWrapper = (LinearLayout) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.tv_no_parking_status);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(c…id.tv_no_parking_status)");
        tvNoParkingStatus = (TextView) found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.divider2);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(R.id.divider2)");
        divider2 = found;

        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }
        found = view.findViewById(R.id.state_title);
        Intrinsics.checkExpressionValueIsNotNull(found, "this.view.findViewById(R.id.state_title)");
        stateTitle = (TextView) found;
    }

    /**
     * The slide-out animation is attached before the container goes GONE. This path clears
     * expanded without notifying any listener, unlike the swipe path, which also calls onUpdate.
     */
    public final void hide() {
        this.slideOut();
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        itemLayoutContainer.setVisibility(View.GONE);
        this.expanded = false;
    }

    /**
     * The data is bound first, then the container is made visible and the slide-in is attached,
     * and the card is marked expanded.
     */
    public final void showPoi(PoiData poiData, FragmentManager fm, int type) {
        Intrinsics.checkParameterIsNotNull(poiData, "poiData");
        Intrinsics.checkParameterIsNotNull(fm, "fm");
        this.bindPoi(poiData, fm);
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        itemLayoutContainer.setVisibility(View.VISIBLE);
        this.slideIn();
        this.expanded = true;
        // Types 0, 1 and 2 set the section title; any other value leaves whatever title text was
        // already there, although statusType still records it.
        switch (type) {
            case 0:
                if (stateTitle == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("stateTitle");
                }
                stateTitle.setText("LAST WEIGH STATUS");
                break;
            case 1:
            case 2:
                if (stateTitle == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("stateTitle");
                }
                stateTitle.setText("LAST PARKING STATUS");
        }

        statusType = type;
        // The status cells are reset to the empty message until setParkingStatuses supplies data.
        // bindPoi has just done the same reset, so this repeats it.
        if (llParkingStatusWrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
        }
        llParkingStatusWrapper.setVisibility(View.GONE);
        if (tvNoParkingStatus == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvNoParkingStatus");
        }
        tvNoParkingStatus.setVisibility(View.VISIBLE);
        // The price row is hidden for every type. Type 2 then shows it again at once with N/A
        // through setDieselPrice(0.0), and a later call with a real price overwrites that text.
        if (tvPrice == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPrice");
        }
        tvPrice.setVisibility(View.GONE);
        if (type == 2) {
            this.setDieselPrice(0.0D);
        }

    }

    /**
     * Translates the container from one container height below its place up to its place over 50
     * ms. The height is the last laid-out height, so a container that was never laid out gives 0
     * and no visible movement. setAnimation only attaches the animation as the next one to play,
     * unlike startAnimation.
     */
    private final void slideIn() {
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        float height = itemLayoutContainer.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0.0F, 0.0F, height, 0.0F);
        anim.setDuration(50L);
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        itemLayoutContainer.setAnimation(anim);
    }

    /**
     * Mirror of slideIn: it moves the container from its place down by its own height over 50 ms.
     */
    private final void slideOut() {
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        float height = itemLayoutContainer.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0.0F, 0.0F, 0.0F, height);
        anim.setDuration(50L);
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }
        itemLayoutContainer.setAnimation(anim);
    }

    /**
     * A new listener replaces the previous one on every bind, so the direction icon always targets
     * the POI bound last.
     */
    private final void setupDirectionClick(final PoiData poiData, final FragmentManager fragmentManager) {
        if (ivDirection == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ivDirection");
        }
        ivDirection.setOnClickListener(new JumpMapClickListener(poiData, fragmentManager));
    }

    /**
     * The divider is hidden only when the top activity is in portrait. In landscape this method
     * leaves the divider's visibility as it was.
     */
    private final void setupKnowMoreClick(final PoiData poiData) {
        if (llKnowMore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("llKnowMore");
        }
        llKnowMore.setOnClickListener(new PointDetailsClickListener(poiData));
        if (!DeviceUtils.isLandscape(ActivityTracker.INSTANCE.getTopActivity())) {
            if (divider2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("divider2");
            }
            divider2.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the text fields and resets the state that belongs to one POI: the reviews label is
     * hidden, the status list is replaced and the empty-status message is shown. This clears
     * reviews and status cells left over from a previous POI, but it does not touch the price row.
     */
    public final void bindPoi(PoiData poiData, FragmentManager fm) {
        Intrinsics.checkParameterIsNotNull(poiData, "poiData");
        Intrinsics.checkParameterIsNotNull(fm, "fm");
        CharSequence text;
        CharSequence title = poiData.getPlace().getTitle();
        // A null or empty title falls back to the poi_no_title string from the application's
        // resources.
        if (title == null || title.length() == 0) {
            if (tvTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvTitile");
            }

            VtApplication application = VtApplication.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(application, "VtApplication.getInstance()");
            Context appContext = application.getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(appContext, "VtApplication.getInstance().applicationContext");
            text = appContext.getResources().getText(R.string.poi_no_title);
        } else {
            if (tvTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvTitile");
            }

            text = poiData.getPlace().getTitle();
        }

        tvTitle.setText(text);

        if (tvLocation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvLocation");
        }
        tvLocation.setText(poiData.getPlace().getFullAddress());
        if (tvRating == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvRating");
        }
        // Formats with the default locale, so a rating of 3.86 shows as 3.9, and as 3,9 in locales
        // that use a decimal comma.
        String format = "%.1f";
        Object[] args = new Object[]{poiData.getPlace().getRating()};
        String rating = String.format(format, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(rating, "java.lang.String.format(format, *args)");
        tvRating.setText(rating);

        if (tvReviews == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvReviews");
        }
        tvReviews.setVisibility(View.GONE);
        if (tvDistance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDistance");
        }
        // The mile unit is appended as fixed text to whatever getRoundedDistance returns.
        tvDistance.setText(poiData.getRoundedDistance() + " mi");
        // Assigns a new list rather than clearing the old one, so a list a caller passed in
        // earlier is left unmodified.
        statusList = new ArrayList<>();
        if (llParkingStatusWrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
        }
        llParkingStatusWrapper.setVisibility(View.GONE);
        if (tvNoParkingStatus == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvNoParkingStatus");
        }
        tvNoParkingStatus.setVisibility(View.VISIBLE);
        // Both click listeners are rebuilt with the new poiData, so neither keeps a reference to
        // the previous POI.
        this.setupDirectionClick(poiData, fm);
        this.setupKnowMoreClick(poiData);
    }

    /**
     * A count of zero or less changes nothing, so the label stays hidden as bindPoi left it; a
     * count of 5 shows "5 Reviews".
     */
    public final void setReviewCount(int count) {
        if (count > 0) {
            if (tvReviews == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvReviews");
            }

            tvReviews.setText(count + " Reviews");
            if (tvReviews == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvReviews");
            }

            tvReviews.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sentinel test uses exact double equality, so only those exact values print N/A. Any
     * other value shows two decimals in the default locale, for example 3.456 becomes 3.46. Both
     * branches make the row visible.
     */
    public final void setDieselPrice(double price) {
        // 0.0 and 999.99 mean that no price is known
        if (!(price == 0.0D) && !(price == 999.99D)) {
            String format = "%.2f";
            Object[] args = new Object[]{price};
            String formattedPrice = String.format(format, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(formattedPrice, "java.lang.String.format(format, *args)");
            if (tvPrice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPrice");
            }

            tvPrice.setText("DIESEL PRICES ： " + formattedPrice);
            if (tvPrice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPrice");
            }

            tvPrice.setVisibility(View.VISIBLE);
        } else {
            if (tvPrice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPrice");
            }

            tvPrice.setText("DIESEL PRICES ： N/A");
            if (tvPrice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPrice");
            }

            tvPrice.setVisibility(View.VISIBLE);
        }

    }

    /**
     * An empty list shows the empty message. Otherwise the old cells are removed at once and the
     * new ones are built 50 ms later on the wrapper's queue, which is when the screen size is
     * read. The type argument chooses the code mapping for this call only and is not stored.
     */
    public final void setParkingStatuses(final List<ParkingResult> parkingStatuses, final int type) {
        Intrinsics.checkParameterIsNotNull(parkingStatuses, "statusList");
        statusList = parkingStatuses;
        if (parkingStatuses.isEmpty()) {
            if (llParkingStatusWrapper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
            }

            llParkingStatusWrapper.setVisibility(View.GONE);
            if (tvNoParkingStatus == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvNoParkingStatus");
            }

            tvNoParkingStatus.setVisibility(View.VISIBLE);
        } else {
            if (llParkingStatusWrapper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
            }

            llParkingStatusWrapper.setVisibility(View.VISIBLE);
            if (tvNoParkingStatus == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvNoParkingStatus");
            }

            tvNoParkingStatus.setVisibility(View.GONE);
            if (llParkingStatusWrapper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
            }

            // Removal happens synchronously, so the wrapper stays empty for the 50 ms before the
            // runnable adds the new cells.
            llParkingStatusWrapper.removeAllViews();
            if (llParkingStatusWrapper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
            }

            llParkingStatusWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // In landscape the width and height are stored swapped, and the next lines
                    // take the height in landscape and the width otherwise, so the row width is
                    // dims[0] in both orientations.
                    int[] dims = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.getTopActivity());
                    if (DeviceUtils.isLandscape(ActivityTracker.INSTANCE.getTopActivity())) {
                        PoiCardView.this.setWidth(dims[1]);
                        PoiCardView.this.setHeight(dims[0]);
                    } else {
                        PoiCardView.this.setWidth(dims[0]);
                        PoiCardView.this.setHeight(dims[1]);
                    }

                    Log.d("mapdev", String.valueOf(DeviceUtils.isLandscape(ActivityTracker.INSTANCE.getTopActivity())));
                    int width = DeviceUtils.isLandscape(ActivityTracker.INSTANCE.getTopActivity()) ? PoiCardView.this.getHeight() : PoiCardView.this.getWidth();
                    // The row loses 17 dp on each side, then two 10 dp gaps, and the rest is split
                    // evenly. For example, with dims[0] at 1080 and a density where 17 dp is 51 px
                    // and 10 dp is 30 px: 1080 − 102 = 978, 978 − 60 = 918, so each cell is 306
                    // wide.
                    width -= DeviceUtils.dpToPx(17) * 2;
                    Log.d("mapdev", "H = " + PoiCardView.this.getHeight() + " W = " + PoiCardView.this.getWidth());
                    // three status cells per row
                    int singleWidth = (int) ((float) (width - DeviceUtils.dpToPx(10) * 2) / 3.0F);
                    // withIndex pairs each entry with its position in the full list, so entries
                    // that are skipped still use up an index.
                    Iterator iterator = CollectionsKt.withIndex((Iterable) parkingStatuses).iterator();

                    while (iterator.hasNext()) {
                        IndexedValue pair = (IndexedValue) iterator.next();
                        int index = pair.getIndex();
                        ParkingResult status = (ParkingResult) pair.getValue();
                        ParkingSpotStatus spotStatus = ParkingSpotStatus.LOTS_OF_SPOTS;
                        // Type 0 maps codes 0, 1 and 2. Types 1 and 2 both map codes 1, 2 and 3 to
                        // the same three states and only test them in a different order. Any other
                        // code or type keeps the default.
                        switch (type) {
                            case 0:
                                if (status.getStatus() == 0) {
                                    spotStatus = ParkingSpotStatus.CLOSED;
                                } else if (status.getStatus() == 1) {
                                    spotStatus = ParkingSpotStatus.OPEN_UPPER;
                                } else if (status.getStatus() == 2) {
                                    spotStatus = ParkingSpotStatus.ACTIVELY_MONITORED_UPPER;
                                }
                                break;
                            case 1:
                                if (status.getStatus() == 1) {
                                    spotStatus = ParkingSpotStatus.LOTS_OF_SPOTS_UPPER;
                                } else if (status.getStatus() == 2) {
                                    spotStatus = ParkingSpotStatus.SOME_SPOTS_UPPER;
                                } else if (status.getStatus() == 3) {
                                    spotStatus = ParkingSpotStatus.SPOT_IS_FULL_UPPER;
                                }
                                break;
                            case 2:
                                if (status.getStatus() == 3) {
                                    spotStatus = ParkingSpotStatus.SPOT_IS_FULL_UPPER;
                                } else if (status.getStatus() == 2) {
                                    spotStatus = ParkingSpotStatus.SOME_SPOTS_UPPER;
                                } else if (status.getStatus() == 1) {
                                    spotStatus = ParkingSpotStatus.LOTS_OF_SPOTS_UPPER;
                                }
                        }

                        // LOTS_OF_SPOTS stays only for unmapped codes, which are skipped
                        if (!spotStatus.equals(ParkingSpotStatus.LOTS_OF_SPOTS)) {
                            Context wrapperContext = PoiCardView.getParkingStatusWrapper(PoiCardView.this).getContext();
                            Intrinsics.checkExpressionValueIsNotNull(wrapperContext, "llParkingStatusWrapper.context");
                            ParkingStatusView statusView = new ParkingStatusView(wrapperContext, null, 0);
                            // Every mapped entry must carry an update time; otherwise
                            // NullPointerException is thrown inside the runnable, after any
                            // earlier cells have already been added.
                            String updatedAt = status.getUpdatedAt();
                            if (updatedAt == null) {
                                Intrinsics.throwNpe();
                            }
                            statusView.updateStatusForLevel(spotStatus, updatedAt, type);
                            // The WRAP_CONTENT width is overridden on the next line by the
                            // computed cell width, while the height stays wrap-content.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.width = singleWidth;
                            // List positions 0 and 1 get a 10 dp right margin, matching the two
                            // gaps subtracted from the row width. These positions count skipped
                            // entries too.
                            if (index < 2) {
                                params.rightMargin = DeviceUtils.dpToPx(10);
                            }

                            PoiCardView.getParkingStatusWrapper(PoiCardView.this).addView(statusView, params);
                        }
                    }

                }
            }, 50L);
        }

    }

    /**
     * Redraws after 200 ms using the stored list and the type from showPoi. Because
     * setParkingStatuses posts its own 50 ms delay, the cells are rebuilt about 250 ms after this
     * call, using the screen size at that time.
     */
    public final void refreshParkingStatuses() {
        if (llParkingStatusWrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("llParkingStatusWrapper");
        }

        llParkingStatusWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                PoiCardView.this.setParkingStatuses(PoiCardView.getStatusList(PoiCardView.this), PoiCardView.getStatusType(PoiCardView.this));
            }
        }, 200L);
    }

    /**
     * Delegates to the review requester with the bus, id and tag; the card keeps nothing from the
     * request.
     */
    public final void requestReview(EventBus eventBus, long operationId, final String tag) {
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
        Intrinsics.checkParameterIsNotNull(tag, "backString");
        ReviewParkRequester.INSTANCE.requestReview(eventBus, operationId, tag);
    }

    /**
     * Delegates to the place history client in the same way; no card state changes here.
     */
    public final void requestPlaceHistory(EventBus eventBus, long reference, String tag) {
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
        Intrinsics.checkParameterIsNotNull(tag, "backString");
        PlaceHistoryClient.INSTANCE.requestPlaceHistory(eventBus, reference, tag);
    }

    /**
     * Installs a touch listener that consumes every event on the container. The down position is
     * held in FloatRef objects so the anonymous listener can update values captured from this
     * method.
     */
    public final void setOnPoiCardTouchListener(final Context context, final UpdateListener listener) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(listener, "setOnPoiCardTouchListener");
        final Ref.FloatRef downX = new Ref.FloatRef();
        downX.element = 0.0F;
        final Ref.FloatRef downY = new Ref.FloatRef();
        downY.element = 0.0F;
        if (itemLayoutContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemLayoutContainer");
        }

        itemLayoutContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View iv, MotionEvent event) {
                Intrinsics.checkExpressionValueIsNotNull(event, "event");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX.element = event.getX();
                        downY.element = event.getY();
                        // Returning true on the down event is what makes the view receive the
                        // matching up event.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // a mostly vertical swipe down hides the card
                        float x = event.getX();
                        float y = event.getY();
                        ViewConfiguration vc = ViewConfiguration.get(context);
                        Intrinsics.checkExpressionValueIsNotNull(vc, "ViewConfiguration.get(context)");
                        // For example, with a scaled touch slop of 24 px, slop is 12, so the
                        // finger must end more than 12 px lower and less than 120 px to either
                        // side of where it went down.
                        int slop = vc.getScaledTouchSlop() / 2;
                        if (y - downY.element > (float) slop && Math.abs(x - downX.element) < (float) 10 * slop) {
                            // On every qualifying swipe the card hides first, then the listener is
                            // notified, then the map action is recorded.
                            hide();
                            listener.onUpdate();
                            MapActionRegistry.INSTANCE.runMapsAction06();
                        }
                    // The up case falls through to here, so every action, including moves and
                    // cancels, returns true.
                    default:
                        return true;
                }
            }
        });
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
