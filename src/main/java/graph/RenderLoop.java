/*
 * Drives a background thread that draws graph frames for a TextureView surface. Callers increment
 * a version counter through requestRender, and the thread keeps calling drawFrame. After a true
 * result it sleeps 4 ms and then blocks until the version differs from the one it read; after a
 * false result it retries 1 ms later. Surface availability starts a fresh thread and destruction
 * stops it, while size changes and texture updates each request a new frame. renderVersion and
 * stopped are shared with the thread under this object's monitor.
 */
package graph;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.atomic.AtomicInteger;

import util.Logger;

class RenderLoop implements TextureView.SurfaceTextureListener {

    /**
     * A process-wide counter used only to give each render thread a distinct name.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(0);
    private final GraphView graph;
    private Thread thread;
    private int renderVersion;
    private boolean stopped;

    RenderLoop(GraphView graph) {
        this.graph = graph;
    }

    private synchronized int getPendingVersion() {
        // Versions count up from 0, so -1 tells renderFrames to return.
        return stopped ? -1 : renderVersion;
    }

    private void renderFrames() throws InterruptedException {
        while (true) {
            int version = getPendingVersion();
            if (version < 0) return;
            if (graph.drawFrame()) {
                // pause briefly, then wait until a new render is requested
                Thread.sleep(4);
                // The version read before drawing is passed in. A request that arrived during
                // drawFrame has already changed renderVersion, so the wait returns at once and the
                // frame is not lost.
                awaitVersion(version);
            } else {
                // Wait 1 millis to avoid consuming 100% on the CPU.
                Thread.sleep(1);
            }
        }
    }

    private void runRenderThread() {
        try {
            renderFrames();
        } catch (InterruptedException ex) {
            Logger.log("Graph Rendering was interrupted", ex);
        }
    }

    private synchronized void awaitVersion(int version) throws InterruptedException {
        // The loop guards against spurious wakeups. It returns once stop is set or the version has
        // moved past the one just drawn.
        while (!stopped && version == renderVersion) {
            wait();
        }
    }

    synchronized void requestRender() {
        ++renderVersion;
        this.notifyAll(); // wakes the render thread
    }

    public void stopThread() {
        synchronized (this) {
            this.stopped = true;
            this.notifyAll(); // lets the render thread know that it should stop rendering
        }
        if (this.thread != null) {
            try {
                // The thread gets one second to leave on its own. If it has not, it is
                // interrupted, which makes sleep or wait throw and ends renderFrames through
                // runRenderThread's catch, and it gets one more second.
                this.thread.join(1000);
                if (this.thread.isAlive()) {
                    this.thread.interrupt();
                    this.thread.join(1000);
                }
                this.thread = null;
            } catch (InterruptedException ex) {
                // The caller's interrupt flag is restored before rethrowing, so code further up
                // can still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            }
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // An existing thread is stopped before a new one starts, so two threads never render at
        // once through this listener.
        if (thread != null) {
            stopThread();
        }
        stopped = false;
        this.thread = new Thread(this::runRenderThread, "GraphRenderingThread-" + threadCount.incrementAndGet());
        this.thread.start();

    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        requestRender();
    }

    @Override
    public synchronized void onSurfaceTextureUpdated(SurfaceTexture surface) {
        requestRender();

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopThread();

        // Returning true tells TextureView that the SurfaceTexture may be released now that
        // rendering has stopped.
        return true;
    }
}
