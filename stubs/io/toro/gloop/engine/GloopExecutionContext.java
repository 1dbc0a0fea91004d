// Stand-in for the host engine's execution context, which this project does not hold.
package io.toro.gloop.engine;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The context of one service run. The host closes it when the service ends, and that closes all
 * that was added to it.
 */
public class GloopExecutionContext implements Closeable {

    private final List<Closeable> closeables = new ArrayList<>();

    public void addCloseable(Closeable closeable) {
        closeables.add(closeable);
    }

    @Override
    public void close() throws IOException {
        for (final Closeable closeable : closeables) {
            closeable.close();
        }
        closeables.clear();
    }
}
