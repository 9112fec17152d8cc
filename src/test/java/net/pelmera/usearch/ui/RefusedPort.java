package net.pelmera.usearch.ui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A service stopped: the JVM's proxy selector sends its port's connections to a closed port, which refuses them. */
final class RefusedPort {

    /** Refuses the port's connections and counts them; returns the selector to set back. */
    static ProxySelector refuse(final int port, final AtomicInteger tries) throws IOException {
        final ProxySelector direct = ProxySelector.getDefault();
        final int closed;
        // Binding port 0 gives a free port, and closing it leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Other ports go through the selector that was set before.
                if (uri.getPort() != port) return direct.select(uri);
                tries.incrementAndGet();
                // Each connection to the port is counted and sent through a proxy that refuses it.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closed)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
        // The caller must pass this to ProxySelector.setDefault, or later connections to the port
        // keep being refused.
        return direct;
    }
}
