/*
 * Keeps one ground overlay definition per stored indoor map and uses a spinner plus next and
 * previous buttons to choose which overlay is drawn on the Google map. The constructor loads the
 * maps through init unless preferences deny the privilege. setGoogleMap supplies the map and
 * setControls wires the views. A selection calls showMap, which swaps the single visible overlay
 * and moves the camera. Spinner entries 0 and 1 are a prompt and an update action, so real maps
 * start at index 2, and choosing update reloads through IndoorMapHandler and then rebuilds the
 * spinner.
 */
package eu.valtavik.sapporo.indoor_maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows indoor maps as ground overlays on a Google map, with controls to pick one.
 */
public class IndoorMapInstance {

    /**
     * Overlay options keyed by map and rebuilt by init; only maps with ordered corners and a
     * non-null bitmap get an entry.
     */
    private HashMap<IndoorMap, GroundOverlayOptions> _maps = new HashMap<>();
    /**
     * The one overlay added to the map at a time; showMap removes it before adding the next.
     */
    private GroundOverlay _visibleOverlay;
    private GoogleMap _googleMap;
    private Float _zoomLevel;
    private boolean _mapsInitialized;
    private Spinner _spinner;
    /**
     * Item count of the current adapter and the last selected index, used by the next and previous
     * buttons to wrap around.
     */
    private int _spinnerSize;
    private int _spinnerPosition;
    private ImageButton _nextMapButton;
    private ImageButton _previousMapButton;
    private ImageButton _indoorButton;
    private ListView _floorsListView;
    private boolean _showingMenu;
    /**
     * Set before each setAdapter so that the first selection callback after an adapter change is
     * swallowed instead of opening a map or starting an update.
     */
    private boolean _ignoreNextSpin;
    /**
     * True when preferences deny seeing user locations; then no maps load and the controls are not
     * wired.
     */
    private boolean _noPrivilege;
    /**
     * True while a reload is pending; the spinner then holds only a placeholder entry.
     */
    private boolean _updating;

    private String _selectMap;
    private String _updateList;

    public IndoorMapInstance(Context context) {
        _selectMap = context.getString(R.string.label_select_indoor_map);
        _updateList = context.getString(R.string.label_update);

        // Without the privilege init is skipped, so _maps stays empty.
        _noPrivilege = !PreferencesHelper.isAllowedToSeeUserLocations(context);
        if (_noPrivilege) return;
        init(context);
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this._googleMap =  googleMap;
    }

    /**
     * Creates all the required buttons
     */
    public void setControls(final Context context, View view) {
        _indoorButton = (ImageButton) view.findViewById(R.id.indoor_control_button);
        _spinner = (Spinner) view.findViewById(R.id.indoor_control_spinner);
        _nextMapButton = (ImageButton) view.findViewById(R.id.indoor_control_next_map);
        _previousMapButton = (ImageButton) view.findViewById(R.id.indoor_control_previous_map);

        _floorsListView = (ListView) view.findViewById(R.id.indoor_floors_list);

        // Without the privilege only the indoor button is hidden and no listeners are set;
        // otherwise the floors list is hidden.
        if (_noPrivilege) {
            if (_indoorButton != null) _indoorButton.setVisibility(View.GONE);
            return;
        } else {
            if (_floorsListView != null) _floorsListView.setVisibility(View.GONE);
        }

        createButtonListeners();
        createMapSpinner(context);
    }

    private void createMapSpinner(final Context context) {
        if(_spinner == null) return;

        final List<String> spinnerItems = new ArrayList<>();
        final Map<String, IndoorMap> namedMaps = new HashMap<>();


        // While updating, the adapter holds one item, so _spinnerSize is 1 and a pick at index 0
        // does nothing.
        if(_updating) {
            spinnerItems.add("Updating...");
        } else {
            for(IndoorMap map : _maps.keySet()) {
                spinnerItems.add(map.getMapId());
                namedMaps.put(map.getMapId(), map);
            }
            // Prompt and update go in front, so maps A and B give prompt, update, A, B and a size
            // of 4; map order follows HashMap iteration.
            spinnerItems.add(0, _selectMap);
            spinnerItems.add(1, _updateList);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.spinner_indoor_maps, spinnerItems);
        adapter.setDropDownViewResource(R.layout.spinner_indoor_maps_item);

        _spinnerSize = spinnerItems.size();
        _ignoreNextSpin = true;
        _spinner.setAdapter(adapter);
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if(_ignoreNextSpin) {
                    _ignoreNextSpin = false;
                } else if(pos>1) {
                    String n = (String) adapterView.getAdapter().getItem(pos);
                    IndoorMap selectedMap = namedMaps.get(n);
                    showMap(selectedMap);
                } else if(pos == 1) {
                    _updating = true;
                    if(_visibleOverlay != null) {
                        _visibleOverlay.setVisible(false);
                    }
                    IndoorMapHandler.loadIndoorMaps(context, loaded -> {
                        _updating = false;
                        reload(context);
                    });
                    createMapSpinner(context);
                }
                _spinnerPosition = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void createButtonListeners() {
        // All four views are needed; if any is missing, no listeners are set and the indoor button
        // keeps its layout visibility.
        if (_indoorButton == null || _spinner == null || _nextMapButton == null || _previousMapButton == null) {
            return;
        }

        _indoorButton.setOnClickListener(view -> {
            // Each toggle resets the spinner to the prompt; closing the menu only hides the
            // overlay without removing it.
            _spinner.setSelection(0);
            _showingMenu = !_showingMenu;
            int resource = _showingMenu ? R.drawable.rounded_background_pressed : R.drawable.rounded_background;
            _indoorButton.setBackgroundResource(resource);
            if (_showingMenu) {
                _spinner.setVisibility(View.VISIBLE);
                _nextMapButton.setVisibility(View.VISIBLE);
                _previousMapButton.setVisibility(View.VISIBLE);
            } else {
                _spinner.setVisibility(View.GONE);
                _nextMapButton.setVisibility(View.GONE);
                _previousMapButton.setVisibility(View.GONE);
                if (_visibleOverlay != null && _googleMap != null) {
                    _visibleOverlay.setVisible(false);
                }
            }
        });

        _nextMapButton.setOnClickListener(view -> {
            // With a size of 4, going from index 3 to 4 reaches the size and wraps to 2, and going
            // from 0 to 1 skips the update entry to 2; with no maps it returns to 0.
            _spinnerPosition++;
            if (_spinnerPosition >= _spinnerSize || _spinnerPosition == 1) {
                // wrap to the first map, or stay on the description entry if there are no maps
                _spinnerPosition =  _spinnerSize > 2 ? 2 : 0;
            }
            _spinner.setSelection(_spinnerPosition);
        });

        _previousMapButton.setOnClickListener(view -> {
            // Going from 2 to 1, or from 0 to -1, wraps to the last map, which is index 3 for a
            // size of 4; setSelection then fires the listener that shows it.
            _spinnerPosition--;
            if (_spinnerPosition <= 1) {
                // wrap to the last map, or stay on the description entry if there are no maps
                _spinnerPosition = _spinnerSize > 2 ? _spinnerSize - 1 : 0;
            }
            _spinner.setSelection(_spinnerPosition);
        });
        _indoorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the map that is referenced
     *
     * @param map the map to show
     */
    private void showMap(IndoorMap map) {
        // Only the newest overlay is kept on the map; the previous one is removed first.
        if(_visibleOverlay != null) {
            _visibleOverlay.remove();
            _visibleOverlay = null;
        }
        // A null map, or one missing from _maps, gives null options and leaves no overlay shown.
        GroundOverlayOptions options = _maps.get(map);
        if (_googleMap != null && options != null) {
            _visibleOverlay = _googleMap.addGroundOverlay(options);
            _visibleOverlay.setVisible(true);
            moveCameraToMap(map);
        }
    }

    private void moveCameraToMap(IndoorMap map) {
        if (_googleMap == null || map == null) {
            return;
        }
        LatLng sw = map.getSW();
        LatLng ne = map.getNE();
        CameraUpdate update =
                CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), 200);
        _zoomLevel = 16.0f;
        _googleMap.moveCamera(update);
    }

    /*
     * Reloads the maps from the database and rebuilds the spinner.
     */
    private void reload(final Context context) {
        init(context);
        createMapSpinner(context);
    }

    private void init(final Context context) {
        // Clears the options but only hides the old overlay; the next showMap removes it.
        _maps.clear();

        if(_visibleOverlay != null) {
            _visibleOverlay.setVisible(false);
        }

        List<IndoorMap> maps = IndoorMapDatabase.getAll(context);

        // MapsInitializer runs once per instance, before BitmapDescriptorFactory is used below.
        if (!_mapsInitialized) {
            _mapsInitialized = true;
            MapsInitializer.initialize(context.getApplicationContext());
        }

        for (IndoorMap map : maps) {
            LatLng sw = map.getSW();
            LatLng ne = map.getNE();

            // Skips a map whose south-west corner lies north or east of its north-east corner, so
            // a map crossing the antimeridian is dropped too.
            if (sw.latitude > ne.latitude || sw.longitude > ne.longitude) {
                continue;
            }
            Bitmap bitmap = map.getBitmap();
            if (bitmap != null) {
                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(new LatLngBounds(sw, ne))
                        .visible(true)
                        .transparency(0.0f);

                _maps.put(map, groundOverlayOptions);
            }
        }
    }

    /**
     * Hides, without removing, the single overlay currently shown.
     */
    public void setAllMapsInvisible() {
        if(_visibleOverlay != null) {
            _visibleOverlay.setVisible(false);
        }
    }
}
