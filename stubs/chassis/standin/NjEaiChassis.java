// Stand-in for the nj and eai chassis, a device that is not rebuilt here: it takes DipanNjEai's
// connections on 127.0.0.1:9911, one after another, reads its frames (0xAA 0xBB, two-byte
// little-endian length, UTF-8 JSON) and answers in the same framing from its own state (a pose in
// millimetres and degrees, the running motion). Tests start it in-process; main starts it as its
// own process for example/run.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NjEaiChassis {
    public static final int PORT = 9911;
    private static final long DRIVE_MS = 1500;
    /** Millimetres a second of a walk, and per speed level of ctrl; degrees a second of a turn. */
    private static final double WALK_MM_S = 400, LEVEL_MM_S = 100, TURN_DEG_S = 90, LEVEL_DEG_S = 10;

    /** The named points of the map, addressed as "logic_" + name: x, y in mm, angle in degrees. */
    public final Map<String, double[]> points = new LinkedHashMap<>();
    /** Every frame read, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public volatile int connections;
    public volatile double x, y, jd, linear, angular;

    private ScheduledFuture<?> motion;
    private ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nj-chassis-clock");
        t.setDaemon(true);
        return t;
    });

    public NjEaiChassis() {
        points.put("door", new double[] {5000, 2000, 0});
        points.put("desk", new double[] {7000, 6000, 90});
        points.put("charger", new double[] {1000, 5000, 180});
    }

    public static void main(String[] args) throws Exception {
        new NjEaiChassis().start();
        System.out.println("nj/eai stand-in chassis on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public NjEaiChassis start() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections++;
                    open.add(socket);
                    Thread reader = new Thread(() -> serve(socket), "nj-chassis-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "nj-chassis-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        drop();
        clock.shutdownNow();
    }

    /** Closes every open connection, as a chassis that restarts would. */
    public void drop() {
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        open.clear();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                JSONObject request = readFrame(in);
                if (request == null) {
                    return;
                }
                received.add(request);
                handle(request, out);
            }
        } catch (IOException | JSONException e) {
            // the client went away
        } finally {
            open.remove(socket);
        }
    }

    private static JSONObject readFrame(DataInputStream in) throws IOException, JSONException {
        int first;
        do {
            first = in.read();
            if (first == -1) {
                return null;
            }
        } while (first != 0xAA || in.read() != 0xBB);
        int length = in.read() | (in.read() << 8);
        byte[] body = new byte[length];
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void writeFrame(OutputStream out, JSONObject message) {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xBB;
        frame[2] = (byte) (body.length & 0xFF);
        frame[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 4, body.length);
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the client closed the connection
            }
        }
    }

    private synchronized void handle(JSONObject request, OutputStream out) throws JSONException {
        String seq = request.optString("seq");
        JSONObject param = request.optJSONObject("param");
        switch (request.getString("cmd")) {
            case "goto":
                String point = param.getString("map_x").replaceFirst("^logic_", "");
                double[] to = points.get(point);
                if (to == null) {
                    writeFrame(out, result(seq, "-2"));
                    return;
                }
                double[] from = {x, y};
                double vx = Math.hypot(to[0] - from[0], to[1] - from[1]) * 1000 / DRIVE_MS;
                writeFrame(out, location(vx));
                move(DRIVE_MS, () -> {
                    x = to[0];
                    y = to[1];
                    jd = to[2];
                }, seq, out);
                return;
            case "act":
                if (!param.has("foot_dir") && !param.has("rot_dir")) {
                    // a motion with no direction is refused
                    writeFrame(out, result(seq, "-1"));
                    return;
                }
                double mm = Double.parseDouble(param.optString("foot_mm", "0"));
                double turn = Double.parseDouble(param.optString("rot_angle", "0"));
                double walk = "back".equals(param.optString("foot_dir")) ? -mm : mm;
                double sign = "right".equals(param.optString("rot_dir")) ? -1 : 1;
                long ms = (long) (1000 * (mm / WALK_MM_S + turn / TURN_DEG_S));
                move(ms, () -> {
                    forward(walk);
                    jd += sign * turn;
                }, seq, out);
                return;
            case "ctrl":
                int timer = Integer.parseInt(param.optString("timer", "0"));
                double footV = LEVEL_MM_S * Double.parseDouble(param.optString("foot_v", "0"));
                double rotV = LEVEL_DEG_S * Double.parseDouble(param.optString("rot_v", "0"));
                double way = "back".equals(param.optString("foot_dir")) ? -1 : 1;
                double side = "right".equals(param.optString("rot_dir")) ? -1 : 1;
                move(timer * 1000L, () -> {
                    forward(way * footV * timer);
                    jd += side * rotV * timer;
                }, seq, out);
                return;
            case "run":
                if (motion != null) {
                    motion.cancel(false);
                }
                linear = Double.parseDouble(param.optString("vx", "0"));
                angular = 0;
                writeFrame(out, result(seq, "0"));
                return;
            case "safectrl":
                linear = param.getDouble("linear");
                angular = param.getDouble("angular");
                writeFrame(out, result(seq, "0"));
                return;
            default:
                writeFrame(out, result(seq, "-1"));
        }
    }

    /** Runs a motion that ends after ms with change applied and task_result "0". */
    private void move(long ms, Runnable change, String seq, OutputStream out) {
        if (motion != null) {
            motion.cancel(false);
        }
        motion = clock.schedule(() -> {
            synchronized (this) {
                change.run();
                writeFrame(out, location(0));
                writeFrame(out, result(seq, "0"));
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    private void forward(double mm) {
        x += mm * Math.cos(Math.toRadians(jd));
        y += mm * Math.sin(Math.toRadians(jd));
    }

    private JSONObject location(double vx) {
        try {
            return new JSONObject().put("cmd", "location").put("sender", "dipan").put("param", new JSONObject()
                    .put("map_x", String.valueOf(x)).put("map_y", String.valueOf(y))
                    .put("map_jd", String.valueOf(jd)).put("vx", String.valueOf(vx)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(String seq, String result) {
        try {
            return new JSONObject().put("cmd", "task_result").put("sender", "dipan").put("seq_ack", seq)
                    .put("result", result).put("info", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
