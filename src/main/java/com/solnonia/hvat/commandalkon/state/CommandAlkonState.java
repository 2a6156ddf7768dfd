/*
 * Models a driver's work cycle as ten states, each with a fixed successor: OSV goes to DLI and
 * then ISV. From LDS the cycle runs through TJB, AJB, POU, WSH, TPL and IYD and back to LDS. Each
 * state can return a reason why moving to its successor is blocked, built from the latest GPS fact
 * and the user's work order; null means the move is allowed. tryAdvance combines requiresCheck and
 * getBlockReason to decide an automatic move. advance reports the new state through the command
 * messenger without storing it; CommandAlkonStateService stores the returned value.
 */
package com.solnonia.hvat.commandalkon.state;

import android.content.ContentResolver;
import android.database.Cursor;

import org.locationtech.jts.geom.Point;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.gps2.PointInPolygon;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public enum CommandAlkonState
{

    /**
     * Driver Log In is stable and checked. It moves to ISV once the latest valid GPS position lies
     * inside any zone read from the Zone2 provider.
     */
    DLI("Driver Log In")
    {
        public String getBlockReason(IUserSession userSession)
        {
            VtApplication app = VtApplication.getInstance();
            AppComponent component = app.getAppComponent();
            Fact fact = component.getFactManager().findLatest();
            ContentResolver resolver = app.getContentResolver();
            // Reads every zone row from the content provider. With no zones the loop never returns
            // null, so the state stays blocked.
            Cursor c = resolver.query(VtContract.Zone2.CONTENT_URI, null, null, null, null);
            List<Zone> zonesList = component.getZoneDao().readList(c);

            // A missing or invalid fact and a position outside all zones give the same
            // incorrect-plant message, filled with the label of the next state, In Service.
            if (fact != null && !fact.isGpsInvalid()) {
                Point location = (Point) fact.getPosition();
                for (Zone zone : zonesList) {
                    // Tests the zones in list order and returns as soon as one contains the
                    // position.
                    boolean inside = PointInPolygon.isInside(location.getX(), location.getY(), zone);
                    if (inside) {
                        return null;
                    }
                }
                return String.format(app.getString(AppResources.StringResources.error_incorrect_plant), new Object[] { next().getLabel() });
            }

            return String.format(app.getString(AppResources.StringResources.error_incorrect_plant), new Object[] { next().getLabel() });
        }

        public boolean requiresCheck()
        {
            return true;
        }

        public CommandAlkonState next()
        {
            return ISV;
        }

        public boolean isStable()
        {
            return true;
        }
    },

    /**
     * In Service is not checked, so tryAdvance never leaves it. Its block reason only requires an
     * active work order for the user.
     */
    ISV("In Service")
    {
        public String getBlockReason(IUserSession userSession)
        {
            boolean exists = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences()) != null;
            if (!exists) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }

            return null;
        }

        public boolean requiresCheck()
        {
            return false;
        }

        public CommandAlkonState next()
        {
            return LDS;
        }

        public boolean isStable()
        {
            return true;
        }
    },

    /**
     * Loading is checked against the work order's fromPlant zone.
     */
    LDS("Loading")
    {
        public String getBlockReason(IUserSession userSession)
        {
            WorkOrder workOrder = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences());
            Fact fact = VtApplication.getInstance().getAppComponent().getFactManager().findLatest();
            // Checks run in this order: missing work order first, then an absent or invalid GPS
            // fact, then an unresolvable fromPlant zone, and only then the position test.
            if (workOrder == null) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }
            else {
                if (fact != null && !fact.isGpsInvalid()) {
                    Zone zone = VtApplication.getInstance().getAppComponent().getWorkOrderManager().getZoneByPlantId(workOrder, "fromPlant");
                    if (zone == null) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_unknown_plant_for_work_order), new Object[] { next().getLabel() });
                    }

                    Point location = (Point) fact.getPosition();
                    boolean inside = PointInPolygon.isInside(location.getX(), location.getY(), zone);
                    // A block reason is returned while the position is inside the fromPlant zone,
                    // so tryAdvance moves on to TJB only once the position is outside it.
                    if (inside) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_location_currently_unknown), new Object[] { next().getLabel() });
                    }
                } else {
                    return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_location_currently_unknown), new Object[] { next().getLabel() });
                }

                return null;
            }
        }

        public boolean requiresCheck()
        {
            return true;
        }

        public CommandAlkonState next()
        {
            return TJB;
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * To Job passes once the distance reported by distanceToJobSite for the latest fact is at most
     * 1000.
     */
    TJB("To Job")
    {
        public String getBlockReason(IUserSession userSession)
        {
            WorkOrder workOrder = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences());
            Fact fact = VtApplication.getInstance().getAppComponent().getFactManager().findLatest();

            if (workOrder == null) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }
            else {
                if (fact != null && !fact.isGpsInvalid()) {
                    float distance = VtApplication.getInstance().getAppComponent().getWorkOrderManager().distanceToJobSite(workOrder, fact);
                    // Blocks only when the distance is strictly over 1000: a distance of exactly
                    // 1000 passes and 1000.5 blocks. The message receives the integer 1000 and the
                    // On Job label.
                    if (distance > 1000F) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_current_location_at_work_order_distance),
                                new Object[] { Integer.valueOf(1000), next().getLabel() });
                    }
                } else {
                    return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_location_currently_unknown), new Object[] { next().getLabel() });
                }

                return null;
            }
        }

        public boolean requiresCheck()
        {
            return true;
        }

        public CommandAlkonState next()
        {
            return AJB;
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * On Job is unchecked and keeps the default null block reason, so only an explicit state
     * change moves it on.
     */
    AJB("On Job")
    {
        public boolean requiresCheck()
        {
            return false;
        }

        public CommandAlkonState next()
        {
            return POU;
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * Pour is unchecked like AJB, and its successor is WSH.
     */
    POU("Pour")
    {
        public boolean requiresCheck()
        {
            return false;
        }

        public CommandAlkonState next()
        {
            return WSH;
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * Wash passes once the distance to the job site is outside the blocking range below.
     */
    WSH("Wash")
    {
        public String getBlockReason(IUserSession userSession)
        {
            WorkOrder workOrder = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences());
            Fact fact = VtApplication.getInstance().getAppComponent().getFactManager().findLatest();
            if (workOrder == null) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }
            else {
                if (fact != null && !fact.isGpsInvalid()) {
                    float distance = VtApplication.getInstance().getAppComponent().getWorkOrderManager().distanceToJobSite(workOrder, fact);
                    // Blocks while the distance lies in [0, 1200): 500 blocks and 1200 passes. A
                    // negative distance also passes, since it falls outside this range.
                    if (distance >= 0.0F && distance < 1200F) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_current_location_left_work_order_distance),
                                new Object[] { Integer.valueOf(1200), next().getLabel() });
                    }
                } else {
                    return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_location_currently_unknown), new Object[] { next().getLabel() });
                }

                return null;
            }
        }

        public boolean requiresCheck()
        {
            return true;
        }

        public CommandAlkonState next()
        {
            return TPL;
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * To Plant requires the position to be inside the work order's toPlant zone, the opposite of
     * the LDS test.
     */
    TPL("To Plant")
    {
        public String getBlockReason(IUserSession userSession)
        {
            WorkOrder workOrder = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences());
            Fact fact = VtApplication.getInstance().getAppComponent().getFactManager().findLatest();
            if (workOrder == null) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }
            else {
                if (fact != null && !fact.isGpsInvalid()) {
                    Zone zone = VtApplication.getInstance().getAppComponent().getWorkOrderManager().getZoneByPlantId(workOrder, "toPlant");
                    if (zone == null) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_unknown_plant_for_work_order), new Object[] { next().getLabel() });
                    }

                    Point location = (Point) fact.getPosition();
                    boolean inside = PointInPolygon.isInside(location.getX(), location.getY(), zone);
                    if (!inside) {
                        return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_current_location_not_within_geofence),
                                new Object[] { next().getLabel() });
                    }
                } else {
                    return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_location_currently_unknown), new Object[] { next().getLabel() });
                }

                return null;
            }
        }

        public boolean requiresCheck()
        {
            return true;
        }

        public CommandAlkonState next()
        {
            return IYD;
        }

        // Completes the active work order and syncs it before leaving this state
        public CommandAlkonState advance(IUserSession userSession)
        {
            IUserPreferences prefs = userSession.getPreferences();
            AppComponent component = VtApplication.getInstance().getAppComponent();
            WorkOrder workOrder = component.getWorkOrderManager().findWorkOrderForUser(prefs);
            // With no active work order nothing is completed, but the state still moves to IYD.
            if (workOrder != null) {
                // now() is called twice, so the completed and stop times can differ slightly. The
                // total time worked runs from the actual start time to the completed time.
                workOrder.setCompletedTime(DateTime.now());
                workOrder.setActualStopTime(DateTime.now());
                workOrder.setTotalTimeWorked(new Duration(workOrder.getActualStartTime(), workOrder.getCompletedTime()));
                // The DIRTY rest state is saved by update2 before the sync request, so the
                // incremental sync sees the completed order.
                workOrder.setRestState(RestState.DIRTY);

                component.getWorkOrderDao().update2(workOrder);
                component.getSyncManager().requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, userSession);
            }

            // super.advance sends IYD through the command messenger only after the work order has
            // been saved.
            return super.advance(userSession);
        }

        public boolean isStable()
        {
            return false;
        }
    },

    /**
     * At Plant is stable and unchecked. Its successor loops back to LDS for the next load.
     */
    IYD("At Plant")
    {
        public String getBlockReason(IUserSession userSession)
        {
            WorkOrder workOrder = VtApplication.getInstance().getAppComponent().getWorkOrderManager().findWorkOrderForUser(userSession.getPreferences());
            if (workOrder == null) {
                return String.format(VtApplication.getInstance().getString(AppResources.StringResources.error_active_ticket_required), new Object[] { next().getLabel() });
            }

            return null;
        }

        public boolean requiresCheck()
        {
            return false;
        }

        public CommandAlkonState next()
        {
            return LDS;
        }

        public boolean isStable()
        {
            return true;
        }
    },

    /**
     * Out of Service is the fallback that CommandStatePrefs returns. It is unchecked, so leaving
     * it needs an explicit change, and its successor is DLI.
     */
    OSV("Out of Service")
    {
        public boolean requiresCheck()
        {
            return false;
        }

        public CommandAlkonState next()
        {
            return DLI;
        }

        public boolean isStable()
        {
            return true;
        }
    };

    /**
     * Display text shown on the test buttons and inserted into block messages.
     */
    private String          label;

    /**
     * True lets tryAdvance move on its own when getBlockReason returns null. False means the state
     * changes only by explicit request.
     */
    public abstract boolean requiresCheck();

    public abstract CommandAlkonState next();

    /**
     * Returns true for DLI, ISV, IYD and OSV and false for the rest.
     */
    public abstract boolean isStable();

    private CommandAlkonState(String label)
    {
        this.label = label;
    }

    /**
     * Sends the successor through setState and returns it; the caller must store it. TPL overrides
     * this to close its work order first.
     */
    public CommandAlkonState advance(IUserSession userSession)
    {
        CommandAlkonState newState = next();
        setState(userSession, newState);
        return newState;
    }

    // Advances on its own only for states that require the check and have no block reason
    public CommandAlkonState tryAdvance(IUserSession userSession)
    {
        // requiresCheck runs first and short-circuits, so the GPS, provider and work-order lookups
        // run only for checked states. For example, WSH at distance 1300 returns TPL, while ISV
        // always returns itself.
        return requiresCheck() && getBlockReason(userSession) == null ? advance(userSession) : this;
    }

    private void setState(IUserSession userSession, CommandAlkonState state)
    {
        // Sends only the constant name, such as TPL, not the label.
        VtApplication.getInstance().getAppComponent().getCommandMessenger().sendState(userSession, state.name());
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Default used by AJB, POU and OSV, which do not override it.
     */
    public String getBlockReason(IUserSession userSession)
    {
        return null;
    }

}
