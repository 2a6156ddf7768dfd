/*
 * Custom LinearLayout that shows a parking status. It has a label with a coloured background and a
 * relative "time ago" text. The constructor inflates a layout into this view and caches its two
 * TextViews. After that, updateStatus or updateStatusForLevel takes a status and a timestamp
 * string, stores the status, and writes the label and the formatted elapsed time. A green, yellow
 * or red rounded background is set only for certain statuses, and which statuses count depends on
 * the level argument. The Kotlin-style getters throw if a TextView field is still null.
 */
package com.solnonia.vtlib.poi.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.poi.enums.ParkingSpotStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class ParkingStatusView extends LinearLayout {

   public static final ParkingStatusView.Companion Companion = new ParkingStatusView.Companion(null);
   public TextView tvStatusTime;
   public TextView tvStatusValue;
   /**
    * Starts as LOTS_OF_SPOTS. It is replaced by setStatus and by both update methods, and
    * getStatus is the only place that reads it. Changing it through setStatus does not redraw
    * anything.
    */
   private ParkingSpotStatus status;

   /**
    * initViews runs here, so both TextView fields are set before any getter or update call can
    * reach them. Those calls throw if the fields are still null.
    */
   public ParkingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      Intrinsics.checkParameterIsNotNull(context, "context");
      this.status = ParkingSpotStatus.LOTS_OF_SPOTS;
      this.initViews(context, attrs, defStyleAttr);
   }

   // Uses a null attribute set when bit 2 of the mask is set and a zero style when bit 4 is set.
   public ParkingStatusView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
   }

   public final ParkingSpotStatus getStatus() {
      return this.status;
   }

   public final void setStatus(ParkingSpotStatus status) {
      Intrinsics.checkParameterIsNotNull(status, "<set-?>");
      this.status = status;
   }

   /**
    * Throws an uninitialized-property exception rather than returning null. That can only happen
    * if the field was never assigned.
    */
   public final TextView getTvStatusTime() {
      TextView textView = this.tvStatusTime;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusTime");
      }

      return textView;
   }

   public final void setTvStatusTime(TextView textView) {
      Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
      this.tvStatusTime = textView;
   }

   public final TextView getTvStatusValue() {
      TextView textView = this.tvStatusValue;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
      }

      return textView;
   }

   public final void setTvStatusValue(TextView textView) {
      Intrinsics.checkParameterIsNotNull(textView, "<set-?>");
      this.tvStatusValue = textView;
   }

   /**
    * Inflates with attachToRoot true, so the layout's views become children of this LinearLayout.
    * That is why this.findViewById can find the two TextViews straight after.
    */
   private final void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
      LayoutInflater.from(context).inflate(AppResources.Layout.parking_status_view_layout, this, true);
      View view = this.findViewById(AppResources.ViewIds.tv_parking_status_time);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tv_parking_status_time)");
      this.tvStatusTime = (TextView)view;
      view = this.findViewById(AppResources.ViewIds.tv_parking_status_value);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tv_parking_status_value)");
      this.tvStatusValue = (TextView)view;
   }

   /**
    * The text is always replaced. The background changes only for the three statuses in the switch
    * below.
    */
   public final void updateStatus(ParkingSpotStatus status, String updatedAt) {
      Intrinsics.checkParameterIsNotNull(status, "status");
      Intrinsics.checkParameterIsNotNull(updatedAt, "updatedAt");
      this.status = status;
      // Parses updatedAt before any view is touched. A string that Joda-Time cannot parse throws,
      // and then neither text changes.
      CharSequence timeAgo = this.formatTimeAgo(updatedAt);
      TextView textView = this.tvStatusTime;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusTime");
      }

      textView.setText(timeAgo);
      textView = this.tvStatusValue;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
      }

      String label = status.getLabel();
      textView.setText(label);
      Context context;
      int drawableId;
      // Any status other than these three keeps the background from an earlier call, or the
      // layout's own background if none was set.
      switch(status) {
      case LOTS_OF_SPOTS:
         textView = this.tvStatusValue;
         if(textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
         }

         context = this.getContext();
         drawableId = AppResources.DrawableIds.bg_green_radius4;
         textView.setBackground(ContextCompat.getDrawable(context, drawableId));
         break;
      case SOME_SPOTS:
         textView = this.tvStatusValue;
         if(textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
         }

         context = this.getContext();
         drawableId = AppResources.DrawableIds.bg_yellow_radius4;
         textView.setBackground(ContextCompat.getDrawable(context, drawableId));
         break;
      case SPOT_IS_FULL:
         textView = this.tvStatusValue;
         if(textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
         }

         context = this.getContext();
         drawableId = AppResources.DrawableIds.bg_red_radius4;
         textView.setBackground(ContextCompat.getDrawable(context, drawableId));
      }

   }

   /**
    * Sets the time and label text the same way as updateStatus. The colour then depends on the
    * level as well as the status.
    */
   public final void updateStatusForLevel(ParkingSpotStatus status, String updatedAt, int level) {
      Intrinsics.checkParameterIsNotNull(status, "status");
      Intrinsics.checkParameterIsNotNull(updatedAt, "updatedAt");
      this.status = status;
      CharSequence timeAgo = this.formatTimeAgo(updatedAt);
      TextView textView = this.tvStatusTime;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusTime");
      }

      textView.setText(timeAgo);
      textView = this.tvStatusValue;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
      }

      String label = status.getLabel();
      textView.setText(label);
      // Level 0 maps OPEN_UPPER, ACTIVELY_MONITORED_UPPER and CLOSED to green, yellow and red.
      // Levels 1 and 2 map the *_UPPER spot statuses. Any other level, or a status outside the
      // matching group, leaves the background as it was.
      switch(level) {
      case 0:
         TextView statusView;
         Context context;
         int drawableId;
         switch(status) {
         case OPEN_UPPER:
            statusView = this.tvStatusValue;
            if(statusView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            context = this.getContext();
            drawableId = AppResources.DrawableIds.bg_green_radius4;
            statusView.setBackground(ContextCompat.getDrawable(context, drawableId));
            break;
         case ACTIVELY_MONITORED_UPPER:
            statusView = this.tvStatusValue;
            if(statusView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            context = this.getContext();
            drawableId = AppResources.DrawableIds.bg_yellow_radius4;
            statusView.setBackground(ContextCompat.getDrawable(context, drawableId));
            break;
         case CLOSED:
            statusView = this.tvStatusValue;
            if(statusView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            context = this.getContext();
            drawableId = AppResources.DrawableIds.bg_red_radius4;
            statusView.setBackground(ContextCompat.getDrawable(context, drawableId));
         }
         break;
      case 1:
      case 2:
         TextView valueView;
         switch(status) {
         case LOTS_OF_SPOTS_UPPER:
            valueView = this.tvStatusValue;
            if(valueView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            Context greenContext = this.getContext();
            int greenId = AppResources.DrawableIds.bg_green_radius4;
            valueView.setBackground(ContextCompat.getDrawable(greenContext, greenId));
            break;
         case SOME_SPOTS_UPPER:
            valueView = this.tvStatusValue;
            if(valueView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            Context yellowContext = this.getContext();
            int yellowId = AppResources.DrawableIds.bg_yellow_radius4;
            valueView.setBackground(ContextCompat.getDrawable(yellowContext, yellowId));
            break;
         case SPOT_IS_FULL_UPPER:
            valueView = this.tvStatusValue;
            if(valueView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvStatusValue");
            }

            Context redContext = this.getContext();
            int redId = AppResources.DrawableIds.bg_red_radius4;
            valueView.setBackground(ContextCompat.getDrawable(redContext, redId));
         }
      }

   }

   /**
    * Turns an ISO-style timestamp into text such as "3 days ago", using only the largest non-zero
    * unit.
    */
   private final CharSequence formatTimeAgo(String updatedAt) {
      long updatedMillis = (new DateTime(updatedAt)).getMillis();
      // Subtracting the parsed millis from now gives a DateTime whose millis value is the elapsed
      // time. A timestamp in the future gives a negative value.
      DateTime elapsed = DateTime.now().minus(updatedMillis);
      Intrinsics.checkExpressionValueIsNotNull(elapsed, "minus");
      long elapsedMillis = elapsed.getMillis();
      // Each unit is the remainder after the next larger unit, divided by its own size. Take 90
      // minutes (5,400,000 ms): hours = 5,400,000 / HOUR_IN_MILLIS = 1, and minutes = 1,800,000 /
      // MINUTE_IN_MILLIS = 30.
      long years = elapsedMillis / 31104000000L;
      long months = elapsedMillis % 31104000000L / 2592000000L;
      long weeks = elapsedMillis % 2592000000L / DateUtils.WEEK_IN_MILLIS;
      long days = elapsedMillis % DateUtils.WEEK_IN_MILLIS / DateUtils.DAY_IN_MILLIS;
      long hours = elapsedMillis % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS;
      long minutes = elapsedMillis % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
      long seconds = elapsedMillis % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
      String result;
      // The first positive unit wins, so the 90-minute example gives "1 hrs ago" and the 30
      // minutes are dropped. There is no singular form, so one unit still reads "1 years", "1
      // days" and so on.
      if(years > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(years);
         result = builder.append(" years ago").toString();
      } else if(months > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(months);
         result = builder.append(" months ago").toString();
      } else if(weeks > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(weeks);
         result = builder.append(" weeks ago").toString();
      } else if(days > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(days);
         result = builder.append(" days ago").toString();
      } else if(hours > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(hours);
         result = builder.append(" hrs ago").toString();
      } else if(minutes > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append("");
         builder.append(minutes);
         result = builder.append(" mins ago").toString();
      } else if(seconds > 0) {
         result = seconds + " secs ago";
      } else {
         // Reached when under one second has passed. Also reached for a future timestamp, because
         // Java's truncating division makes every unit zero or negative.
         result = "just now";
      }

      return result;
   }

   /**
    * Holds no state or methods. The marker constructor only calls the private one.
    */
   public static final class Companion {

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
