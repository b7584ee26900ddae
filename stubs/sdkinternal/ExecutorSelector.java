// Stand-in for ML Kit's executor choice (own code): the caller's executor, else a shared background pool.
package sdkinternal;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorSelector {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mlkit-background");
        t.setDaemon(true);
        return t;
    });

    public Executor getExecutorToUse(Executor executor) {
        return executor != null ? executor : BACKGROUND;
    }
}
