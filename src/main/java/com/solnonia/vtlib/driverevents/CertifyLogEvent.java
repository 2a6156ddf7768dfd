/*
 * Records a driver's certification of one log date. Certification numbering continues from the
 * newest earlier certification of that date and is capped at 9. The note is fixed at construction:
 * it is empty when the day's daily log is already certified, and otherwise it names the date.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class CertifyLogEvent extends BaseLogEvent {

    private final LocalDate certificationDate;
    private final String certificationNote;

    @Override
    public EventType getEventType() {
        return EventType.Certify;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        // The scan runs newest first and stops at the first record with the same date. Example: a
        // previous count of 3 gives 4; a previous count of 9 gives 10, which is capped to 9.
        int certificationCount = 1;
        List<IDriverHos> historyList = this.getHosAlgorithm().getAllDriverHos();

        // Continue numbering from the most recent certification of the same date
        for (int idx = historyList.size() - 1; idx >= 0; idx--) {
            IDriverHos h = historyList.get(idx);
            if (h.getCertificationDate() != null && Objects.equals(this.certificationDate, h.getCertificationDate())) {
                certificationCount = h.getCertificationCount() + 1;
                break;
            }
        }

        certificationCount = Math.min(certificationCount, 9);
        // The passed eventType is ignored, so the record is always built as Certify.
        DriverHistory.Builder builder = super.buildDriverHistory(EventType.Certify).setRecordOrigin(RecordOrigin.Driver).setCertificationDate(this.certificationDate).setCertificationCount(certificationCount).setNote(this.certificationNote);
        return builder;
    }

    public CertifyLogEvent(IUserSession userSession, VbusData vbusData, LocalDate certificationDate, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.certificationDate = certificationDate;
        // The daily log is read during construction, so the note reflects the certified state at
        // that moment.
        IDriverDaily daily = this.getHosContainer().getAlgorithm().getDailyForDate(this.certificationDate);
        this.certificationNote = daily.isCertified() ? "" : "Certified log for " + this.certificationDate.toString("MMM dd, yyyy");
    }
}
