/*
 * Shows one map marker per acknowledgement recipient that has a location, and merges markers that
 * sit close together on screen into count markers. New recipients get a map marker at once, while
 * existing ones only have new values staged. Each zoom change then hides all cluster markers,
 * restages the user markers, and merges any two visible markers closer than the pixel limit. It
 * then writes every staged value to the map in one pass through MyMarker.
 * setMessageAcknowledgements must run first, since it supplies the map component that every other
 * path checks for.
 */
package eu.valtavik.sapporo.map;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.maps.MapViewComponent;
import eu.valtavik.sapporo.maps.MarkerData;
import eu.valtavik.sapporo.maps.interfaces.IMarker;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MarkerHandler {

    /**
     * Maps a recipient name, or for a cluster the newline-joined key of its members, to its map
     * marker; a later put under the same key replaces the earlier entry.
     */
    private HashMap<String, IMarker> allMarkers = new HashMap<>();
    /**
     * Staging wrapper for every marker created here, user and cluster alike; updateMarkerViews
     * applies all of them at the end of each pass.
     */
    private HashMap<IMarker, MyMarker> allMyMarkers = new HashMap<>();
    /**
     * Markers hidden by merging during the current pass, in the order they were hidden, so the
     * last two entries are the most recent merged pair; cleared at the start of each pass.
     */
    private ArrayList<IMarker> mHiddenUserMarkers = new ArrayList<>();
    /**
     * Cluster markers in creation order; this class only appends to it, and a cluster reused under
     * an existing key is not added again.
     */
    private ArrayList<IMarker> mClusterMarkers = new ArrayList<>();
    private List<MessageAcknowledgement> mAckList;

    /**
     * Distance in screen pixels, as returned by getScreenLocation, below which two visible markers
     * are merged.
     */
    private final int CLUSTER_LIMIT = 70;
    /**
     * Last zoom level acted on; starting at zero means the first non-zero zoom reported always
     * triggers a pass.
     */
    private float previousZoomLevel = .0f;

    private MapViewComponent mapViewComponent;
    private IconGenerator mIconGenerator;

    private Activity activity;
    private Alarm mMessage;

    public MarkerHandler(Activity activity, Alarm message) {
        this.activity = activity;
        mMessage = message;
        mIconGenerator = new IconGenerator(this.activity);
    }

    /**
     * Takes a list of MessageAcknowledgement instances and
     * processes them for map display.
     */
    public void setMessageAcknowledgements(final MapViewComponent mapViewComponent,
                                           final List<MessageAcknowledgement> ackList,
                                           final boolean shouldZoom) {
        // Stores the list and the map for later zoom passes. Existing markers only get staged
        // values here, which reach the map at the next updateMarkerViews.
        mAckList = ackList;
        this.mapViewComponent = mapViewComponent;

        addUserMarkersToMap(ackList);

        if (shouldZoom) {
            // If the map is not ready yet, the zoom is skipped, not deferred.
            if (mapViewComponent.isMapReady()) {
                zoomToAllMarkers();
            }
        }
    }

    /**
     * Reruns the marker layout only when the zoom differs from the last one handled, so pans at
     * the same zoom do no work; the zoom is returned unchanged.
     */
    public float handleCameraMovement(float zoomLevel) {

        if (isMapReady()) {
            if (zoomLevel != previousZoomLevel) {
                previousZoomLevel = zoomLevel;
                updateMarkerViews();
            }
        }

        return zoomLevel;
    }

    public void updateMarkerViews() {

        if (isMapReady()) {
            // Clusters are hidden first and user markers restaged as visible, so merging starts
            // again from individual markers; clusters formed again under the same key are shown
            // again in createClusterMarker.
            mHiddenUserMarkers.clear();
            hideClusterMarkers();

            addUserMarkersToMap(mAckList);

            // MarkerClustering
            cluster();
            unCluster();

            // Only now do the staged visibility, text, position, icon and anchor reach the real
            // markers, all of them in one sweep.
            for (MyMarker myMarker : allMyMarkers.values()) {
                myMarker.updatePresetValues();
            }
        }
    }

    private void addUserMarkersToMap(List<MessageAcknowledgement> mAckList) {
        if (mAckList != null) {
            for (MessageAcknowledgement ma : mAckList) {
                MessageAcknowledgement.AcknowledgementLocation loc = ma.getLocation();

                // Entries without a location, or with both coordinates exactly zero, get no
                // marker; a point with only one zero coordinate is still shown.
                if (loc != null && !(loc.getLat() == 0 && loc.getLon() == 0)) {

                    final String recipent = ma.getRecipent();
                    LatLng location = loc.getCoordinates();
                    // Finds the wrapper through the recipient's marker; a name not yet in
                    // allMarkers gives a null marker and so a null wrapper, which leads to a new
                    // marker.
                    MyMarker myMarker = allMyMarkers.get(allMarkers.get(recipent));

                    if (myMarker == null) {
                        addNewMarker(ma, recipent, location);
                    } else {
                        updateMarker(myMarker, ma, recipent, location);
                    }
                }
            }
        }
    }

    /**
     * Restages an existing user marker from a fresh acknowledgement. The trimmed response is
     * compared ignoring case: " ok " gives a green icon titled "[OK] name", "NOK" gives red with
     * "[NOK]", and anything else gives grey with the bare name. Nothing reaches the map until
     * updatePresetValues runs.
     */
    private void updateMarker(final MyMarker myMarker, final MessageAcknowledgement ma, final String recipent, final LatLng location) {
        String response = ma.getResponse().trim();
        String title = recipent;

        if (response.equalsIgnoreCase("OK")) {
            title = "[OK] " + title;
            // The generator's colour is shared state, so it must be set right before makeIcon
            // below.
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.ok_green));
        } else if (response.equalsIgnoreCase("NOK")) {
            title = "[NOK] " + title;
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.nok_red));
        } else {
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.na_gray));
        }

        myMarker.setPreIcon(mIconGenerator.makeIcon(makeCharSequence(recipent)));
        myMarker.setPrePosition(location);
        myMarker.setPreAnchor(mIconGenerator.getAnchorU(), mIconGenerator.getAnchorV());
        myMarker.setPreTitle(title);
        myMarker.setPreSnippet(createSnippetString(ma));
        myMarker.setPrePosition(location);

        // Restaging as visible undoes a hide from an earlier merge, so clustering is decided
        // afresh.
        myMarker.setPreVisibility(true);
    }

    /**
     * Same colour and title rules as updateMarker, but the marker is created on the map at once
     * with these values, then registered under the recipient name and wrapped.
     */
    private void addNewMarker(final MessageAcknowledgement ma, final String recipent, final LatLng location) {
        String response = ma.getResponse().trim();
        String title = recipent;

        if (response.equalsIgnoreCase("OK")) {
            title = "[OK] " + title;
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.ok_green));
        } else if (response.equalsIgnoreCase("NOK")) {
            title = "[NOK] " + title;
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.nok_red));
        } else {
            mIconGenerator.setColor(ContextCompat.getColor(activity, R.color.na_gray));
        }

        MarkerData markerData = new MarkerData(mIconGenerator.makeIcon(makeCharSequence(recipent)),
                location, title, createSnippetString(ma));

        IMarker newMarker = mapViewComponent.addMarker(markerData);

        addToMarkerList(recipent, newMarker);
        allMyMarkers.put(newMarker, new MyMarker(newMarker));
    }

    /**
     * Builds the icon label from the first character of each space-separated word, skipping empty
     * pieces from repeated spaces, so "Anna  Berg" gives "AB"; the whole label is made bold and
     * white.
     */
    private CharSequence makeCharSequence(String recipent) {

        String iconString = "";

        for (String w : recipent.split(" ")) {
            if (!w.isEmpty()) {
                iconString += w.charAt(0);
            }
        }

        // Change the color of the text to white
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
        SpannableStringBuilder spannableName = new SpannableStringBuilder(iconString);
        spannableName.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD),
                0,
                iconString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the text color for the whole string
        spannableName.setSpan(foregroundColorSpan, 0, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableName;
    }

    /**
     * Needs a non-null location, which addUserMarkersToMap guarantees. Location time, accuracy and
     * coordinates always appear, formatted in the device's default locale. Reply time and reply
     * text are added only when the acknowledgement carries a message.
     */
    private String createSnippetString(final MessageAcknowledgement ma) {
        StringBuilder sb = new StringBuilder();

        Resources res = activity.getResources();
        MessageAcknowledgement.AcknowledgementLocation ackLocation = ma.getLocation();
        long responseTime = ma.getResponse_time();
        String responseMsgStr = ma.getMessage();

        sb.append(activity.getString(R.string.snippet_title_location_updated)
                + TimeUtils.formatTime(res, ackLocation.getTime()) + "\n")
                .append(String.format(Locale.getDefault(), activity.getString(R.string.snippet_title_accuracy),
                        ackLocation.getAccuracy())).append("\n")
                .append(String.format(Locale.getDefault(), activity.getString(R.string.snippet_title_coordinates),
                        ackLocation.getLat(),
                        ackLocation.getLon()));

        if (responseMsgStr != null) {
            sb.append('\n')
                    .append(activity.getString(R.string.snippet_title_reply_time) + TimeUtils.formatTime(res, responseTime) + "\n")
                    .append(activity.getString(R.string.snippet_title_reply_message) + responseMsgStr);
        }

        return sb.toString();
    }

    /**
     * Registers a new cluster under its combined key and records it in creation order for
     * unCluster. It is wrapped with the summed count and the cluster flag, so later merges and
     * passes treat it as a cluster.
     */
    private void addToClusterMarkerList(String recipent, IMarker cluster, int clusterCount) {
        mClusterMarkers.add(cluster);

        addToMarkerList(recipent, cluster);

        MyMarker myMarker = new MyMarker(cluster);
        myMarker.markerCount = clusterCount;
        myMarker.setCluster(true);

        allMyMarkers.put(cluster, myMarker);
    }

    private void addToMarkerList(String recipent, IMarker marker) {
        allMarkers.put(recipent, marker);
    }

    /**
     * Only the staged flag changes; clusters actually disappear when updatePresetValues runs,
     * unless merging shows them again first.
     */
    private void hideClusterMarkers() {
        for (MyMarker myMarker : allMyMarkers.values()) {
            if (myMarker.isCluster()) {
                myMarker.setPreVisibility(false);
            }
        }
    }

    /**
     * Fits the camera to bounds built from the message and the acknowledgements, with 48 dp
     * padding. An IllegalStateException is logged as the no-locations case and a
     * NullPointerException as an error; both leave the camera where it is.
     */
    private void zoomToAllMarkers() {
        try {
            Timber.d("ZOOM in MarkerHandler!");
            LatLngBounds bounds = Utils.buildUltimateBounds(activity, mMessage, mAckList);
            mapViewComponent.moveCamera(bounds, DeviceUtils.dpToPx(48));
        } catch (IllegalStateException illSt) {
            Timber.d("No locations, moving on...");
            return;
        } catch (NullPointerException ex) {
            Timber.e(ex, "Something is null..");
            return;
        }
    }

    /**
     * Finds the first pair of staged-visible markers whose current screen positions lie less than
     * CLUSTER_LIMIT apart, merges it, and starts over until no such pair remains. Each merge hides
     * two markers and shows at most one, so the visible count drops by at least one per round.
     * Points (100,100) and (140,130) are 50 px apart and merge; (100,100) and (200,100) stay
     * separate.
     */
    private void cluster() {

        boolean isClustered = false;

        Collection<MyMarker> markers = allMyMarkers.values();

        for (MyMarker myMarker1 : markers) {

            if (myMarker1.isPreVisible()) {

                Point point1 = mapViewComponent.getScreenLocation(myMarker1.getPosition());

                for (MyMarker myMarker2 : markers) {
                    if (myMarker1 != myMarker2) {
                        if (myMarker2.isPreVisible()) {
                            Point point2 = mapViewComponent.getScreenLocation(myMarker2.getPosition());
                            double distance = Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));

                            if (distance < CLUSTER_LIMIT) {
                                createClusterMarker(myMarker1, myMarker2);
                                isClustered = true;
                                // Leaving both loops right after a merge matters:
                                // createClusterMarker may add to allMyMarkers, and continuing to
                                // iterate its values would then throw
                                // ConcurrentModificationException. The recursive call takes a
                                // fresh view.
                                break;
                            }
                        }
                    }
                }

                if (isClustered)
                    break;
            }
        }

        if (isClustered)
            cluster();
    }

    /**
     * Keys a cluster by its members' titles, using a cluster's snippet, which is itself such a
     * key, so keys grow as clusters nest. For example, "[OK] Anna" and "Ben" give "[OK]
     * Anna\nBen", and swapping the pair changes the key.
     */
    private void createClusterMarker(final MyMarker myMarker1, final MyMarker myMarker2) {


        String m1Title = myMarker1.isCluster() ? myMarker1.getSnippet() : myMarker1.getTitle();
        String m2Title = myMarker2.isCluster() ? myMarker2.getSnippet() : myMarker2.getTitle();

        // Create a new ReceipentName from combined keys
        String cKey = m1Title + "\n" + m2Title;

        MyMarker myClusterMarker = allMyMarkers.get(allMarkers.get(cKey));

        // A cluster already made under this key in an earlier pass is shown again and moved to the
        // midpoint of the pair's staged positions, instead of adding a new map marker.
        if (myClusterMarker != null && myClusterMarker.isCluster()) {
            myClusterMarker.setPreVisibility(true);
            LatLng p1 = myMarker1.getPrePosition();
            LatLng p2 = myMarker2.getPrePosition();
            myClusterMarker.setPrePosition(new LatLng(p2.latitude + (p1.latitude - p2.latitude) / 2,
                    p2.longitude + (p1.longitude - p2.longitude) / 2));
        } else {
            // User markers count 1, so two users make 2, and that cluster plus another user makes
            // 3.
            int clusterCount = myMarker1.markerCount + myMarker2.markerCount;
            LatLng pos1 = myMarker1.getPosition();
            LatLng pos2 = myMarker2.getPosition();

            String iconString = clusterCount + "";

            // Change the color of the text to white
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
            SpannableStringBuilder spannableName = new SpannableStringBuilder(iconString);
            spannableName.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    iconString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Set the text color for the whole string
            spannableName.setSpan(foregroundColorSpan, 0, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Midpoint of the two live positions: latitudes 60.0 and 62.0 give 61.0.
            double lat = pos2.latitude + (pos1.latitude - pos2.latitude) / 2;
            double lon = pos2.longitude + (pos1.longitude - pos2.longitude) / 2;
            LatLng position = new LatLng(lat, lon);

            int bgColor = ThemeUtils.getThemeBackgroundColor(activity);

            mIconGenerator.setColor(bgColor);

            final String cInputText = clusterCount
                    + activity.getString(R.string.cluster_snippet_users);

            // The title shows the count with the users text; the snippet holds the key, which
            // later merges read back to build larger keys.
            MarkerData clusterMarkerData = new MarkerData(
                    mIconGenerator.makeIcon(spannableName),
                    position,
                    cInputText,
                    cKey);

            IMarker clusterMarker = mapViewComponent.addMarker(clusterMarkerData);
            addToClusterMarkerList(cKey, clusterMarker, clusterCount);
        }

        // Both members are hidden and queued in merge order, so right after this call the last two
        // entries of mHiddenUserMarkers are this pair.
        myMarker1.setPreVisibility(false);
        myMarker2.setPreVisibility(false);
        mHiddenUserMarkers.add(myMarker1.getMarker());
        mHiddenUserMarkers.add(myMarker2.getMarker());
    }

    /**
     * Reopens the most recent merge while its pair sits at least CLUSTER_LIMIT apart on both
     * screen axes. Both members are restaged visible, the newest entry in mClusterMarkers is
     * hidden and queued in their place, and the check repeats. A gap under the limit on either
     * axis stops it, so dx 100 with dy 30 keeps them merged.
     */
    private void unCluster() {

        int size = mHiddenUserMarkers.size();

        if (size >= 2) {

            IMarker mh1 = mHiddenUserMarkers.get(size - 1);
            IMarker mh2 = mHiddenUserMarkers.get(size - 2);

            Point p1 = mapViewComponent.getScreenLocation(mh1.getPosition());
            Point p2 = mapViewComponent.getScreenLocation(mh2.getPosition());

            if (Math.abs(p1.x - p2.x) < CLUSTER_LIMIT
                    || Math.abs(p1.y - p2.y) < CLUSTER_LIMIT) {
                return;
            }

            setPresetVisibility(mh1, true);
            setPresetVisibility(mh2, true);

            mHiddenUserMarkers.remove(mh1);
            mHiddenUserMarkers.remove(mh2);

            IMarker last_cluster = mClusterMarkers.get(mClusterMarkers.size() - 1);
            setPresetVisibility(last_cluster, false);
            mHiddenUserMarkers.add(last_cluster);

            unCluster();
        }
    }

    /**
     * Returns false and changes nothing for a marker with no wrapper.
     */
    private boolean setPresetVisibility(IMarker marker, boolean isVisible) {

        MyMarker myMarker = allMyMarkers.get(marker);

        if (myMarker != null) {
            myMarker.setPreVisibility(isVisible);
            return true;
        }

        return false;
    }

    private boolean isMapReady() {
        // The map component is only set by setMessageAcknowledgements, so before that every zoom
        // or update call does nothing.
        return mapViewComponent != null
                && mapViewComponent.isMapReady();
    }
}
