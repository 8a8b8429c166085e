package eu.valtavik.sapporo.location;

import android.location.Location;

import eu.valtavik.sapporo.interfaces.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code LocationMovementWatcher} class tracks movement based on location updates.
 * It uses statistical validation to determine whether movement is significant
 */

public class LocationMovementWatcher {
    /**
     * Minimum movement distance in meters to consider actual movement (instead of jitter).
     */
    public static final float LOCATION_MOVEMENT_THRESHOLD = 10f;

    /**
     * number of votes to determine movement.
     */
    public static final int LOCATION_MOVEMENT_VOTES_REQUIRED = 3;

    /**
     * The size of the movement voting window.
     */
    public static final int LOCATION_MOVEMENT_VOTES_WINDOW = 5;

    /**
     * Threshold below which accuracy improvement checks are skipped
     * (avoids unnecessary location updates for already high-accuracy fixes).
     */
    public static final float LOCATION_ACCURACY_IMPROVEMENT_LIMIT = 10f;

    /**
     * Minimum accuracy improvement ratio (new location accuracy must be
     * < old accuracy * this value) to accept the new location as more precise.
     */
    public static final float ACCURACY_IMPROVEMENT_THRESHOLD = 0.8F;

    /**
     * A map of last known locations, keyed by provider (e.g., GPS or network).
     */
    protected Map<String, Location> lastLocations = new ConcurrentHashMap<>();

    /**
     * A map of movement acceptors per provider, used for voting on movement validation.
     */
    private final Map<String, MovementAcceptor> movementAcceptors = new ConcurrentHashMap<>();

    private final Logger logger;
    private final LocationMovementWatcherDelegate delegate;

    /**
     * Interface used to notify when the last known (anchor) location is updated.
     */
    public interface LocationMovementWatcherDelegate {
        /**
         * Callback triggered when the anchor location is updated.
         *
         * @param anchorLocation The new anchor {@link Location}.
         */
        void anchorLocationUpdated(Location anchorLocation);
    }

    /**
     * Constructor for {@code LocationMovementWatcher}.
     *
     * @param logger   Logger instance used to log info, warnings, and errors.
     * @param delegate The callback instance to notify when the anchor location is updated.
     */
    public LocationMovementWatcher(final Logger logger, final LocationMovementWatcherDelegate delegate) {
        this.logger = logger;
        this.delegate = delegate;
    }

    /**
     * Determines whether the user has moved, based on the provided {@link Location}.
     * This method tracks significant movement by comparing the new location
     * with previously known locations stored per provider (e.g., GPS, Network).
     * Movement is confirmed if a statistically significant distance is detected
     * and voting criteria are met.
     *
     * @param location The new {@link Location} update to evaluate.
     * @return {@code true} if movement is confirmed; {@code false} otherwise.
     */
    public boolean hasMoved(Location location) {
        if (location == null) {
            logger.warning("Location was null, cannot determine movement type!");
            return false;
        }

        String provider = location.getProvider();
        // Also needed because ConcurrentHashMap rejects null keys, so a null provider would throw
        // on get or put.
        if (provider == null) {
            logger.warning("Location provider was null, cannot determine movement type!");
            return false;
        }
        // Each provider keeps its own anchor. Distances are measured from that anchor, not from
        // the previous fix, so small steps accumulate until they pass the threshold.
        Location referenceLocation = lastLocations.get(provider);
        if (referenceLocation == null) {
            logger.info("No last location for provider %s, stashing first location with accuracy of %.2f", provider,
                    location.getAccuracy());
            // The first fix per provider becomes the anchor and casts no vote.
            updateAnchorLocationFor(provider, location);
            return false;
        }


        MovementAcceptor movementAcceptor = movementAcceptors.get(provider);
        if (movementAcceptor == null) {
            logger.info("Starting movement counter for provider %s", provider);
            movementAcceptor = new MovementAcceptor();
            movementAcceptors.put(provider, movementAcceptor);
        }

        // The speed check runs only after the distance test passes, because && short-circuits.
        if (hasLocationMoved(referenceLocation, location) && movementAcceptor.hasValidSpeedForMovement(location)) {
            int votesForMovement = movementAcceptor.setMovement(true);
            // Votes count the true slots among the last five recorded updates, so three moves out
            // of five confirm even with misses in between.
            if (votesForMovement >= LOCATION_MOVEMENT_VOTES_REQUIRED) {
                updateAnchorLocationFor(provider, location);
                // After a confirmed move, the new anchor starts with an empty window, and the
                // speed check must pass again.
                movementAcceptor.reset();
                logger.info("Movement votes reached the required threshold (%d), confirming movement.", LOCATION_MOVEMENT_VOTES_REQUIRED);
                return true;
            }
            logger.info("Movement vote %d/%d", votesForMovement, LOCATION_MOVEMENT_VOTES_REQUIRED);

        } else {
            // A non-move vote overwrites the oldest slot, so misses push older move votes out of
            // the window.
            movementAcceptor.setMovement(false);
            // The anchor can also be replaced in place by a sharper fix, which shrinks later
            // distance thresholds.
            if (newLocationHasBetterAccuracy(referenceLocation, location)) {
                logger.info("New location has better accuracy (%.2f < %.2f), updating stashed location.",
                        location.getAccuracy(), referenceLocation.getAccuracy());
                updateAnchorLocationFor(provider, location);
            }
        }

        return false;
    }

    /**
     * Determines if the new location has better accuracy compared to the old location.
     *
     * @param oldLocation The previously known location.
     * @param newLocation The newly received location update.
     * @return {@code true} if the new location has meaningfully improved accuracy; {@code false} otherwise.
     */
    private boolean newLocationHasBetterAccuracy(Location oldLocation, Location newLocation) {
        // Example: an anchor with accuracy 20 is replaced only by a fix better than 16. An anchor
        // at 10 or finer is never replaced this way.
        return oldLocation.getAccuracy() > LOCATION_ACCURACY_IMPROVEMENT_LIMIT &&
                newLocation.getAccuracy() < oldLocation.getAccuracy() * ACCURACY_IMPROVEMENT_THRESHOLD;
    }

    /**
     * Checks if a location has moved statistically beyond its combined accuracy.
     *
     * @param oldLocation Previous location.
     * @param newLocation Current location.
     * @return {@code true} if movement is statistically significant; {@code false} otherwise.
     */
    private boolean hasLocationMoved(Location oldLocation, Location newLocation) {
        float distance = oldLocation.distanceTo(newLocation);
        // The accuracies are combined as independent errors, and 1.96 gives a 95% band. Example:
        // accuracies of 6 and 8 combine to 10, the band is 19.6, so the distance must exceed 29.6
        // m.
        double combinedAccuracy = Math.sqrt(Math.pow(oldLocation.getAccuracy(), 2) + Math.pow(newLocation.getAccuracy(), 2));
        double confidenceThreshold = 1.96 * combinedAccuracy;
        if (distance - confidenceThreshold > LOCATION_MOVEMENT_THRESHOLD) {
            logger.info("Significant movement detected! Distance: %.2f, Combined Accuracy: %.2f", distance, combinedAccuracy);
            return true;
        }
        logger.info("No significant movement. Distance: %.2f, Combined Accuracy: %.2f", distance, combinedAccuracy);
        return false;
    }

    /**
     * Updates the stored anchor location for a given provider and notifies the delegate.
     *
     * @param provider The provider (e.g., GPS or Network)
     * @param location The new anchor location to store.
     */
    private void updateAnchorLocationFor(String provider, Location location) {
        lastLocations.put(provider, location);
        // The delegate is called on every anchor change, including the first fix and accuracy
        // improvements.
        delegate.anchorLocationUpdated(location);
    }

    /**
     * Inner class responsible for tracking movement voting and speed validation.
     * Maintains a sliding window of votes to avoid frequent jitter from GPS drift.
     */
    private class MovementAcceptor {
        /**
         * Stores the recent history of movement votes (true/false) based on location changes.
         */
        boolean[] moves = new boolean[LOCATION_MOVEMENT_VOTES_WINDOW];
        /**
         * Current index in the moves array for adding the next vote.
         */
        int index = 0;

        private boolean movementWithSpeedReceived = false;

        /**
         * Writes into a five-slot ring buffer and returns the number of true slots after the
         * write.
         */
        int setMovement(boolean moved) {
            moves[index] = moved;
            index = (index + 1) % LOCATION_MOVEMENT_VOTES_WINDOW;
            return getMovementVotes();
        }

        void reset() {
            movementWithSpeedReceived = false;
            index = 0;
            Arrays.fill(moves, false);
        }

        int getMovementVotes() {
            int count = 0;
            for (boolean move : moves) {
                if (move) count++;
            }
            return count;
        }

        boolean hasValidSpeedForMovement(final Location location) {
            // Once one fix passes, every later fix passes without a speed check until reset.
            if (movementWithSpeedReceived) {
                return true;
            }

            // A fix without speed data passes and unlocks the check, the same as a positive speed.
            if (!location.hasSpeed()) {
                logger.info("Location has no speed, cannot validate movement with speed.");
                movementWithSpeedReceived = true;
                return true;
            }

            if (location.getSpeed() > 0f) {
                logger.info("Location speed validated");
                movementWithSpeedReceived = true;
                return true;
            } else {
                logger.info("No valid speed in location, cannot validate movement with speed.");
                // A reported speed of exactly 0 rejects the move. The update is then recorded as a
                // non-move and may still refine the anchor.
                return false;
            }
        }
    }
}
