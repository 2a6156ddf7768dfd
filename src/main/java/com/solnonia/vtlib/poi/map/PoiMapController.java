/*
 * Positions and styles a Google map around a current location and keeps a record of its zoom and
 * center. The caller first sets resources, context and the current location through the setters.
 * applyLayoutCamera then picks a zoom from the screen size and orientation, shifts the center by a
 * zoom-scaled latitude offset, and stores the resulting zoom and camera target. The camera change
 * listener keeps those two stored values current as the user zooms or drags. highlightMarkers
 * selects or deselects markers on the main thread by matching each marker's numeric snippet
 * against a set of ids.
 */
package com.solnonia.vtlib.poi.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.poi.callback.VoidCallback;
import com.solnonia.vtlib.poi.data.PoiData;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PoiMapController {
  private static final double WIDE_RADIUS = 259105.0;
  private static final int NO_INDEX = -1;
  private static final int MARKER_NORMAL = 0;
  private static final int MARKER_SELECTED = 1;
  private static final int LAYOUT_SMALL = 0;
  private static final int LAYOUT_LARGE = 1;
  private static final int SPAN_MEDIUM = 2;
  private static final int SPAN_LARGE = 3;
  private static final int ORIENTATION_NONE = 0;
  private static final int ORIENTATION_PORTRAIT = 1;
  private static final int STATE_NONE = 0;
  private static final int STATE_SET = 1;
  private static final int STATE_EXTRA = 2;
  private static final double NEAR_RADIUS = 50;
  private static final double FAR_RADIUS = 80467.2;
  /**
   * MIN_ZOOM 7 is used for small screens and as the fuel station and parking zoom; MAX_ZOOM 8.5 is
   * used for large portrait screens, and 8.0 for large landscape ones.
   */
  private static final float MIN_ZOOM = 7;
  private static final float MAX_ZOOM = 8.5F;
  private static final int MARKER_ID_LIMIT = 30;

  private static final int ZOOM_THRESHOLD = 20;

  /**
   * Holds no state and only forwards to the private constants; its constructor is private, so the
   * shared constants field is its only instance.
   */
  public static final class MapConstants {
    private MapConstants() {
    }

    public final float getMinZoom() {
      return PoiMapController.getMIN_ZOOM();
    }

    public final float getMaxZoom() {
      return PoiMapController.getMAX_ZOOM();
    }

    public final int getMarkerNormal() {
      return PoiMapController.getMARKER_NORMAL();
    }

    public final int getMarkerSelected() {
      return PoiMapController.getMARKER_SELECTED();
    }

    public final int getLayoutSmall() {
      return PoiMapController.getLAYOUT_SMALL();
    }

    public final int getLayoutLarge() {
      return PoiMapController.getLAYOUT_LARGE();
    }

    public final int getSpanMedium() {
      return PoiMapController.getSPAN_MEDIUM();
    }

    public final int getSpanLarge() {
      return PoiMapController.getSPAN_LARGE();
    }

    public final int getOrientationNone() {
      return PoiMapController.getORIENTATION_NONE();
    }

    public final int getOrientationPortrait() {
      return PoiMapController.getORIENTATION_PORTRAIT();
    }

    public final int getStateNone() {
      return PoiMapController.getSTATE_NONE();
    }

    public final int getStateSet() {
      return PoiMapController.getSTATE_SET();
    }

    /**
     * Returns 30, the same value getLimit returns.
     */
    public final int getMarkerIdLimit() {
      return PoiMapController.getMARKER_ID_LIMIT();
    }

    public final int getZoomThreshold() {
      return PoiMapController.getZOOM_THRESHOLD();
    }

    public final double getNearRadius() {
      return PoiMapController.getNEAR_RADIUS();
    }

    public final double getFarRadius() {
      return PoiMapController.getFAR_RADIUS();
    }

    // Most place ids sent in one fuel price or parking request.
    public final int getLimit() {
      return PoiMapController.getMARKER_ID_LIMIT();
    }
  }

  /**
   * Marker tags of the parking and fuel maps. The parking tags equal the server's parking status
   * (1 lots, 2 some, 3 full). The parking and fuel station tags also name the screen's mode.
   */
  public static final class MarkerTags {
    private MarkerTags() {
    }

    public static int getParkingGrayTag() { return 0; }

    public static int getParkingGreenTag() { return 1; }

    public static int getParkingYellowTag() { return 2; }

    public static int getParkingRedTag() { return 3; }

    public static int getFuelStationTag() { return 4; }

    public static int getFuelPriceTag() { return 5; }

    public static int getParkingTag() { return 6; }

    /**
     * parkingState and getParkingMode both return 6, the parking tag, while fuelState returns 4,
     * the fuel station tag.
     */
    public static int parkingState() { return getParkingTag(); }

    public static int fuelState() { return getFuelStationTag(); }

    public static int getParkingMode() { return getParkingTag(); }

    /**
     * Bubble sizes 0 and 1 are the same numbers as the gray and green parking tags, so the two
     * kinds of value can't be told apart by number alone.
     */
    public static int getNormalPriceBubble() { return 0; }

    public static int getBigPriceBubble() { return 1; }

    /**
     * The circle radius and both zooms reuse FAR_RADIUS and MIN_ZOOM, and both marker caps reuse
     * the 30 limit, so changing one of those constants changes these too.
     */
    public static double getCircleRadius() { return FAR_RADIUS; }

    public static float getFuelStationZoom() { return MIN_ZOOM; }

    public static float getParkingZoom() { return MIN_ZOOM; }

    public static int getMaxFuelPriceMarkers() { return MARKER_ID_LIMIT; }

    public static int getMaxParkingMarkers() { return MARKER_ID_LIMIT; }
  }
  /**
   * applyLayoutCamera reads the zoom bounds and state values through this instance.
   */
  public static final MapConstants constants = new MapConstants();

  /**
   * baseMap and googleMap are set by the constructor; resources, context and currentLatLng start
   * null and must be set through the setters before the camera and style methods read them.
   */
  public BaseGoogleMap baseMap;
  public List<PoiData> poiList;
  public Resources resources;
  public LatLng currentLatLng;
  public Context context;
  public GoogleMap googleMap;
  /**
   * Last known camera zoom and center, first stored by applyLayoutCamera and then updated by the
   * camera change listener.
   */
  private float zoom;
  private LatLng lastCenterLatLng;

  /**
   * Camera moves go through the BaseGoogleMap wrapper, while listeners and styling also use the
   * raw map.
   */
  public PoiMapController(GoogleMap mMap) {
    googleMap = mMap;

    baseMap = new BaseGoogleMap(mMap);
  }

  /**
   * Has an empty body, so resuming does no map work here.
   */
  public void onResume() {

  }

  /**
   * Loads the raw map_style resource only in night mode; in day mode the map's current style is
   * left as it is, and no day style is applied here.
   */
  public final void applyNightMapStyle() {
    int uiMode = resources.getConfiguration().uiMode;
    boolean isNightMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

    if (isNightMode) {
      googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));
    }
  }

  /**
   * In portrait this zooms in half a level and shifts south through calcCenterLatLngAlt; otherwise
   * it zooms out half a level and shifts north through calcCenterLatLngInverse. For example,
   * zoomLevel 8.0 in landscape gives zoom 7.5 and raises the latitude by 170/256 - 0.05 =
   * 0.6140625.
   */
  public final void adjustCameraForOrientation(float zoomLevel, LatLng lastCenterLatLng) {
    if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      baseMap.setZoom(zoomLevel + 0.5f);

      // Uses the zoom read back from baseMap, whereas the landscape branch passes zoomLevel itself
      // to the offset calculation.
      LatLng centerLatLng = calcCenterLatLngAlt(lastCenterLatLng, baseMap.getZoom(), 0.05);

      baseMap.moveCamera(centerLatLng);
    } else {
      baseMap.setZoom(zoomLevel - 0.5f);

      LatLng centerLatLng = calcCenterLatLngInverse(lastCenterLatLng, zoomLevel, 0.05);

      baseMap.moveCamera(centerLatLng);
    }
  }

  /**
   * Reads live from baseMap, unlike the zoom and lastCenterLatLng fields, which change only
   * through applyLayoutCamera, the listener or the setters.
   */
  public final LatLng getCameraTarget() {
    return baseMap.getCameraPosition().target;
  }

  public final float getCameraZoom() {
    return baseMap.getZoom();
  }

  public final void highlightMarkers(List<Long> ids) {
    final Ref.ObjectRef<Set<Long>> selectedIds = new Ref.ObjectRef<>();
    // Duplicate ids collapse into one entry in the set.
    selectedIds.element = CollectionsKt.toSet(ids);
    // Posting to the main looper runs the marker updates later on the UI thread, as the Maps API
    // requires, even when this is called from another thread.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      public final void run() {
        int i = 0;
        Iterable markers = (Iterable)baseMap.getMarkers();
        Iterator iterator = markers.iterator();

        while(iterator.hasNext()) {
          Object item = iterator.next();
          int index = i++;
          // i++ wraps to a negative value past Integer.MAX_VALUE, and this guard turns that into
          // an exception instead of a bad index.
          if (index < 0) {
            throw new ArithmeticException("Index overflow has happened.");
          }

          Marker marker = (Marker)item;
          // the marker at index 0 is left unchanged
          if (index != 0) {
            // Every later marker's snippet must hold a decimal long, or parseLong throws
            // NumberFormatException on the main thread; select and deselect receive the marker's
            // position in getMarkers order.
            String snippet = marker.getSnippet();
            long id = Long.parseLong(snippet);
            boolean isSelected = selectedIds.element.contains(id);
            if (!isSelected) {
              baseMap.deselectMarker(index);
            } else {
              baseMap.selectMarker(index);
            }
          }
        }

      }
    });
  }

  public void setCameraChangeListener() {
    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition cp) {
        // Boxing lets equals compare the stored zoom with cp.zoom exactly. "Zoom In" is logged
        // when the new zoom is larger, and then the new zoom is stored.
        if (cp != null && !Float.valueOf(getZoom()).equals(cp.zoom)) {
          Log.d("maptrace", (cp.zoom > getZoom()) ? "Zoom In" : "Zoom Out");
          setZoom(cp.zoom);
        }

        // lastCenterLatLng must already be non-null, which applyLayoutCamera ensures, or the first
        // camera change throws. Both checks run, so one change can log both a zoom and a drag.
        if (cp != null && !lastCenterLatLng.equals(cp.target)) {
          Log.d("maptrace", "Drag Map");
          setLastCenterLatLng(cp.target);
        }
      }
    });
  }

  public final void applyLayoutCamera(int state) {
    // True for large and xlarge screens, since the size values rise with screen size.
    boolean largeSize = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    LatLng latLng = currentLatLng;

    float zoom;
    // On small screens the zoom is 7, which gives bottomY = 170/128 = 1.328125. STATE_SET then
    // yields latitude - 1.328125 and STATE_NONE yields latitude - 1.028125; any other state leaves
    // the center on currentLatLng.
    if (!largeSize) {
      baseMap.setZoom(constants.getMinZoom());

      if (state == constants.getStateSet()) {
        latLng = calcCenterLatLng(currentLatLng, baseMap.getZoom(), 0.00);
      } else if (state == constants.getStateNone()) {
        latLng = calcCenterLatLng(currentLatLng, baseMap.getZoom(), 0.30);
      }

      baseMap.moveCamera(latLng);
    } else if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // On large portrait screens, if the zoom reads back as 8.5, bottomY is 0.6640625 -
      // 0.33203125 * 0.5 = 0.498046875, so the center sits 0.448046875 south of currentLatLng.
      baseMap.setZoom(constants.getMaxZoom());

      latLng = calcCenterLatLngAlt(currentLatLng, baseMap.getZoom(), 0.05);

      baseMap.moveCamera(latLng);
    } else {
      // On large landscape screens the zoom is 8.0 and the camera centers on currentLatLng with no
      // shift.
      baseMap.setZoom(constants.getMaxZoom() - 0.5f);
      baseMap.moveCamera(currentLatLng);
    }

    // Stores what the camera actually reports, so the listener compares later changes against it.
    zoom = baseMap.getZoom();
    this.zoom = zoom;

    LatLng target = baseMap.getCameraPosition().target;
    this.lastCenterLatLng = target;
  }

  /**
   * GoogleMap holds one click listener, so this replaces any earlier one; taps on markers do not
   * reach OnMapClickListener.
   */
  public final void setOnMapBlankClickListener(final VoidCallback onMapBlankClickListener) {
    baseMap.getMap().setOnMapClickListener(new MapClickForwarder(onMapBlankClickListener));
  }

  /**
   * Interpolates linearly between 170/2^n and 170/2^(n+1), so the offset halves with each whole
   * zoom level; zoom 7.5 gives 1.328125 - 0.6640625 * 0.5 = 0.99609375. The latitude moves south
   * by that offset, then north by near.
   */
  private LatLng calcCenterLatLng(LatLng latLng, float zoom, double near) {
    int mZoom = (int) zoom;

    double bottomY1 = 170 / Math.pow(2, mZoom); // starting y position on the screen given zoom level
    double bottomY2 = 170 / Math.pow(2, mZoom + 1);
    double bottomY = bottomY1 + (bottomY2 - bottomY1) * (zoom - mZoom);

    return new LatLng(latLng.latitude - bottomY + near, latLng.longitude);
  }

  /**
   * Computes the same value as calcCenterLatLng.
   */
  private LatLng calcCenterLatLngAlt(LatLng latLng, float zoom, double near) {
    int mZoom = (int) zoom;

    double bottomY1 = 170 / Math.pow(2, mZoom); // starting y position on the screen given zoom level
    double bottomY2 = 170 / Math.pow(2, mZoom + 1);
    double bottomY = bottomY1 + (bottomY2 - bottomY1) * (zoom - mZoom);

    return new LatLng(latLng.latitude - bottomY + near, latLng.longitude);
  }

  /**
   * Computes the same offset, written as a subtraction, but applies it the other way: the latitude
   * moves north by bottomY and south by near.
   */
  private LatLng calcCenterLatLngInverse(LatLng latLng, float zoom, double near) {
    int mZoom = (int) zoom;

    double bottomY1 = 170 / Math.pow(2, mZoom); // starting y position on the screen given zoom level
    double bottomY2 = 170 / Math.pow(2, mZoom + 1);
    double bottomY = bottomY1 - (bottomY1 - bottomY2) * (zoom - mZoom);

    return new LatLng(latLng.latitude + bottomY - near, latLng.longitude);
  }

  public final void setCurrentLatLng(LatLng currentLatLng) {
    this.currentLatLng = currentLatLng;
  }

  public final List<PoiData> getPoiList() {
    return this.poiList;
  }

  public final void setPoiList(List<PoiData> poiList) {
    this.poiList = poiList;
  }

  public final Resources getResources() {
    return this.resources;
  }

  public final void setResources(Resources resources) {
    this.resources = resources;
  }

  public final GoogleMap getMap() {
    return this.googleMap;
  }

  public final BaseGoogleMap getBaseMap() {
    return this.baseMap;
  }

  public final LatLng getCurrentLatLng() {
    return this.currentLatLng;
  }

  /**
   * setZoom and setLastCenterLatLng overwrite the values the camera listener compares against, so
   * the next camera change is judged against whatever is set here.
   */
  public final void setZoom(float zoom) {
    this.zoom = zoom;
  }

  public final float getZoom() {
    return this.zoom;
  }

  public final void setLastCenterLatLng(LatLng lastCenterLatLng) {
    this.lastCenterLatLng = lastCenterLatLng;
  }

  public final LatLng getLastCenterLatLng() {
    return this.lastCenterLatLng;
  }

  public final void setContext(Context context) {
    this.context = context;
  }

  public final Context getContext() {
    return this.context;
  }

  /**
   * Static accessors that MapConstants forwards to.
   */
  public static final int getMARKER_NORMAL() {
    return MARKER_NORMAL;
  }

  public static final int getMARKER_SELECTED() {
    return MARKER_SELECTED;
  }

  public static final int getLAYOUT_SMALL() {
    return LAYOUT_SMALL;
  }

  public static final int getLAYOUT_LARGE() {
    return LAYOUT_LARGE;
  }

  public static final int getSPAN_MEDIUM() {
    return SPAN_MEDIUM;
  }

  public static final int getSPAN_LARGE() {
    return SPAN_LARGE;
  }

  public static final int getORIENTATION_NONE() {
    return ORIENTATION_NONE;
  }

  public static final int getORIENTATION_PORTRAIT() {
    return ORIENTATION_PORTRAIT;
  }

  public static final int getSTATE_NONE() {
    return STATE_NONE;
  }

  public static final int getSTATE_SET() {
    return STATE_SET;
  }

  public static final float getMIN_ZOOM() {
    return MIN_ZOOM;
  }

  public static final float getMAX_ZOOM() {
    return MAX_ZOOM;
  }

  public static final int getMARKER_ID_LIMIT() {
    return MARKER_ID_LIMIT;
  }

  public static final int getZOOM_THRESHOLD() {
    return ZOOM_THRESHOLD;
  }

  public static final double getNEAR_RADIUS() {
    return NEAR_RADIUS;
  }

  public static final double getFAR_RADIUS() {
    return FAR_RADIUS;
  }
}
