package eu.valtavik.sapporo.host;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The indeterminate CircularProgressView as a still ring. Its animation restarts itself without end,
 * and Robolectric advances the clock with every frame, so the main looper would never come idle here.
 */
@Implements(CircularProgressView.class)
public class HostProgressRing extends ShadowView {
    @RealObject
    private CircularProgressView view;

    @Implementation
    public void resetAnimation() {
        ReflectionHelpers.setField(view, "indeterminateSweep", 270f);
        view.invalidate();
    }
}
