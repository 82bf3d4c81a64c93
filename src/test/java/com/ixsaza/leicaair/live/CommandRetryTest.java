/*
 * Puts a TCP relay on HOST between the app and a kind-3 camera process. The relay forwards each
 * connection both ways, except that it closes the first connection whose opening read contains a
 * given text. The test sends a factory reset through it and waits for the camera's gain to return
 * to 20. That can only happen if the request closed by the relay reaches the camera again.
 */
package com.ixsaza.leicaair.live;

import com.ixsaza.leicaair.R;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** A factory reset whose first request the network loses is sent again as it was: a PUT with its body. */
public class CommandRetryTest extends CameraHost {
    /**
     * The socket the app connects to instead of the camera; closing it in tearDown makes accept
     * throw, which ends the accept loop.
     */
    ServerSocket network;

    @After
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        if (network != null) network.close();
    }

    /** The network between app and camera: forwards every connection, but drops the first that carries `lost`. */
    void forwardLosingFirst(String lost, int to) throws Exception {
        // compareAndSet flips this only once, so only the first matching connection is dropped and
        // later ones with the same text go through.
        AtomicBoolean dropped = new AtomicBoolean();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket app = network.accept();
                    new Thread(() -> {
                        // Each app connection gets its own thread and its own connection to the
                        // camera on port `to`.
                        try (Socket cam = new Socket(HOST, to)) {
                            InputStream in = app.getInputStream();
                            byte[] buf = new byte[8192];
                            int n = in.read(buf);
                            // && binds tighter than ||, so the connection is closed when the app
                            // sends nothing (n <= 0), or when this first read holds `lost` and
                            // nothing has been dropped yet; compareAndSet runs only after the text
                            // matches.
                            if (n <= 0 || new String(buf, 0, n, StandardCharsets.ISO_8859_1).contains(lost) && dropped.compareAndSet(false, true)) {
                                app.close();
                                return;
                            }
                            // The first chunk was already read off the app's stream for the check,
                            // so it is written to the camera by hand before the rest is piped.
                            cam.getOutputStream().write(buf, 0, n);
                            // Camera-to-app runs on a daemon thread while this thread pipes
                            // app-to-camera; join holds the connection open until both directions
                            // end.
                            Thread back = new Thread(() -> pipe(cam, app));
                            back.setDaemon(true);
                            back.start();
                            pipe(app, cam);
                            back.join();
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                app.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                }
            } catch (Exception closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    static void pipe(Socket from, Socket to) {
        try {
            // Copies until the source ends, then half-closes the target so the far side sees end
            // of stream and can still send its answer.
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    @Test
    public void lostFactoryResetSentAgainAsPut() throws Exception {
        // Port 0 takes any free port; the relay listens only on HOST.
        network = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        camera = new StandIn(3, "--api-port", "" + network.getLocalPort());
        forwardLosingFirst("loadfactsetting", camera.port);
        app = startApp();
        activity = app.get();
        openDrawer(activity);
        // The server is added by the relay's address, so every request to the camera passes
        // through the relay.
        addByHand(activity, "Bench", HOST + ":" + network.getLocalPort());
        waitFor("server listed", 10000, () -> server("Stand-in Camera") != null);
        click(activity, R.id.cameraServerList, "Stand-in Camera");
        waitFor("stand-in selected", 15000, () -> server("Stand-in Camera").getCameraList().size() == 2
                && server("Stand-in Camera").getCameraParameter(R.id.action_imagedit_gain) != null);
        // Gain 5 makes the reset visible: only a factory reset that reaches the camera brings gain
        // back to 20.
        camera.put("gain", 5);
        openImageEdit();

        activity.findViewById(R.id.action_imagedit_reset).performClick();
        waitFor("factory settings after the lost request", 10000, () -> camera.get("gain").equals("{\"gain\":20}"));
    }
}
