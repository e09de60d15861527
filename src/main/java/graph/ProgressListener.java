/*
 * Receives integer progress; the legend reports 100 when showing a touch label.
 */
package graph;

public interface ProgressListener {
    void onProgress(int progress);
}
