// A plain stand-in for the robot server, for the tests and the README example: it drives no robot.
// It serves the REST commands and the reporter WebSocket of EdbotClient on one port of this
// machine, with the robots, models' motions and remote servers of a JSON file (stubs/robots.json).
package robotserver;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import mjson.Json;

public class RobotServerStub {
    private final Json config;
    private final Json robots = Json.object();
    private final Undertow server;
    // Open reporter connections keyed by their auth token, each with its user
    private final Map<String, WebSocketChannel> channels = new ConcurrentHashMap<String, WebSocketChannel>();
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public RobotServerStub(int port, String robotsFile) throws IOException {
        config = Json.read(new String(Files.readAllBytes(Paths.get(robotsFile)), StandardCharsets.UTF_8));
        for (Map.Entry<String, Json> e : config.at("robots").asJsonMap().entrySet()) {
            robots.set(e.getKey(), e.getValue().dup().set("activeUser", Json.nil()).set("reporters", Json.object()));
        }

        server = Undertow.builder()
                .addHttpListener(port, "localhost")
                .setHandler(Handlers.path()
                        .addPrefixPath("/api/reporter", Handlers.websocket(this::onConnect))
                        .addPrefixPath("/api", new BlockingHandler(this::onRequest)))
                .build();
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    public void stop() {
        server.stop();
        timer.shutdownNow();
    }

    // WebSocket /api/reporter/<user>/<client>/3: send the initial state, release the robots on close
    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        List<String> path = decodePath(exchange.getRequestURI().split("\\?")[0]);
        String user = path.get(2) + " (" + path.get(3) + ")";
        String auth = UUID.randomUUID().toString();

        synchronized (this) {
            users.put(auth, user);
            channels.put(auth, channel);
            WebSockets.sendText(Json.object("user", user, "auth", auth, "robots", robots, "initComplete", true).toString(), channel, null);
        }

        channel.addCloseTask(c -> {
            synchronized (this) {
                channels.remove(auth);
                users.remove(auth);
                for (Map.Entry<String, Json> e : robots.asJsonMap().entrySet()) {
                    if (e.getValue().at("activeUser").equals(Json.make(user))) {
                        e.getValue().set("activeUser", Json.nil());
                        broadcast(e.getKey(), Json.object("activeUser", Json.nil()));
                    }
                }
            }
        });
        // The default listener answers a close frame and closes the channel
        channel.getReceiveSetter().set(new AbstractReceiveListener() {});
        channel.resumeReceives();
    }

    // REST GET /api/<command>[/<name>][/<args>...][?busy=...] with the X-Edbot-Auth header
    private void onRequest(HttpServerExchange exchange) {
        String user = users.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Edbot-Auth")));
        if (user == null) {
            exchange.setStatusCode(401);
            exchange.endExchange();
            return;
        }

        List<String> path = decodePath(exchange.getRequestURI());
        Deque<String> busy = exchange.getQueryParameters().get("busy");
        Json resp = command(user, path.get(1), path.size() > 2 ? path.get(2) : null,
                path.subList(Math.min(3, path.size()), path.size()), busy == null ? null : busy.getFirst());

        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        exchange.getResponseSender().send(resp.toString());
    }

    private synchronized Json command(String user, String command, String name, List<String> args, String busy) {
        if (command.equals("remote_servers")) {
            return answer(true, "Remote servers").set("data", config.at("remoteServers"));
        }
        if (command.equals("def_motions")) {
            Json model = config.at("models").at(String.valueOf(name));
            if (model == null) {
                return answer(false, "Unknown model " + name);
            }
            return answer(true, "Default motions of " + name).set("data", model.at("motions"));
        }

        Json robot = robots.at(String.valueOf(name));
        if (robot == null) {
            return answer(false, "Unknown robot " + name);
        }
        if (command.equals("motions")) {
            return answer(true, "Motions of " + name).set("data", config.at("models").at(robot.at("model").at("key").asString()).at("motions"));
        }
        if (!Arrays.asList("servo_speed", "servo_torque", "servo_position", "servo_led", "servo_pid", "servo_mode",
                "servo_combined", "buzzer", "options", "custom", "reset", "say", "motion").contains(command)) {
            return answer(false, "Unknown command " + command);
        }
        if (!robot.at("connected").asBoolean()) {
            return answer(false, name + " is not connected");
        }

        // A free robot is taken by the caller; one that another user holds is refused
        Json active = robot.at("activeUser");
        if (active.isNull()) {
            robot.set("activeUser", user);
            broadcast(name, Json.object("activeUser", user));
        } else if (!active.asString().equals(user)) {
            return answer(false, name + " is in use by " + active.asString());
        }

        String joined = String.join(" ", args);
        String text = command + " " + joined + " on " + name;
        if (busy != null && (command.equals("say") || command.equals("motion"))) {
            // Reported complete later, the longer the text the later; an empty text at once, and
            // answered once that report has had time to arrive
            String reporter = command.equals("say") ? "speechComplete" : "motionComplete";
            if (joined.isEmpty()) {
                complete(name, reporter, busy);
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            } else {
                timer.schedule(() -> complete(name, reporter, busy), Math.min(400, 100 + 5 * joined.length()), TimeUnit.MILLISECONDS);
            }
        }
        return answer(true, text);
    }

    private synchronized void complete(String name, String reporter, String busy) {
        robots.at(name).at("reporters").set(reporter, busy);
        broadcast(name, Json.object("reporters", Json.object(reporter, busy)));
    }

    // Send a change of one robot to every open connection
    private void broadcast(String name, Json change) {
        String message = Json.object("robots", Json.object(name, change)).toString();
        for (WebSocketChannel channel : channels.values()) {
            WebSockets.sendText(message, channel, null);
        }
    }

    private static Json answer(boolean success, String text) {
        return Json.object("status", Json.object("success", success, "text", text));
    }

    // Split a raw path on "/" and decode each segment, so that an encoded "/" stays in its segment
    private static List<String> decodePath(String rawPath) {
        List<String> path = new ArrayList<String>();
        for (String part : rawPath.substring(1).split("/")) {
            path.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return path;
    }

    // Usage: RobotServerStub <port> <robots.json>
    public static void main(String[] args) throws IOException {
        RobotServerStub stub = new RobotServerStub(Integer.parseInt(args[0]), args[1]);
        stub.start();
        System.out.println("Robot server stand-in on http://localhost:" + stub.getPort());
    }
}
