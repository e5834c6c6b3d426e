package app.video.decode;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the port, thread name, handlers and state for one UDP receive loop. running starts false,
 * and timeoutMs is fixed at 1000.
 */
public final class UdpReceiver {
    public final int port;
    public final String threadName;
    public final long timeoutMs;
    public final Function3 onPacket;
    public final Function0 onTimeout;
    public final Function1 onError;
    public final AtomicBoolean running;
    public volatile Thread thread;
    /**
     * Volatile, so other threads see the current thread and socket.
     */
    public volatile DatagramSocket socket;

    public UdpReceiver(int port, String threadName, Function3 onPacket, Function0 onTimeout, Function1 onError) {
        this.port = port;
        this.threadName = threadName;
        this.timeoutMs = 1000L;
        this.onPacket = onPacket;
        this.onTimeout = onTimeout;
        this.onError = onError;
        this.running = new AtomicBoolean(false);
    }

    /**
     * Starts the receive thread once: each datagram goes to onPacket as (buffer, length, arrival in
     * microseconds), each receive timeout to onTimeout, and a socket error while running to onError.
     */
    public final void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        Thread t = new Thread(this::receiveLoop, threadName);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public final void receiveLoop() {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setReceiveBufferSize(4 * 1024 * 1024);
            s.setSoTimeout((int) timeoutMs);
            s.bind(new InetSocketAddress(port));
            socket = s;
            // The buffer is reused for every datagram; the callback copies what it keeps.
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (running.get()) {
                try {
                    packet.setLength(buffer.length);
                    s.receive(packet);
                    onPacket.invoke(buffer, packet.getLength(), System.nanoTime() / 1000L);
                } catch (SocketTimeoutException timeout) {
                    onTimeout.invoke();
                }
            }
        } catch (Throwable error) {
            // Closing the socket in stop() also lands here; only errors while running are reported.
            if (running.get()) {
                onError.invoke(error);
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /** Stops the loop and closes the socket; waits for the thread unless called from it. */
    public final void stop() {
        running.set(false);
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(timeoutMs * 2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
