/*
 * Abstract source of a gradient's colour stops and their positions.
 */
package eu.valtavik.sapporo.misc.utils.themes;

public abstract class CustomGradient {
    public abstract int[] getColors();
    public abstract float[] getPercents();
}
