/*
 * Log event whose type, time, edit reason code, note and optional location all come from the
 * caller, written onto the driver history that BaseLogEvent builds.
 */
package com.solnonia.hos_integration.events;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.driverevents.BaseLogEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public class HosIntegrationEvent extends BaseLogEvent {
   private String editReasonCode;
   private String eventNote;
   private DateTime eventTime;
   private EventType eventType;
   private String location;

   /**
    * eventTime goes both to the base constructor and to the field that buildDriverHistory writes.
    * A null location leaves the base builder's location as it was.
    */
   public HosIntegrationEvent(String editReasonCode, String eventNote, DateTime eventTime, EventType eventType, String location, IUserSession user, VbusData vbusData) {
      super(user, vbusData, eventTime);
      this.editReasonCode = editReasonCode;
      this.eventNote = eventNote;
      this.eventTime = eventTime;
      this.eventType = eventType;
      this.location = location;
   }

   @Override
   protected EventType getEventType() {
      // Returns the type given at construction, so one class serves every event type.
      return this.eventType;
   }

   @Override
   protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
      // The base history is built first, then the caller's edit reason, event time and note are
      // set over it, and the caller's location when one is given.
      DriverHistory.Builder builder = super.buildDriverHistory(eventType).setEditReasonCode(this.editReasonCode).setEventTime(this.eventTime).setNote(this.eventNote);
      return this.location != null ? builder.setLocation(this.location) : builder;
   }
}
