/*
 * Gives indexed access to a group of Series and names their mark styles.
 */
package graph;

public abstract class SeriesCollection {

    public enum MarkStyle {
        SquareMark, CircleMark, NoMark
    }

    public abstract int getSeriesCount();

    public abstract Series getSeries(int index);

}
