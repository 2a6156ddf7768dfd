/*
 * Keeps one Dvir in memory for the whole process and gives fast lookup of its forms, areas and
 * points by localId. The constructor and reset both walk the tree form by form, then area by area,
 * then point by point, filling the indexes and recounting each area's completed points as they go.
 * updatePoint swaps a point into its area's list and then rebuilds every index from the Dvir.
 * Callers get the shared instance through load and must call clearInstance before a different Dvir
 * can be loaded.
 */
package com.solnonia.vtlib.form.perform;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide single cache of one Dvir. Forms, areas and points are indexed by localId.
 */
public class DvirCache
{

    /**
     * Shared by every caller of load until clearInstance sets it back to null.
     */
    private static DvirCache instance;
    private Dvir dvir;
    /**
     * Only callers change this flag, through setDirty; reset sets it back to false.
     */
    private boolean dirty;
    private LongSparseArray<DvirForm> formIndex;
    private LongSparseArray<DvirArea> areaIndex;
    private LongSparseArray<DvirPoint> pointIndex;
    /**
     * Filled by indexPoints with the points whose value is null or empty.
     */
    private LongSparseArray<DvirPoint> incompletePointIndex;

    /**
     * Once an instance exists, dvirId is not read at all, so every later call returns the Dvir
     * loaded first.
     */
    public static DvirCache load(long dvirId)
    {
        if (instance == null)
        {
            Dvir dvir = VtApplication.getInstance().getAppComponent().getDvirManager().getDvir(dvirId);
            instance = new DvirCache(dvir);
        }
        return instance;
    }

    public static void clearInstance()
    {
        if (instance != null)
            instance = null;
    }

    private DvirCache(Dvir dvir)
    {
        formIndex = new LongSparseArray<DvirForm>();
        areaIndex = new LongSparseArray<DvirArea>();
        pointIndex = new LongSparseArray<DvirPoint>();
        incompletePointIndex = new LongSparseArray<DvirPoint>();
        dirty = false;
        setDvir(dvir);
    }

    private void setDvir(Dvir dvir)
    {
        this.dvir = dvir;
        indexForms(dvir);
    }

    private void indexForms(Dvir dvir)
    {
        DvirForm form;
        // The for-update clause calls indexAreas(form) after each form is stored, so a form's
        // areas are indexed before the next form is read.
        for (Iterator iterator = dvir.getDvirForms().iterator(); iterator.hasNext(); indexAreas(form))
        {
            form = (DvirForm)iterator.next();
            formIndex.put(form.getLocalId(), form);
        }

    }

    private void indexAreas(DvirForm form)
    {
        DvirArea area;
        for (Iterator iterator = form.getAreas().iterator(); iterator.hasNext(); indexPoints(area))
        {
            area = (DvirArea)iterator.next();
            areaIndex.put(area.getLocalId(), area);
        }

    }

    private void indexPoints(DvirArea area)
    {
        int completedPoints = 0;
        DvirPoint point;
        // The for-update clause stores each point in pointIndex after the body runs, so pointIndex
        // gets every point, complete or not.
        for (Iterator iterator = area.getDvirPoints().iterator(); iterator.hasNext(); pointIndex.put(point.getLocalId(), point))
        {
            point = (DvirPoint)iterator.next();
            if (!TextUtils.isEmpty(point.getValue()))
                completedPoints++;
            else
                incompletePointIndex.put(point.getLocalId(), point);
        }

        // The count is values that are neither null nor empty; for example, values "true", "" and
        // null give 1.
        area.setCompletedPointsCount(completedPoints);
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * The indexes are cleared before re-indexing, so the rebuilt indexes hold only forms, areas
     * and points reachable from the given Dvir.
     */
    public DvirCache reset(Dvir dvir)
    {
        dirty = false;
        formIndex.clear();
        areaIndex.clear();
        pointIndex.clear();
        setDvir(dvir);
        return this;
    }

    public void saveDvir()
    {
        // Re-indexes the Dvir already held, which recounts each area's completed points from the
        // current values.
        reset(dvir);
    }

    public Dvir getDvir()
    {
        return dvir;
    }

    public List<DvirForm> getForms()
    {
        return dvir.getDvirForms();
    }

    public DvirForm getForm(long dvirFormId)
    {
        return formIndex.get(dvirFormId);
    }

    /**
     * Builds a new list on each call, with areas in form order and then in each form's list order.
     */
    public List<DvirArea> getAreas()
    {
        List<DvirArea> areas = new ArrayList<DvirArea>();
        for (Iterator iterator = getDvir().getDvirForms().iterator(); iterator.hasNext();)
        {
            DvirForm form = (DvirForm)iterator.next();
            areas.addAll(form.getAreas());
        }

        return areas;
    }

    public DvirArea getArea(long dvirAreaId)
    {
        return areaIndex.get(dvirAreaId);
    }

    public DvirPoint getPoint(long dvirPointId)
    {
        return pointIndex.get(dvirPointId);
    }

    /**
     * Replaces the point with the same localId in its area's list, then re-indexes so the area's
     * completed count follows the new value.
     */
    public void updatePoint(DvirPoint point)
    {
        // reset at the end clears and rebuilds pointIndex from the area lists, so this entry lasts
        // only if the point is also swapped into its area's list below.
        pointIndex.put(point.getLocalId(), point);
        if (areaIndex.get(point.getDvirAreaId()) != null)
        {
            DvirArea area = areaIndex.get(point.getDvirAreaId());
            for (int i = 0; i < area.getDvirPoints().size(); i++)
                if (((DvirPoint)area.getDvirPoints().get(i)).getLocalId() == point.getLocalId())
                {
                    area.getDvirPoints().set(i, point);
                    break;
                }

            // Stores the same area object under its own localId again; its point list has already
            // been changed in place.
            areaIndex.put(area.getLocalId(), area);
        }
        saveDvir();
    }

    /**
     * Computed from current values. LongSparseArray keeps keys sorted, so the list is in ascending
     * localId order.
     */
    public List<DvirPoint> getIncompletePoints()
    {
        List<DvirPoint> items = new ArrayList<DvirPoint>();
        for (int i = 0; i < pointIndex.size(); i++)
        {
            DvirPoint point = pointIndex.valueAt(i);
            // TextUtils.isEmpty treats both null and "" as empty, which matches the test in
            // indexPoints.
            if (TextUtils.isEmpty(point.getValue()))
                items.add(point);
        }

        return items;
    }

    public int getPointCount()
    {
        return pointIndex.size();
    }


}
