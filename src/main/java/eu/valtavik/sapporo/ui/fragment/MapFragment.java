/*
 * Shows a map in one of three modes, chosen from the fragment arguments. In message mode it plots
 * the message target, its area and acknowledging users. In general mode it plots other users' last
 * positions and visible message areas. In task mode the user places, deletes and saves markers.
 * onCreate picks the map component and provider and reads the arguments. onShowMap starts drawing,
 * fetching data through Retrofit on an IO thread into mLocations, mAcks and visibleMessageAreas,
 * and updateMap turns these into markers. A 30-second poll refreshes locations while resumed, and
 * company sites come from the local database.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.RequestModels.GetUserLocationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetVisibleMessageAreasRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.UserLocationList;
import eu.valtavik.sapporo.data.model.UserLocation;
import eu.valtavik.sapporo.data.model.VisibleMessageArea;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.data.model.mdo.SyncServiceTarget;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.indoor_maps.IndoorMapInstance;
import eu.valtavik.sapporo.location.LocationPermissionManager;
import eu.valtavik.sapporo.map.MarkerHandler;
import eu.valtavik.sapporo.maps.CustomMapsUrlValidator;
import eu.valtavik.sapporo.maps.GoogleMapComponent;
import eu.valtavik.sapporo.maps.GoogleMapProvider;
import eu.valtavik.sapporo.maps.LibreMapProvider;
import eu.valtavik.sapporo.maps.MapDisplayer;
import eu.valtavik.sapporo.maps.MapProvider;
import eu.valtavik.sapporo.maps.MapViewComponent;
import eu.valtavik.sapporo.maps.MarkerData;
import eu.valtavik.sapporo.maps.SecappMapViewComponent;
import eu.valtavik.sapporo.maps.interfaces.IMarker;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Fragment showing the map.
 * Use the {@link MapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapFragment extends Fragment implements MapDisplayer {

    public static final String TAG = "secapp.MapFragment";

    // the fragment initialization parameters
    private static final String ARGS_MESSAGE_ID = "message_id";
    /**
     * Argument key for a double array read into latLng. Index 0 is used as latitude and index 1 as
     * longitude when task mode centres the map with no saved points.
     */
    private static final String LATLNG = "latlng";
    /**
     * Used both as the first delay and as the period, so the first poll runs 30,000 ms after
     * startPollTimer and then every 30,000 ms.
     */
    private static final long POLL_INTERVAL = 30 * 1000;
    /**
     * Read from preferences in onCreate. filterOutOwnLocation drops the location whose id equals
     * this value.
     */
    private long mUserId;
    private double[] latLng;

    // the root of the map view
    private View mRootView;

    /**
     * Loaded in onCreate from the message id argument. When non-null, the fragment runs in message
     * mode, the options menu is off and polling calls getLocations.
     */
    private Alarm mMessage;

    /**
     * Both this and mapsProvider are assigned only in selectProviders. Every lifecycle forward
     * assumes onCreate reached that call.
     */
    private MapViewComponent mapViewComponent;
    private MapProvider mapsProvider;

    private RetrofitClient mRetrofitClient;
    /**
     * Real acknowledgements passed to updateMap in message mode. Without a message,
     * getUserLocationsOnly replaces them with synthetic ones built from locations.
     */
    private List<MessageAcknowledgement> mAcks;
    /**
     * Set by the first updateMap. Until then, onResume asks a hosting MessageActivity for
     * acknowledgements.
     */
    private boolean acksLoaded = false;
    /**
     * Latest user locations from the server, minus the own user. updateMap copies their
     * coordinates onto matching acknowledgements.
     */
    private List<UserLocation> mLocations;
    /**
     * Stays null until getVisibleMessageAreas succeeds. A non-empty list stops
     * getUserLocationsOnly from asking updateMap to zoom.
     */
    private List<VisibleMessageArea> visibleMessageAreas = null;
    /**
     * Null whenever no poll is running. startPollTimer and stopPollTimer use that null as their
     * only running flag.
     */
    private Timer mPollTimer;

    private IndoorMapInstance indoorMapInstance;
    /**
     * Set in onCreate so the automatic camera zoom is registered at most once. onShowMap clears it
     * in the message and task branches.
     */
    private boolean firstTime;
    /**
     * Keeps the receiver from being registered twice across repeated onShowMap calls, and lets
     * onDestroy unregister only what was registered.
     */
    private boolean mBroadcastReceiverRegistered = false;

    /**
     * Markers currently shown for company sites. drawSites removes and replaces them all on the
     * main thread.
     */
    private final List<IMarker> siteMarkers = new ArrayList<>();

    /**
     * Created in onShowMap. While null, updateMap and onCameraMove do nothing with markers.
     */
    private MarkerHandler markerHandler;

    /**
     * Set from the argument binder only when its item is a Task. When non-null, the fragment is in
     * task mode.
     */
    private Task task;
    /**
     * Markers whose positions saveTask serialises, in insertion order.
     */
    private final List<IMarker> taskMarkerList = new ArrayList<>();
    /**
     * Toggled by the add_locations menu item. While true in task mode, map taps add markers.
     */
    private boolean addingLocations;

    /**
     * Registered in onShowMap for the "mdo_sites_updated" local broadcast, so site markers are
     * rebuilt from the database after each sync.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawSites(context);
        }
    };

    public MapFragment() {
        // Required empty public constructor
    }

    public void startPollTimer() {
        if (mPollTimer == null) {
            mPollTimer = new Timer();
            // run executes on the Timer's own thread, not the main thread. The requests it starts
            // deliver their results on the main thread through AndroidSchedulers.
            mPollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // message mode
                    if (mMessage != null) {
                        getLocations();
                    } else if (task == null) {
                        // In task mode neither branch matches, so the timer ticks without fetching
                        // anything.
                        getUserLocationsOnly(false);
                    }
                }
            }, POLL_INTERVAL, POLL_INTERVAL);
            Timber.i("Location poll timer started");
        } else {
            Timber.d("Timer already started. Not starting again.");
        }
    }

    public void stopPollTimer() {
        if (mPollTimer != null) {
            // A cancelled Timer cannot be rescheduled. Clearing the field lets the next onResume
            // create a fresh one.
            mPollTimer.cancel();
            mPollTimer = null;
            Timber.d("Poll timer stopped");
        }
    }

    public static MapFragment newInstance(Alarm message) {
        Bundle args = new Bundle();
        // Only the message id goes into the arguments. onCreate reloads the Alarm itself from
        // AlarmDataService.
        args.putLong(ARGS_MESSAGE_ID, message.getId());
        return newInstance(args);
    }

    public static MapFragment newInstance(Bundle args) {
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(false);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Delegates to the component chosen in selectProviders, which onCreate must already have
        // run.
        mapViewComponent.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();
        final Bundle args = getArguments();

        // With no activity, returning here leaves mapViewComponent, mapsProvider and
        // indoorMapInstance unassigned.
        if (activity == null) {
            return;
        }

        selectProviders(activity);

        if (args != null) {
            // Bundle.getLong yields 0 when the key is absent, so arguments without a message id
            // still pass 0 to getWithId.
            long messageId = args.getLong(ARGS_MESSAGE_ID);
            mMessage = AlarmDataService.getInstance().getWithId(messageId, false);
            // The binder carries the item being edited. Only a Task item switches the fragment
            // into task mode; other item types leave task null.
            final MBinder binder = MBinder.get(args);
            if (binder != null) {
                final SyncServiceTarget item = binder.item();
                if (item instanceof Task) {
                    this.task = (Task) item;
                }
            }
            latLng = args.getDoubleArray(LATLNG);
        }

        mUserId = PreferencesHelper.getUserId(activity);
        firstTime = true;

        indoorMapInstance = new IndoorMapInstance(activity);
        // The map menu is offered only outside message mode.
        setHasOptionsMenu(mMessage == null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The MDO menu is used in task mode, and its accept and add items are handled below. The
        // refresh menu is used otherwise.
        inflater.inflate(task == null ? R.menu.menu_map : R.menu.menu_map_mdo, menu);
        ThemeUtils.setThemeColorsToIconsInMenu(getContext(), menu, new int[]{R.id.refresh_sites, R.id.add_locations, R.id.accept_locations});
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is consumed only in task mode, where it behaves as back. Otherwise it falls
                // through to the superclass.
                if (task != null && getActivity() != null) {
                    getActivity().onBackPressed();
                    return true;
                }
                break;
            case R.id.refresh_sites:
                final Context context = getContext();

                if (context == null) {
                    return super.onOptionsItemSelected(item);
                }

                // Starts a site sync for the user's company with an inert binder: item and
                // rootItem return null and updateItem ignores its argument. New sites arrive later
                // through the receiver's broadcast.
                MdoSyncService.launch2(context, PreferencesHelper.getCompanyId(context), new MBinder<SyncServiceTarget>() {

                    @Override
                    public SyncServiceTarget item() {
                        return null;
                    }

                    @Override
                    public void updateItem(SyncServiceTarget items) {
                    }

                    @Override
                    public MdoItem rootItem() {
                        return null;
                    }
                }, 1026);
                break;
            case R.id.accept_locations:
                saveTask();
                break;
            case R.id.add_locations:
                // Each press flips adding mode and swaps the icon to show the new state.
                addingLocations = !addingLocations;
                item.setIcon(addingLocations ? R.drawable.ic_location_add_active : R.drawable.ic_location_add);
                break;
            default:
                break;
        }

        // Every case except the consumed home press ends here, so the superclass result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapViewComponent.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapViewComponent.onResume();
        // Polling runs only between onResume and onPause.
        startPollTimer();

        if (!acksLoaded) {
            final FragmentActivity activity = getActivity();
            // Acknowledgements are requested from the host only while none have arrived, so later
            // resumes rely on the poll instead.
            if (activity instanceof MessageActivity) {
                ((MessageActivity) activity).getMessageAcknowledgements(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapViewComponent.onPause();
        stopPollTimer();
    }

    @Override
    public void onStop() {
        // Hides the indoor map layers before the map component stops.
        indoorMapInstance.setAllMapsInvisible();
        mapViewComponent.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapViewComponent.onDestroy();
        stopPollTimer();
        // The flag is cleared before unregistering, so a second onDestroy pass does not unregister
        // again.
        if (mBroadcastReceiverRegistered && getContext() != null) {
            mBroadcastReceiverRegistered = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation. A reused view is detached from its old
        // parent first, because a View cannot be added to two parents.
        if (mRootView == null) {
            mRootView = mapsProvider.onCreateView(inflater, container);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        // Runs on every creation, so indoor controls are bound to the view even when it is reused.
        indoorMapInstance.setControls(this.getActivity(), mRootView);

        return mRootView;
    }

    @Override
    public void onShowMap() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // A new handler is made on each call and bound to the current message, which is null
        // outside message mode.
        markerHandler = new MarkerHandler(activity, mMessage);

        // The my-location layer is enabled only when both fine and coarse location permissions are
        // granted.
        if (LocationPermissionManager.isLocationAllowed(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && LocationPermissionManager.isLocationAllowed(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mapViewComponent.setMyLocationEnabled(true);
        }

        if (mMessage != null) {
            if (mMessage.isTarget_enabled()) {
                mapViewComponent.drawTarget(mMessage);
            }

            if (!mMessage.isLocationless()) {
                mapViewComponent.drawMessageArea(mMessage);
            }

            // In message mode the camera zooms once, after the map has loaded, to bounds covering
            // the message, acknowledgements and areas.
            if (firstTime && task == null) {
                mapViewComponent.setOnMapLoadedCallback(this::zoomIn);
                firstTime = false;
            }

            // load acknowledgement locations
            getLocations();
        } else {
            if (task == null) {
                // TODO: This is the main call loading user location when using the app
                getUserLocationsOnly(true);
                // getVisibleMessageAreas does not create mRetrofitClient itself. It relies on
                // getUserLocationsOnly, called just before, having set it.
                getVisibleMessageAreas();
            } else {
                final List<LatLng> list = new ArrayList<>();
                // The response holds points as "lat;lng" joined by "|". For example,
                // "60.1;24.9|60.2;25.0" yields two points. Items without exactly two parts, or
                // with unparsable numbers, are skipped.
                final String[] split = task.getResponse().split("\\|");

                for (String item : split) {
                    final String[] itemSplit = item.split(";");

                    if (itemSplit.length != 2) {
                        continue;
                    }

                    try {
                        final double lat = Double.parseDouble(itemSplit[0]);
                        final double lng = Double.parseDouble(itemSplit[1]);
                        list.add(new LatLng(lat, lng));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                // Collects every restored point so the first zoom can frame them all.
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (LatLng latLng : list) {
                    taskMarkerList.add(mapViewComponent.addMarker(latLng));
                    builder.include(latLng);
                }

                if (firstTime) {
                    firstTime = false;

                    // Saved points take priority for the first zoom. With none, a box around the
                    // argument coordinates is used. With neither, the camera is left alone.
                    if (list.size() > 0) {
                        mapViewComponent.setOnMapLoadedCallback(() -> zoomIn(builder.build()));
                    } else if (latLng != null && latLng.length >= 2) {
                        // The margin is in degrees on each side. A point at 60.0, 24.0 gives the
                        // box 59.9994, 23.9994 to 60.0006, 24.0006.
                        final double margin = 0.0006;
                        final LatLngBounds bounds = new LatLngBounds(
                                new LatLng(latLng[0] - margin, latLng[1] - margin),
                                new LatLng(latLng[0] + margin, latLng[1] + margin)
                        );
                        mapViewComponent.setOnMapLoadedCallback(() -> zoomIn(bounds));
                    }
                }
            }
        }

        final boolean sitesEnabled = PreferencesHelper.isSitesEnabled(activity);
        // Sites are refreshed only when no message is shown, or when the message belongs to the
        // user's own company.
        final boolean updateSites = mMessage == null || mMessage.getCompanyId() == PreferencesHelper.getCompanyId(activity);

        if (task == null && sitesEnabled && updateSites) {
            if (!mBroadcastReceiverRegistered) {
                mBroadcastReceiverRegistered = true;
                LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("mdo_sites_updated"));
            }

            drawSites(activity);

            final long currentTime = new Date().getTime();
            final long lastSiteFetch = PreferencesHelper.getLastSiteFetchFor(activity);
            // One hour in milliseconds (3,600,000). A sync starts only when the last fetch is more
            // than that far in the past, for example 3,700,000 ms ago.
            final long time = 1000 * 60 * 60;
            final long companyId = PreferencesHelper.getCompanyId(activity);

            // refetch sites if the last fetch is older than an hour
            if ((currentTime - time) > lastSiteFetch) {
                MdoSyncService.launch2(activity, companyId, new MBinder<SyncServiceTarget>() {

                    @Override
                    public SyncServiceTarget item() {
                        return null;
                    }

                    @Override
                    public void updateItem(SyncServiceTarget object) {
                    }

                    @Override
                    public MdoItem rootItem() {
                        return null;
                    }
                }, 1026);
            }
        }

        // Hands the underlying map object to the indoor map layer once the other drawing is set
        // up.
        indoorMapInstance.setGoogleMap(mapViewComponent.getGoogleMap());
    }

    // TODO: null-case (map loaded before message?)
    private void zoomIn() {
        // Bounds are built from whatever message, acknowledgements and areas are loaded at the
        // moment of the call.
        final LatLngBounds bounds = Utils.buildUltimateBounds(getContext(), mMessage, mAcks, visibleMessageAreas);
        zoomIn(bounds);
    }

    private void zoomIn(final LatLngBounds bounds) {
        // Camera moves must run on the main thread. Off it, the no-argument overload is posted to
        // the main looper and this call returns.
        if (!Utils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::zoomIn);
            return;
        }

        Timber.d("ZOOM in MapFragment zoomIn()");

        // A degenerate box, such as one point or one fetched location, cannot be fitted with
        // padding, so the camera centres on it at zoom 15.
        if (bounds.southwest.longitude == bounds.northeast.longitude && bounds.southwest.latitude == bounds.northeast.latitude) {
            mapViewComponent.moveCamera(bounds.southwest.latitude, bounds.southwest.longitude, 15f);
            return;
        }

        // 48 dp is converted to pixels so the edge markers stay clear of the screen border.
        int padding = DeviceUtils.dpToPx(48);
        mapViewComponent.moveCamera(
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude,
                padding
        );
    }

    /**
     * Stores the acknowledgements, then overwrites each one's location with the position of the
     * loaded user whose id equals the ack's user. The first match wins. It then lets markerHandler
     * redraw, zooming only when asked.
     */
    public void updateMap(List<MessageAcknowledgement> acks, boolean zoomIn) {
        acksLoaded = true;
        mAcks = acks;

        if (mLocations != null) {
            for (MessageAcknowledgement ack : acks) {
                for (UserLocation location : mLocations) {
                    if (ack.getUser() == location.getId()) {
                        // The acknowledgement's own location object is modified in place and then
                        // set back on it.
                        final MessageAcknowledgement.AcknowledgementLocation locationObject = ack.getLocation();
                        locationObject.setLat(location.getLat());
                        locationObject.setLon(location.getLon());
                        locationObject.setTime(location.getTime());
                        locationObject.setAccuracy(location.getAccuracy());
                        ack.setLocation(locationObject);
                        break;
                    }
                }
            }
        }

        // Before onShowMap creates the handler, the data is only stored, and the next update draws
        // it.
        if (markerHandler != null) {
            markerHandler.setMessageAcknowledgements(mapViewComponent, acks, zoomIn);
            markerHandler.updateMarkerViews();
        }
    }

    @Override
    public boolean onMapClick(final LatLng latLng) {
        // Map taps create task markers only while adding mode is on. Returning false leaves the
        // tap to the map component.
        if (addingLocations && task != null) {
            final IMarker marker = mapViewComponent.addMarker(latLng);
            taskMarkerList.add(marker);
            return true;
        }

        return false;
    }

    @Override
    public boolean onMarkerClick(final IMarker marker) {
        final Context context = getContext();

        // In task mode a tapped marker opens a one-item menu. Choosing "delete" removes it from
        // both the saved list and the map.
        if (task != null && context != null) {
            final String[] items = { context.getString(R.string.delete) };

            new ThemeColorDialogBuilder(context)
                    .setItems(items, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                taskMarkerList.remove(marker);
                                marker.remove();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }

    @Override
    public void onCameraMove() {
        if (markerHandler == null) {
            return;
        }

        // Passes the current zoom level to markerHandler on every camera move.
        markerHandler.handleCameraMovement(mapViewComponent.getCameraZoomLevel());
    }

    private void getLocations() {
        Timber.d("Getting locations...");
        if (mRetrofitClient == null) mRetrofitClient = RetrofitClient.getInstance(getContext());
        // Fetches the locations of users tied to the current message, so it needs mMessage to be
        // non-null. The result is delivered on the main thread.
        mRetrofitClient.getApi()
                .getUserLocations(new GetUserLocationsRequest(mMessage.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    mLocations = result.getUsers();
                    filterOutOwnLocation();
                    // The fresh positions are applied only when acknowledgements are already
                    // loaded, and this never changes the camera.
                    if (mAcks != null) {
                        updateMap(mAcks, false);
                    }
                }, throwable -> {
                    Timber.w("Loading locations failed: %s", throwable.getMessage());
                    showMapLoadingErrorToast();
                });
    }

    private void getUserLocationsOnly(boolean zoomIn) {
        Timber.d("Getting user locations...");
        if (mRetrofitClient == null) mRetrofitClient = RetrofitClient.getInstance(getContext());
        // A null message id in the request asks for user locations without a message. The observer
        // form is used so the map update can run in onComplete, after onNext.
        mRetrofitClient.getApi()
                .getUserLocations(new GetUserLocationsRequest(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserLocationList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(UserLocationList response) {
                        mLocations = response.getUsers();
                        filterOutOwnLocation();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.w("Loading user locations failed: %s", e.getMessage());
                        showMapLoadingErrorToast();
                    }

                    @Override
                    public void onComplete() {
                        // generate dummy acks (only location)
                        if (mMessage == null) {
                            // With no real acknowledgements, markers are built from the locations
                            // alone. They are rebuilt on every poll, so new positions and new
                            // users are shown.
                            mAcks = generateDummyAcknowledgements(mLocations);
                        }
                        if (mAcks != null) {
                            // The zoom is requested only if no visible message areas are loaded,
                            // because getVisibleMessageAreas zooms to include them once they
                            // arrive.
                            updateMap(mAcks, zoomIn && (visibleMessageAreas == null || visibleMessageAreas.isEmpty()));
                        }
                    }
                });
    }

    private void filterOutOwnLocation() {
        // Removes at most one entry. The break right after remove ends the loop before the
        // iterator advances again, so removing during the for-each loop is not a problem here.
        for (UserLocation loc : mLocations) {
            if (loc.getId() == mUserId) {
                mLocations.remove(loc);
                break;
            }
        }
    }

    private void getVisibleMessageAreas() {
        mRetrofitClient.getApi()
                .getVisibleMessageAreas(new GetVisibleMessageAreasRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    visibleMessageAreas = result.getMessages();
                    // A null list skips drawing and zooming, and leaves visibleMessageAreas null.
                    if (visibleMessageAreas == null) return;
                    mapViewComponent.drawVisibleMessageAreas(visibleMessageAreas);
                    zoomIn();
                }, throwable -> {
                    Timber.w("Loading message areas failed: %s", throwable.getMessage());
                    showMapLoadingErrorToast();
                });
    }

    private void drawSites(final Context context) {
        final long companyId = PreferencesHelper.getCompanyId(context);
        // The database is read on a background thread. Sites missing latitude or longitude are
        // skipped.
        ThreadUtils.asyncExecute(() -> {
            final List<Site> sites = AppDatabase.getAppDatabase(context).mdoDao().getSites(companyId);
            final List<MarkerData> markerData = new ArrayList<>();

            for (Site site : sites) {
                if (site.getLat() == null || site.getLon() == null) {
                    continue;
                }

                markerData.add(new MarkerData(site.getLat(), site.getLon(), site.markerTitle()));
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            // Marker changes are posted to the main looper. Old site markers are removed before
            // the new ones are added, so repeated broadcasts never leave duplicates.
            handler.post(() -> {
                for (IMarker marker : siteMarkers) {
                    marker.remove();
                }

                siteMarkers.clear();

                for (MarkerData data : markerData) {
                    siteMarkers.add(mapViewComponent.addMarker(data));
                }
            });
        });
    }

    /**
     * Turns user locations into acknowledgements that carry only a recipient name, time and
     * position, so markerHandler can draw them like real ones. A null list yields null.
     */
    private List<MessageAcknowledgement> generateDummyAcknowledgements(List<UserLocation> locations) {
        if (locations == null) return null;
        List<MessageAcknowledgement> acksList = new ArrayList<>();
        for (UserLocation loc : mLocations) {
            // Each synthetic acknowledgement gets -1L and null as its constructor arguments. Its
            // response is set to an empty string.
            MessageAcknowledgement ack = new MessageAcknowledgement(-1L, null);
            ack.setRecipent(loc.getName());
            ack.setResponse("");
            ack.setResponse_time(loc.getTime());
            MessageAcknowledgement.AcknowledgementLocation ackLoc = ack.getLocation();
            ackLoc.setLat(loc.getLat());
            ackLoc.setLon(loc.getLon());
            ackLoc.setTime(loc.getTime());
            ackLoc.setAccuracy(loc.getAccuracy());
            ack.setLocation(ackLoc);
            acksList.add(ack);
        }
        return acksList;
    }

    private void saveTask() {
        // Marker positions are read on the main thread, so a call from elsewhere re-posts itself
        // there and returns.
        if (!Utils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::saveTask);
            return;
        }

        final StringBuilder response = new StringBuilder();
        // Joins the markers in list order. Two markers give "60.1;24.9|60.2;25.0", and no markers
        // give an empty string.
        for (int i = 0, listSize = taskMarkerList.size(); i < listSize; i++) {
            if (i > 0) {
                response.append("|");
            }

            final LatLng latLng = taskMarkerList.get(i).getPosition();
            response.append(latLng.latitude).append(";").append(latLng.longitude);
        }

        final String responseString = response.toString();
        final MBinder binder = MBinder.get(getArguments());

        if (binder != null) {
            // If the binder accepts the string directly, the activity finishes and the task is
            // left untouched.
            if (binder.updateItemValueTo(responseString)) {
                finish();
                return;
            }
        }

        if (task == null) {
            finish();
            return;
        }

        task.setResponse(responseString);
        // An empty response marks the task incomplete (0). Any saved point marks it complete (1).
        task.setCompleted(responseString.isEmpty() ? 0 : 1);
        task.setNeedsUpdate(true);
        if (binder != null) {
            // The updated task is also passed back through the binder that supplied it.
            binder.updateItem(task);
        }

        finish();
    }

    private void showMapLoadingErrorToast() {
        if (getContext() != null) {
            // Shown only while the fragment is attached, since the toast needs a context.
            Toast.makeText(getContext(), getString(R.string.error_map_loading), Toast.LENGTH_LONG).show();
        }
    }

    private void finish() {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.finish();
        }
    }

    private void selectProviders(Activity activity) {
        PreferencesHelper prefsHelper = new PreferencesHelper();
        String customMapsUrl = prefsHelper.getCustomMapsUrl(activity);

        // A valid custom maps URL selects the custom map component with the Libre provider.
        // Otherwise both Google implementations are used.
        if (CustomMapsUrlValidator.isValidCustomMapsUrl(customMapsUrl)) {
            mapViewComponent = new SecappMapViewComponent(this, customMapsUrl, activity);
            mapsProvider = new LibreMapProvider(activity);
        } else {
            mapViewComponent = new GoogleMapComponent(this);
            mapsProvider = new GoogleMapProvider();
        }
    }
}
