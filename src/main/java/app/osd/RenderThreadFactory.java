/*
 * Creates each thread with a fixed name and as a daemon, so it never holds up JVM exit.
 */
package app.osd;

import java.util.concurrent.ThreadFactory;

public final class RenderThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "NimbusOsdRenderThread");
        thread.setDaemon(true);
        return thread;
    }
}
