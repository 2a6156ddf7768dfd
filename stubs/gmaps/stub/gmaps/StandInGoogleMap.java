// Stand-in for the Google Maps engine that play-services-maps loads from Google Play services (absent on this host, so
// MapFragment would never answer getMapAsync): install() puts a plain engine where the library keeps the loaded one.
// The library's own MapFragment then hands its callback a GoogleMap over an in-memory map delegate that keeps the
// markers, the camera and the listeners; bitmap descriptors and camera updates come from plain factories. Nothing is
// drawn (the map fragment shows an empty frame). tap(marker) and click(latLng) play the user's touches on the map.
package stub.gmaps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInGoogleMap {

    /** Every marker added, in order, with its delegate. */
    public final List<Marker> markers = new ArrayList<>();
    private final List<Object> markerDelegates = new ArrayList<>();
    private final Map<String, Object> listeners = new HashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    public final GoogleMap map;

    private final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this::onMap);
    private final List<com.google.android.gms.maps.internal.zzap> waiting = new ArrayList<>();
    private boolean started;

    private StandInGoogleMap() {
        map = new GoogleMap(delegate);
    }

    /** The engine every map fragment of the app gets from now on; its GoogleMap is the one handed to getMapAsync. */
    public static StandInGoogleMap install() throws ReflectiveOperationException {
        StandInGoogleMap engine = new StandInGoogleMap();
        Object fragment = proxy(com.google.android.gms.maps.internal.IMapFragmentDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getMapAsync": // answered once the map is up (the fragment started), as the engine does
                    engine.waiting.add((com.google.android.gms.maps.internal.zzap) a[0]);
                    if (engine.started) engine.answer();
                    return null;
                case "onStart":
                    engine.started = true;
                    engine.answer();
                    return null;
                case "getMap":
                    return engine.delegate;
                case "onCreateView":
                    return ObjectWrapper.wrap(new android.widget.FrameLayout(
                            ((android.view.LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext()));
                default:
                    return plain(m);
            }
        });
        Object creator = proxy(com.google.android.gms.maps.internal.zze.class, (p, m, a) -> {
            switch (m.getName()) {
                case "zzc": // the map fragment's delegate
                    return fragment;
                case "zze": // camera updates
                    return proxy(ICameraUpdateFactoryDelegate.class, (pp, mm, aa) -> ObjectWrapper.wrap(new Object[]{mm.getName(), aa}));
                case "zzf": // bitmap descriptors
                    return proxy(com.google.android.gms.internal.maps.zze.class,
                            (pp, mm, aa) -> ObjectWrapper.wrap(aa == null ? mm.getName() : aa[0]));
                default:
                    return plain(m);
            }
        });
        java.lang.reflect.Field slot = com.google.android.gms.maps.internal.zzbz.class.getDeclaredField("zzcl");
        slot.setAccessible(true);
        slot.set(null, creator);
        return engine;
    }

    public List<Marker> visibleMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : markers) if (m.isVisible()) shown.add(m);
        return shown;
    }

    private void answer() throws android.os.RemoteException {
        while (!waiting.isEmpty()) waiting.remove(0).zza(delegate);
    }

    /** The user taps a marker. */
    public boolean tap(Marker marker) throws Exception {
        Object delegate = markerDelegates.get(markers.indexOf(marker));
        return ((com.google.android.gms.maps.internal.zzar) listeners.get("setOnMarkerClickListener"))
                .zza((com.google.android.gms.internal.maps.zzt) delegate);
    }

    /** The user taps the map outside the markers. */
    public void click(LatLng latLng) throws Exception {
        ((com.google.android.gms.maps.internal.zzaj) listeners.get("setOnMapClickListener")).onMapClick(latLng);
    }

    private Object onMap(Object proxy, Method m, Object[] a) {
        String name = m.getName();
        if (name.startsWith("setOn")) {
            listeners.put(name, a[0]);
            return null;
        }
        switch (name) {
            case "addMarker":
                // Only position, visibility and z-index are taken from the options; a title,
                // snippet or alpha given there is not kept, unlike the library's marker.
                MarkerOptions options = (MarkerOptions) a[0];
                Map<String, Object> props = new HashMap<>();
                props.put("Position", options.getPosition());
                props.put("Visible", options.isVisible());
                props.put("ZIndex", options.getZIndex());
                props.put("Tag", ObjectWrapper.wrap(null));
                Object delegate = proxy(com.google.android.gms.internal.maps.zzt.class, (p, mm, aa) -> onMarker(p, props, mm, aa));
                markerDelegates.add(delegate);
                markers.add(new Marker((com.google.android.gms.internal.maps.zzt) delegate));
                return delegate;
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // Only a LatLng or CameraPosition argument moves the target, so newLatLngBounds or
                // scrollBy leave it in place, and zoom is not clamped to the 2 to 21 range given
                // below, whereas the library moves and clamps; bearing and tilt always return to
                // 0.
                Object[] update = (Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                Object[] args = (Object[]) update[1];
                LatLng target = camera.target;
                float zoom = camera.zoom;
                if (args != null && args.length > 0 && args[0] instanceof LatLng) target = (LatLng) args[0];
                if (args != null && args.length > 0 && args[0] instanceof CameraPosition) {
                    target = ((CameraPosition) args[0]).target;
                    zoom = ((CameraPosition) args[0]).zoom;
                }
                if ("zoomTo".equals(update[0])) zoom = (Float) args[0];
                if ("newLatLngZoom".equals(update[0])) zoom = (Float) args[1];
                if ("zoomIn".equals(update[0])) zoom++;
                if ("zoomOut".equals(update[0])) zoom--;
                camera = new CameraPosition(target, zoom, 0f, 0f);
                return null;
            // The region is the same width at any zoom: a target of 10,20 gives 9,19 to 11,21,
            // whereas the library's region shrinks as zoom grows.
            case "getProjection": // the region shown: a degree around the camera's target
                return proxy(com.google.android.gms.maps.internal.IProjectionDelegate.class, (p, mm, aa) -> {
                    if (!mm.getName().equals("getVisibleRegion")) return plain(mm);
                    LatLng c = camera.target;
                    LatLng sw = new LatLng(c.latitude - 1, c.longitude - 1), ne = new LatLng(c.latitude + 1, c.longitude + 1);
                    return new com.google.android.gms.maps.model.VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude),
                            new LatLng(ne.latitude, sw.longitude), ne, new com.google.android.gms.maps.model.LatLngBounds(sw, ne));
                });
            case "getMaxZoomLevel":
                return 21f;
            case "getMinZoomLevel":
                return 2f;
            default:
                return plain(m);
        }
    }

    private Object onMarker(Object self, Map<String, Object> props, Method m, Object[] a) {
        String name = m.getName();
        switch (name) {
            case "zzg": // icon
                props.put("Icon", a[0]);
                return null;
            case "zze": // tag
                props.put("Tag", a[0]);
                return null;
            case "zzk":
                return props.get("Tag");
            case "zzj": // equals (with an argument) and hashCode
                return a != null ? (Object) (self == a[0]) : (Object) System.identityHashCode(self);
            // The id is the marker's current place in the list, so removing an earlier marker
            // renumbers the later ones; the library keeps each id for the marker's life.
            case "getId":
                return "m" + markerDelegates.indexOf(self);
            case "remove":
                markers.remove(markerDelegates.indexOf(self));
                markerDelegates.remove(self);
                return null;
        }
        if (name.startsWith("set") && a != null && a.length == 1) {
            props.put(name.substring(3), a[0]);
            return null;
        }
        String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
        return props.containsKey(key) ? props.get(key) : plain(m);
    }

    /** The plain answer: nothing, zero, false, or a delegate that answers so in turn (ui settings, projection). */
    private static Object plain(Method m) {
        Class<?> type = m.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        if (type.isInterface() && !m.getName().equals("asBinder")) return proxy(type, (p, mm, a) -> plain(mm));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInGoogleMap.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            return handler.invoke(p, m, a);
        });
    }
}
