package eu.valtavik.sapporo.host;

import android.graphics.PointF;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a MapLibre MapView's map and style ready as its renderer would once the GL surface exists,
 * which never happens here (test classes need instrumentedPackages = "org.maplibre.android"). Its
 * native map is wrapped: the add calls are recorded, and screen points, which the native renderer
 * computes, are answered from the coordinates.
 */
public class HostMapLibre {

    /** Returns the recorded calls, e.g. "addLayer FillLayer", filled as the app draws. */
    public static List<String> ready(MapView mapView) throws Exception {
        Field field = MapView.class.getDeclaredField("nativeMapView");
        field.setAccessible(true);
        Object nativeMap = field.get(mapView);
        List<String> calls = new ArrayList<>();
        field.set(mapView, Proxy.newProxyInstance(nativeMap.getClass().getClassLoader(),
                nativeMap.getClass().getInterfaces(), (p, m, args) -> {
                    if (m.getName().equals("pixelForLatLng")) {
                        LatLng l = (LatLng) args[0];
                        return new PointF((float) l.getLongitude() * 1e5f, (float) -l.getLatitude() * 1e5f);
                    }
                    if (m.getName().startsWith("add")) calls.add(m.getName() + " " + args[0].getClass().getSimpleName());
                    m.setAccessible(true);
                    return m.invoke(nativeMap, args);
                }));
        call(mapView, MapView.class, "onSurfaceCreated");
        Host.idle();
        call(nativeMap, nativeMap.getClass(), "onDidFinishLoadingStyle");
        return calls;
    }

    /** The value of a private field, e.g. an app object's state that only the map shows. */
    public static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void call(Object target, Class<?> type, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(target);
    }
}
