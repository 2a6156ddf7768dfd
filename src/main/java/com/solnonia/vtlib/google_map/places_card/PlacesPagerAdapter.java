/*
 * Serves a fixed list of prebuilt views as pager pages, using each view itself as the page key and
 * the list size as the page count.
 */
package com.solnonia.vtlib.google_map.places_card;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class PlacesPagerAdapter extends PagerAdapter {

    private List<? extends View> viewList;
    private Context context;

    public PlacesPagerAdapter(List<? extends View> viewList, Context context) {
        this.viewList = viewList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects are the views themselves, so a page matches only when the object equals the
        // view.
        return object.equals(view);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view at that position from the container, so the position must lie within
        // the list.
        container.removeView(viewList.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return viewList.get(position);
    }
}
