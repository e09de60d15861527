/*
 * Base for cancellable import tasks identified by a UUID, with volatile added and skipped counters
 * that subclasses update and other threads read.
 */
package app.importui;

import com.lordevex.lib.async.service.Task;

import java.util.UUID;

public abstract class ImportTask extends Task {

    protected volatile int added;
    protected volatile int skipped;

    protected ImportTask(UUID uuid) {
        super(uuid);
    }

    public abstract void requestCancel();

}
