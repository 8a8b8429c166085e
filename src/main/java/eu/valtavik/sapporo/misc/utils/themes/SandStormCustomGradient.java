/*
 * Supplies a fixed five-stop gradient whose colours pair by index with positions rising from 0.05
 * to 1; both getters return the shared static arrays themselves, so a caller that changes them
 * changes them for everyone.
 */
package eu.valtavik.sapporo.misc.utils.themes;

import android.graphics.Color;

public class SandStormCustomGradient extends CustomGradient {

    private static final int[] colors = {
            Color.parseColor("#5f1e67"),
            Color.parseColor("#c82e81"),
            Color.parseColor("#da3f7b"),
            Color.parseColor("#e0596d"),
            Color.parseColor("#e5596d")
    };

    private static final float[] percents = {
            0.05f,
            0.55f,
            0.65f,
            0.75f,
            1f
    };

    @Override
    public int[] getColors() { return colors; }

    @Override
    public float[] getPercents() { return percents; }
}
