/*
 * Records a Login event with the note "ELD Connection". Before recording, it returns null without
 * recording in AOBRD mode unless the event type's numeric type is 1. When the session is online it
 * posts a sticky EventTypeRecord, and when the preference asks for it it may open a dialog
 * offering a switch to intrastate rules. That dialog appears only for a locked, online session in
 * an IFTA state, on a US 60/7 or 70/8 cycle, with no duty after the cycle start.
 */
package com.solnonia.vtlib.driverevents;

import android.content.Intent;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.hos.constants.HosConstants;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.dialogs.SwitchToIntrastateDialogActivity;
import com.solnonia.vtlib.events.EventTypeRecord;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.gps.GpsLocation;

import java.io.Serializable;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Days;

public final class LoginEvent extends BaseLogEvent {

   @Override
   public EventType getEventType() {
      return EventType.Login;
   }

   @Override
   protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
      DriverHistory.Builder builder = super.buildDriverHistory(eventType).setNote("ELD Connection");
      return builder;
   }

   @Override
   public IDriverHistory logDriverEvent() {
      // Returning null here skips the sticky post, the intrastate check and the base recording,
      // including the service log entry.
      if (Objects.equals(this.getRegulationMode(), RegulationMode.AOBRD) && this.getEventType().getType() != 1) {
         return null;
      }

      if(this.getUserSession().isOnline()) {
         // Sticky, so a subscriber registered later still receives the latest login event type.
         EventBus.getDefault().postSticky(new EventTypeRecord(this.getEventType()));
      }

      if(this.getUserPreferences().getShouldPerformIntrastateCheck()) {
         // The check runs before the login is recorded, so the HOS records it reads do not yet
         // include this login.
         this.checkIntrastateSwitch();
      }

      return super.logDriverEvent();
   }

   // Offers switching to intrastate rules when the driver has had no duty outside the current jurisdiction during the cycle
   private final void checkIntrastateSwitch() {
        GpsLocation gpsLocation = this.getAppState().getGpsLocation();
        IftaJurisdiction jurisdiction = IftaStateLocator.findState(gpsLocation.getLatitude(), gpsLocation.getLongitude());
        IftaState currentJurisdiction = jurisdiction != null ? jurisdiction.getState() : null;
        if (HosExceptionChecks.isIftaState(currentJurisdiction) && this.getUserSession().isLocked() && this.getUserSession().isOnline()) {
            IDriverDaily currentDaily = this.getHosAlgorithm().getDriverDaily(DateTime.now());
            IDriveLimits driveLimits = currentDaily.getDriveLimits(this.getHosAlgorithm().getCountry());
            Days cycleDaysPeriod = driveLimits.getCycleDays();
            int cycleDays = cycleDaysPeriod.getDays();
            IHosAlgorithm hosAlgorithm = this.getHosAlgorithm();
            // The cycle starts at the daily log cycleDays before today's log date. Example: an
            // 8-day cycle on the 10th reads the daily log of the 2nd.
            DateTime cycleStart = hosAlgorithm.getDailyForDate(currentDaily.getLogDate().minusDays(cycleDays)).getStartDateTime();
            IDriverHos todayDutyHos = this.getHosAlgorithm().getDriverHos();
            // True when the current duty record's time is not after the cycle start.
            boolean noDutyToday = !todayDutyHos.getEventTime().isAfter(cycleStart);
            IDriverHos lastDriverHosDuty = this.getHosAlgorithm().getPreviousDriverHos();
            // If a previous record exists, its IFTA state must also match the current one. If the
            // previous record has the undefined time, noDutyToday alone decides.
            if (!lastDriverHosDuty.getEventTime().isEqual(HosConstants.UNDEFINED_TIME) ? noDutyToday & Objects.equals(lastDriverHosDuty.getIftaState(), currentJurisdiction) : noDutyToday) {
                if (Objects.equals(currentDaily.getCycle(this.getUserPreferences().getCountry()), Cycle.US60hr7days) || Objects.equals(currentDaily.getCycle(this.getUserPreferences().getCountry()), Cycle.US70hr8days)) {
                    Intent intent = new Intent(this.getAppContext(), SwitchToIntrastateDialogActivity.class);
                    // The current IFTA state goes to the dialog as the ARG_STATE extra.
                    intent.putExtra("ARG_STATE", (Serializable)currentJurisdiction);
                    intent.addFlags(335544320);
                    this.getAppContext().startActivity(intent);
                }
            }
        }

    }

    public LoginEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

}
