/*
 * Keeps one running program per data folder. acquire tries an exclusive lock on instance.lock. The
 * winner opens a loopback server on a free port, writes that port to instance.port and answers
 * each 'A' byte by running activate and replying 'K'. A process that fails to get the lock sends
 * 'A' to the stored port, waits for one reply byte and returns null, so the caller can tell it is
 * not the first instance. close undoes the winner's setup: server, port file, lock, channel.
 */
package boki.desktop;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** One running program per data folder: a file lock, and a loopback socket that brings the first window forward. */
final class SingleInstance implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;
    private final ServerSocket server;
    private final Path portFile;

    private SingleInstance(FileChannel channel, FileLock lock, ServerSocket server, Path portFile) {
        this.channel = channel; this.lock = lock; this.server = server; this.portFile = portFile;
    }

    static SingleInstance acquire(Path folder, Runnable activate) throws IOException {
        Files.createDirectories(folder);
        Path portFile = folder.resolve("instance.port");
        // The channel must stay open while the lock is held, since closing it releases the lock.
        FileChannel channel = FileChannel.open(folder.resolve("instance.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        // tryLock returns null when another process holds the lock; an overlapping lock inside
        // this JVM throws instead, and both count as held.
        try { lock = channel.tryLock(); } catch (OverlappingFileLockException held) { lock = null; }
        if (lock == null) {
            channel.close();
            // Any failure to reach the first instance, such as a missing port file, bad content, a
            // refused connection or the 2-second connect timeout, is ignored and null is still
            // returned.
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(new String(Files.readAllBytes(portFile), StandardCharsets.US_ASCII).trim());
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
                // Waits for one reply byte, which the first instance sends only after activate has
                // run.
                socket.getOutputStream().write('A'); socket.getInputStream().read();
            } catch (IOException | NumberFormatException ignored) { }
            return null;
        }
        // Port 0 lets the system choose any free port; backlog 4, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        // Written only after binding, so the file names a port that is already listening.
        Files.write(portFile, Integer.toString(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
        Thread listener = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // Any other first byte closes the connection without activating.
                    if (socket.getInputStream().read() == 'A') { activate.run(); socket.getOutputStream().write('K'); }
                } catch (IOException ignored) { }
            }
        }, "boki-single-instance");
        listener.setDaemon(true); listener.start();
        return new SingleInstance(channel, lock, server, portFile);
    }

    /**
     * Returns early once the channel is closed, so repeated calls do nothing.
     */
    @Override public synchronized void close() {
        if (!channel.isOpen()) return;
        try { server.close(); Files.deleteIfExists(portFile); lock.release(); channel.close(); }
        catch (IOException ignored) { }
    }
}
