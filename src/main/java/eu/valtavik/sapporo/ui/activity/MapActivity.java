/*
 * Opens a full-screen map, either plain or for a given binder and coordinates, or for a single
 * latitude/longitude pair. The static launch methods store these values as intent extras, and
 * onCreate chooses a map implementation based on what the device offers. On the default path, the
 * intent's whole extras bundle is handed to a MapFragment, which is shown as the single page of a
 * ViewPager2.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.databinding.ActivityMapBinding;
import eu.valtavik.sapporo.maps.CustomMapsUrlValidator;
import eu.valtavik.sapporo.ui.adapter.MessageViewPagerAdapter;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Activity that shows a {@link MapFragment MapFragment} inside of the {@link BaseActivity} layout.
 * <p>
 * It creates the fragment with the parameters passed in the launching intent.
 */
public class MapActivity extends BaseActivity
{
    private static final String LATLON = "latlng";
    private static final String LAT = "lat";
    private static final String LON = "lon";

    public static void launch(Context context)
    {
        // With no binder and no coordinates, the intent carries no extras of its own, so
        // initDefaultMaps gives the fragment an empty bundle.
        launch(context, null, null);
    }

    public static void launch(Context context, MBinder mBinder, double[] lonLat)
    {
        Intent intent = new Intent(context, MapActivity.class);

        if (mBinder != null)
        {
            mBinder.putToIntent(intent);

            // The coordinate array is stored only when a binder is given and the array has at
            // least two entries. The array is stored as passed under the "latlng" key, so its
            // order is whatever the caller used.
            if (lonLat != null && lonLat.length >= 2) {
                intent.putExtra(LATLON, lonLat);
            }
        }

        context.startActivity(intent);
    }

    public static void launchWithNavigation(Context context, double lat, double lon)
    {
        // Unlike launch, this stores two separate double extras and no binder.
        context.startActivity(new Intent(context, MapActivity.class).putExtra(LAT, lat).putExtra(LON, lon));
    }

    @Override
    protected ViewBinding getBinding()
    {
        return ActivityMapBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings()
    {
        return new SupportActionBarSettings(null, true, true);
    }

    /**
     * Shows the default map when Play Services or a valid custom maps URL is available,
     * otherwise falls back to Here Maps on supporting builds or closes with an error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean baseTypeIsHere = "dabat".equals("regular");

        // The Play Services check runs first, so the custom maps URL is validated only when Play
        // Services is unavailable.
        if (Poller.checkPlayServices(this) || CustomMapsUrlValidator.hasValidCustomMapsUrl(this)) {
            initDefaultMaps();
        } else if (baseTypeIsHere) {
            initHereMaps();
        } else {
            // When neither map source is usable, the user sees an error toast and the activity
            // closes without a map.
            Toast.makeText(this, R.string.error_no_map_available, Toast.LENGTH_LONG).show();
            finish();
        }

        InsetsUtils.Companion.setStandaloneToolbarInsetsWithHeightExpansion((Toolbar) findViewById(R.id.toolbar));
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationBar(findViewById(R.id.viewPagerMap));
    }

    private void initDefaultMaps()
    {
        ViewPager2 pager = findViewById(R.id.viewPagerMap);

        Bundle extras = null;

        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        // The whole extras bundle is forwarded, so binder data and coordinate keys all reach the
        // fragment. A fresh bundle replaces null, so newInstance never receives null.
        MapFragment mapFragment = MapFragment.newInstance(extras == null ? new Bundle() : extras);

        MessageViewPagerAdapter viewPagerAdapter = new MessageViewPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPagerAdapter.addFragment(mapFragment, getString(R.string.title_fragment_map));

        pager.setAdapter(viewPagerAdapter);
        // The pager holds only the map page, and swiping is turned off so gestures go to the map.
        pager.setUserInputEnabled(false);
    }

    private void initHereMaps()
    {
        // Loaded by reflection so the class is not needed at compile time
        try {
            Class<?> MapActivityClass = Class.forName("eu.valtavik.sapporo.dabatExtra.MapActivity2");
            Method launchMethod = MapActivityClass.getMethod("launch", Context.class, Intent.class);
            launchMethod.invoke(null, this, getIntent());
        } catch (Exception e) {
            Timber.e(e, "Class/method not found!");
        }

        finish();
    }
}
