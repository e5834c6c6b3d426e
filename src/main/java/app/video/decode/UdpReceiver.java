package app.video.decode;

import config.StreamConfig;

import app.container.VideoPipelineHandler;

import o0.a_2;
import o0.l_2;
import o0.q_2;

import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the port, thread name, handlers and state for one UDP receive loop. running starts false,
 * and timeoutMs is fixed at 1000.
 */
public final class UdpReceiver {
    public final int port;
    public final String threadName;
    public final long timeoutMs;
    public final q_2 source;
    public final a_2 config;
    public final l_2 sink;
    public final AtomicBoolean running;
    public volatile Thread thread;
    /**
     * Volatile, so other threads see the current thread and socket.
     */
    public volatile DatagramSocket socket;

    public UdpReceiver(int port, String threadName, PacketHandler source, StreamConfig config, VideoPipelineHandler sink) {
        super();
        this.port = port;
        this.threadName = threadName;
        this.timeoutMs = 1000L;
        this.source = source;
        this.config = config;
        this.sink = sink;
        this.running = new AtomicBoolean(false);
    }
}
