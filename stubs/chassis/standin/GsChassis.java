// Stand-in for the gs chassis, a device that is not rebuilt here: it answers DipanGs's HTTP calls
// on 127.0.0.1:8080 and its WebSocket subscriptions on 127.0.0.1:8089 from its own state (a pose
// on default_map, a navigation task, the emergency button, the charger). Tests start it
// in-process; main starts it as its own process for example/run.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsChassis {
    public static final String MAP = "default_map";
    public static final String CHARGER = "charger";
    /** Metres per grid cell. */
    private static final double RESOLUTION = 0.05;
    /** A drive to a point, a step of the clock, and the docking on the charger before it charges. */
    private static final long DRIVE_MS = 1500, TICK_MS = 100, DOCKING_MS = 2000;

    /** The named points of default_map: grid x, grid y, angle in degrees. */
    public final Map<String, double[]> points = new LinkedHashMap<>();

    public volatile double x = 60, y = 40, angle = 0;
    public volatile String loadedMap, initPoint;
    public volatile boolean rotatingInit;
    public volatile int speedLevel = -1;
    /** Target of the running navigation task, null when none runs. */
    public volatile String task;
    public volatile boolean paused, emergency;
    public volatile double linearSpeed, angularSpeed;
    public volatile int movePosts;

    /** When a task reached the charger, 0 once the chassis has left it. */
    private long dockedAt;
    private long initDoneAt = Long.MAX_VALUE, moveAt, taskElapsed, ticks;
    private double[] taskFrom;
    private final List<WebSocket> naviSockets = new CopyOnWriteArrayList<>();
    private final List<WebSocket> deviceSockets = new CopyOnWriteArrayList<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer ws = new MockWebServer();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gs-chassis-clock");
        t.setDaemon(true);
        return t;
    });

    public GsChassis() {
        points.put("door", new double[] {100, 40, 0});
        points.put("desk", new double[] {140, 120, 90});
        points.put(CHARGER, new double[] {20, 100, 180});
    }

    public static void main(String[] args) throws Exception {
        new GsChassis().start();
        System.out.println("gs stand-in chassis on 127.0.0.1:8080 and :8089");
        Thread.currentThread().join();
    }

    public GsChassis start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return new MockResponse().setBody(answer(request).toString());
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                }
            }
        });
        ws.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/gs-robot/notice/navigation_status")) {
                    return new MockResponse().withWebSocketUpgrade(subscriber(naviSockets));
                } else if (path.equals("/gs-robot/notice/device_status")) {
                    return new MockResponse().withWebSocketUpgrade(subscriber(deviceSockets));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        http.start(loopback, 8080);
        ws.start(loopback, 8089);
        clock.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return this;
    }

    public void stop() throws IOException {
        clock.shutdownNow();
        http.shutdown();
        ws.shutdown();
    }

    /** Presses (true) or releases (false) the emergency button; pressed, nothing moves. */
    public synchronized void pressEmergency(boolean pressed) {
        emergency = pressed;
    }

    /** Number of open subscriptions to navigation_status and device_status. */
    public int subscriptions(boolean navigation) {
        return (navigation ? naviSockets : deviceSockets).size();
    }

    private WebSocketListener subscriber(List<WebSocket> sockets) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(webSocket);
                webSocket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(webSocket);
            }
        };
    }

    private synchronized JSONObject answer(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceFirst("^/gs-robot/", "");
        String map = url.queryParameter("map_name");
        switch (path) {
            case "cmd/use_map":
                if (!MAP.equals(map)) {
                    return failed("map not found: " + map);
                }
                loadedMap = map;
                return ok();
            case "data/positions":
                if (!MAP.equals(map)) {
                    return failed("map not found: " + map);
                }
                JSONArray data = new JSONArray();
                for (Map.Entry<String, double[]> p : points.entrySet()) {
                    data.put(new JSONObject().put("name", p.getKey()).put("gridX", (int) p.getValue()[0])
                            .put("gridy", (int) p.getValue()[1]).put("angle", p.getValue()[2]));
                }
                return ok().put("data", data);
            case "cmd/initialize":
            case "cmd/initialize_directly":
                String point = url.queryParameter("init_point_name");
                if (!MAP.equals(map) || !("Current".equals(point) || points.containsKey(point))) {
                    return failed("cannot initialize at " + point + " on " + map);
                }
                if (points.containsKey(point)) {
                    setPose(points.get(point));
                }
                initPoint = point;
                rotatingInit = path.equals("cmd/initialize");
                initDoneAt = System.currentTimeMillis() + (rotatingInit ? 2000 : 500);
                return ok();
            case "cmd/is_initialize_finished":
                return ok().put("data", System.currentTimeMillis() >= initDoneAt);
            case "cmd/set_navigation_speed_level":
                speedLevel = Integer.parseInt(url.queryParameter("level"));
                return ok();
            case "real_time_data/position":
                return new JSONObject().put("angle", angle)
                        .put("gridPosition", new JSONObject().put("x", (int) x).put("y", (int) y));
            case "cmd/start_task_queue":
                JSONObject param = new JSONObject(request.getBody().readUtf8())
                        .getJSONArray("tasks").getJSONObject(0).getJSONObject("start_param");
                String target = param.getString("position_name");
                if (!MAP.equals(param.getString("map_name")) || !points.containsKey(target)) {
                    return failed("position not found: " + target);
                }
                if (emergency) {
                    return failed("emergency stop pressed");
                }
                task = target;
                taskFrom = new double[] {x, y, angle};
                taskElapsed = 0;
                paused = false;
                dockedAt = 0;
                notice("HEADING");
                return ok();
            case "cmd/is_task_queue_finished":
                return ok().put("data", task == null);
            case "cmd/pause_navigate":
                paused = true;
                return ok();
            case "cmd/resume_navigate":
                paused = false;
                return ok();
            case "cmd/cancel_navigate":
            case "cmd/stop_task_queue":
                task = null;
                return ok();
            case "cmd/move":
                JSONObject speed = new JSONObject(request.getBody().readUtf8()).getJSONObject("speed");
                if (emergency) {
                    return failed("emergency stop pressed");
                }
                linearSpeed = speed.getDouble("linearSpeed");
                angularSpeed = speed.getDouble("angularSpeed");
                angle += Math.toDegrees(angularSpeed / 3);
                x += linearSpeed / 3 / RESOLUTION * Math.cos(Math.toRadians(angle));
                y += linearSpeed / 3 / RESOLUTION * Math.sin(Math.toRadians(angle));
                moveAt = System.currentTimeMillis();
                movePosts++;
                dockedAt = 0;
                return ok();
            case "cmd/rotate":
                double turn = new JSONObject(request.getBody().readUtf8()).getDouble("rotateAngle");
                if (emergency) {
                    return failed("emergency stop pressed");
                }
                angle = ((angle + turn) % 360 + 360) % 360;
                return ok();
            case "data/charge_status":
                return ok().put("data", charging() ? "CHARGER_ON" : dockedAt > 0 ? "CHARGER_TOUCHED" : "CHARGER_OFF");
            default:
                return failed("unknown request: " + path);
        }
    }

    /** Drives the running task, and every second tells the device_status subscribers the state. */
    private synchronized void tick() {
        if (driving()) {
            double[] to = points.get(task);
            taskElapsed += TICK_MS;
            double done = Math.min(1.0, (double) taskElapsed / DRIVE_MS);
            x = taskFrom[0] + (to[0] - taskFrom[0]) * done;
            y = taskFrom[1] + (to[1] - taskFrom[1]) * done;
            if (done >= 1.0) {
                angle = to[2];
                dockedAt = CHARGER.equals(task) ? System.currentTimeMillis() : 0;
                task = null;
                notice("REACHED");
            }
        }
        if (++ticks % (1000 / TICK_MS) == 0) {
            String status = "{\"emergencyStop\":" + emergency + ",\"emergency\":" + emergency
                    + ",\"charge\":" + charging() + ",\"speed\":" + speed() + "}";
            for (WebSocket socket : deviceSockets) {
                socket.send(status);
            }
        }
    }

    /** Linear speed in m/s: the drive of the running task, else the last move for 1/3 s. */
    private double speed() {
        if (driving()) {
            double[] to = points.get(task);
            return Math.hypot(to[0] - taskFrom[0], to[1] - taskFrom[1]) * RESOLUTION * 1000 / DRIVE_MS;
        }
        return System.currentTimeMillis() - moveAt < 1000 / 3 ? Math.abs(linearSpeed) : 0;
    }

    /** A task runs and nothing holds it. */
    private boolean driving() {
        return task != null && !paused && !emergency;
    }

    public boolean charging() {
        return dockedAt > 0 && System.currentTimeMillis() - dockedAt >= DOCKING_MS;
    }

    private void setPose(double[] pose) {
        x = pose[0];
        y = pose[1];
        angle = pose[2];
    }

    private void notice(String type) {
        String notice = "{\"noticeType\":\"" + type + "\",\"noticeTypeLevel\":\"INFO\"}";
        for (WebSocket socket : naviSockets) {
            socket.send(notice);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("successed", true).put("msg", "successed");
    }

    private static JSONObject failed(String msg) throws JSONException {
        return new JSONObject().put("successed", false).put("msg", msg);
    }
}
