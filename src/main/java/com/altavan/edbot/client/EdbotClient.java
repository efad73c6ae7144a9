/*
 * Keeps a WebSocket session to an Edbot server and merges its messages into one shared Json state
 * tree. Commands go out as HTTP GET requests built from path segments. connect() opens the socket
 * and blocks until a merged message sets initComplete or the socket closes; the robot queries and
 * commands then check the connected flag before acting. Readers of the state take the read lock,
 * while the socket thread's merge and reset take the write lock. Blocking calls (waitUntilActive,
 * say, runMotion) wait on per-robot event objects held in maps, which onMessage releases when the
 * merged robot state matches and onClose releases all together.
 */
package com.altavan.edbot.client;

import com.altavan.edbot.WebRequest;
import mjson.Json;
import com.altavan.util.URLUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

// A REST/WebSocket interface to Edbot Servers.
public class EdbotClient {
    // Connections/connecting
    private String server;
    /**
     * Used both for the WebSocket URI and for every HTTP command request.
     */
    private int port;
    /**
     * Client name placed as a path segment of the reporter URI; defaults to Java when the
     * constructor gets null.
     */
    private String client;
    /**
     * Created once in the constructor; its callbacks update connected, data and the event maps.
     */
    private WebSocketWorker ws;
    /**
     * Merged state from all messages of the session; auth, user, initComplete and robots are read
     * from it, and onClose replaces it with an empty object.
     */
    private Json data = Json.object();
    /**
     * Set true in onOpen and false in onClose; the robot queries and commands refuse to run while
     * it is false.
     */
    private boolean connected = false;
    private EdbotClientHandler handler = null;
    /**
     * Set true when initial data arrives or the socket closes; connect() waits on its monitor.
     */
    private MutableBoolean readyEvent = new MutableBoolean();

    /**
     * Robot name to the event a waitUntilActive() caller waits on; onMessage sets it true when
     * that robot's activeUser is Json null or equals the session user.
     */
    private Map<String, MutableBoolean> activeMap = new ConcurrentHashMap<String, MutableBoolean>();
    /**
     * Robot name to the busy token of the tracked say() on that robot; the token becomes null when
     * the robot's speechComplete report equals it or the robot reports not connected.
     */
    private Map<String, MutableObject> speechMap = new ConcurrentHashMap<String, MutableObject>();
    /**
     * Same scheme as speechMap, matched against the motionComplete report.
     */
    private Map<String, MutableObject> motionMap = new ConcurrentHashMap<String, MutableObject>();
    /**
     * Counters appended to the auth token to build busy tokens; with auth abc, the third say()
     * call sends abc_s_3.
     */
    private int speechSeq = 0;
    private int motionSeq = 0;

    /**
     * Guards data: merge and reset on the socket thread take the write lock, and the public
     * readers take the read lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * Chains to localhost, port 8080 and a null client name, which becomes Java.
     */
    public EdbotClient() {
        this("localhost");
    }

    public EdbotClient(String server) {
        this(server, 8080);
    }

    public EdbotClient(String server, int port) {
        this(server, port, null);
    }

    /**
     * Only builds the socket worker; no connection is made until connect().
     */
    public EdbotClient(String server, int port, String client) {
        this.server = server;
        this.port = port;

        // Falls back to an empty string when the JVM has no user.name property, giving an empty
        // path segment.
        String user = System.getProperty("user.name", "");
        if (client != null) {
            this.client = client;
        } else {
            this.client = "Java";
        }

        URI uri = null;
        try {
            // Each segment is path-encoded; for user ann and client Java the path is
            // /api/reporter/ann/Java/3.
            String path = "/api/reporter/" + URLUtils.encPathPart(user) + "/" + URLUtils.encPathPart(this.client) + "/3";
            uri = new URI("ws", null, server, port, path, null, null);
        } catch (URISyntaxException x) {
            // A server string the URI constructor rejects surfaces as an unchecked exception from
            // this constructor.
            throw new IllegalArgumentException(x);
        }

        ws = new WebSocketWorker(uri);
    }

    // connect to the Edbot Server
    public void connect() throws EdbotClientException {
        connect(null);
    }

    /**
     * The handler is stored before connecting, so it already receives the first message.
     */
    public void connect(EdbotClientHandler handler)
            throws EdbotClientException {
        // Only the open flag is checked here.
        if (connected) {
            throw new EdbotClientException("Already connected to server");
        }

        this.handler = handler;
        // Returns once a message has made initComplete true in the merged state, or once the
        // connection has closed or failed to open before that, with getConnected() false. An
        // interrupt leaves the thread's interrupt flag set and the wait continues.
        ws.connect();

        // Block until the initial data has been received or the connection has closed
        synchronized (readyEvent) {
            // The loop re-checks the flag, so a wakeup without the flag set keeps waiting.
            while (readyEvent.isFalse()) {
                try {
                    readyEvent.wait();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public boolean getConnected() {
        return connected;
    }

    // Close connection to server
    public void disconnect() throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // This only starts the close; connected becomes false and waiters are released later, in
        // onClose.
        ws.close(CloseFrame.NORMAL, "Closed by client");
    }

    // List all robots on server
    public String[] getRobotNames() throws EdbotClientException {
        return getRobotNames(null);
    }

    // List robots on server for particular model
    public String[] getRobotNames(String model)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        readLock.lock();
        try {
            // Read under the read lock so a concurrent merge or reset does not change the robots
            // node mid-iteration.
            Json robots = data.at("robots");
            if (model != null) {
                List<String> nameList = new ArrayList<String>();
                for(Map.Entry<String, Json> e : robots.asJsonMap().entrySet()) {
                    Json robot = e.getValue();
                    // Matches robot.model.key against the argument; a robot lacking these fields
                    // throws, and the catch below turns that into an empty result.
                    if (robot.at("model").at("key").asString().equals(model)) {
                        nameList.add(e.getKey());
                    }
                }
                return nameList.toArray(new String[nameList.size()]);
            } else {
                Set<String> keys = robots.asMap().keySet();
                return keys.toArray(new String[keys.size()]);
            }
        } catch (Exception x) {
            // Any failure, including a state with no robots entry, yields an empty array instead
            // of an exception.
            return new String[]{};
        } finally {
            readLock.unlock();
        }
    }

    // Get full data for an individual robot
    public Json getRobot(String name) throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        readLock.lock();
        try {
            // An unknown name raises EdbotClientException from _getRobot.
            return _getRobot(name);
        } finally {
            readLock.unlock();
        }
    }

    // Get all data received from the server
    public Json getData() throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        readLock.lock();
        try {
            // Returns the shared state object itself; the lock covers only fetching the reference,
            // and later merges change the object the caller holds.
            return data;
        } finally {
            readLock.unlock();
        }
    }

    // Determine if robot is free or controlled by the current user
    public boolean isActive(String name) throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        readLock.lock();
        try {
            // Throws EdbotClientException for a name not in robots.
            Json robot = _getRobot(name);
            Json activeUser = robot.at("activeUser");
            // A missing or Json null activeUser means nobody controls the robot, so it counts as
            // active.
            if (activeUser == null || activeUser.isNull()) {
                return true;
            } else {
                // Otherwise active only when activeUser equals the session's user entry from the
                // merged state.
                return robot.at("activeUser").equals(getData().at("user"));
            }
        } finally {
            readLock.unlock();
        }
    }

    // Wait for a robot to not be controlled by another user
    public void waitUntilActive(String name)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Returns at once when the robot is already free or ours; otherwise registers an event
        // that onMessage or onClose sets true.
        if (!isActive(name)) {
            MutableBoolean activeEvent = new MutableBoolean();
            activeMap.put(name, activeEvent);

            synchronized (activeEvent) {
                while (activeEvent.isFalse()) {
                    try {
                        activeEvent.wait();
                    } catch (InterruptedException x) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    // Set servo speeds
    public Json setServoSpeed(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // The path is split on slashes into extra URL segments; "1/100" becomes the segments api,
        // servo_speed, name, 1, 100. The reply's status node is returned.
        return apiRequest("servo_speed", name, path.split("/"), null, false);
    }

    // Send text to speech and wait for completion
    public Json say(String name, String text) 
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // The token is auth plus _s_ plus the counter; onMessage compares it with the robot's
        // speechComplete report.
        String speechSeqStr = getData().at("auth").asString() + "_s_" + (++speechSeq);

        // Wait if request is already sent
        MutableObject speechEvent = speechMap.get(name);
        // If another say() is tracked for this robot, wait until its token is cleared before
        // starting a new one.
        if (speechEvent != null) {
            synchronized (speechEvent) {
                try {
                    while (speechEvent.getValue() != null) {
                        speechEvent.wait();
                    }
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Set MutableObject
        speechEvent = new MutableObject(speechSeqStr);
        // Registered before sending, so a completion report that arrives during the HTTP request
        // already finds this token.
        speechMap.put(name, speechEvent);

        // Send request
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("busy", speechSeqStr);
        Json resp = apiRequest("say", name, new String[] {text}, params, false);

        // Wait for speech completion
        synchronized (speechEvent) {
            try {
                // Only a successful request waits for completion, until the release clears the
                // event's value, which may come before this wait; on failure the value is cleared
                // and notifyAll releases any other say() already waiting on this event.
                if (resp.at("success").asBoolean()) {
                    while (speechEvent.getValue() != null) {
                        speechEvent.wait();
                    }
                } else {
                    speechEvent.setValue(null);
                    speechEvent.notifyAll();
                }
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
            } finally {
                // The two-argument remove drops the entry only if it still maps to this event,
                // leaving a newer caller's event in place.
                speechMap.remove(name, speechEvent);
            }
        }

        return resp;
    }

    // Send text to speech with a caller-supplied sequence number, without waiting
    public Json say(String name, String text, int seq) 
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Send request
        Map<String, Object> params = new HashMap<String, Object>();
        // Uses a _self_s_ token built from the caller's seq and registers no event, so no
        // completion wait happens and onMessage never looks for it.
        params.put("busy", getData().at("auth").asString() + "_self_s_" + seq);
        return apiRequest("say", name, new String[] {text}, params, false);
    }

    // Reset robot
    public Json reset(String name) throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // No extra segments: the path is api, reset, name.
        return apiRequest("reset", name, null, null, false);
    }

    // Set options
    public Json setOptions(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Path split into segments as in setServoSpeed.
        return apiRequest("options", name, path.split("/"), null, false);
    }

    // Set custom variables
    public Json setCustom(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("custom", name, path.split("/"), null, false);
    }

    // Set servo torque
    public Json setServoTorque(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_torque", name, path.split("/"), null, false);
    }

    // Set servo positions
    public Json setServoPosition(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_position", name, path.split("/"), null, false);
    }

    // Control buzzer
    public Json setBuzzer(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("buzzer", name, path.split("/"), null, false);
    }

    // Get list of motions
    public Json getMotions(String name)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // With all set, the whole parsed reply is returned instead of only its status node.
        return apiRequest("motions", name, null, null, true);
    }

    // Get list of default motions
    public Json getDefaultMotions(String model)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // The model takes the place a robot name usually has in the path.
        return apiRequest("def_motions", model, null, null, true);
    }

    // Run motion and wait for completion
    public Json runMotion(String name, int motion) 
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Same token scheme as say() with _m_, matched against the robot's motionComplete report.
        String motionSeqStr = getData().at("auth").asString() + "_m_" + (++motionSeq);

        // Wait if request is already sent
        MutableObject motionEvent = motionMap.get(name);
        if (motionEvent != null) {
            synchronized (motionEvent) {
                try {
                    while (motionEvent.getValue() != null) {
                        motionEvent.wait();
                    }
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Set MutableObject
        motionEvent = new MutableObject(motionSeqStr);
        motionMap.put(name, motionEvent);

        // Send request
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("busy", motionSeqStr);
        // The motion number is the one extra segment; motion 5 gives api, motion, name, 5.
        Json resp = apiRequest("motion", name, new String[] {String.valueOf(motion)}, params, false);

        // Wait for motion completion
        synchronized (motionEvent) {
            try {
                // Same rules as say(): on success it waits for the motionComplete match, and on
                // failure it clears the token and wakes other waiters.
                if (resp.at("success").asBoolean()) {
                    while (motionEvent.getValue() != null) {
                        motionEvent.wait();
                    }
                } else {
                    motionEvent.setValue(null);
                    motionEvent.notifyAll();
                }
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
            } finally {
                motionMap.remove(name, motionEvent);
            }
        }

        return resp;
    }

    // Run motion with a caller-supplied sequence number, without waiting
    public Json runMotion(String name, int motion, int seq) 
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Send request
        Map<String, Object> params = new HashMap<String, Object>();
        // Uses a _self_m_ token from the caller's seq, with no registered event and no waiting.
        params.put("busy", getData().at("auth").asString() + "_self_m_" + seq);
        return apiRequest("motion", name, new String[] {String.valueOf(motion)}, params, false);
    }

    // Set servo LEDs
    public Json setServoLED(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_led", name, path.split("/"), null, false);
    }

    // Set servo PID values
    public Json setServoPID(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_pid", name, path.split("/"), null, false);
    }

    // Set servo modes
    public Json setServoMode(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_mode", name, path.split("/"), null, false);
    }

    // Check if Json property is set to TRUE
    public boolean propertyIsTrue(Json json, String property) {
        // False when the property is missing or Json null; otherwise the value's asBoolean()
        // result.
        if (propertyIsNotNull(json, property)) {
            return json.at(property).asBoolean();
        } else {
            return false;
        }
    }

    // Check if Json property is not NULL
    public boolean propertyIsNotNull(Json json, String property) {
        // at() gives Java null for a missing key, which is checked separately from an explicit
        // Json null value.
        if (json.at(property) != null) {
            return !json.at(property).isNull();
        } else {
            return false;
        }
    }

    // Get list of remote servers
    public Json getRemoteServers()
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        // Neither a name nor arguments: the path is api, remote_servers.
        return apiRequest("remote_servers", null, null, null, true);
    }

    // Send combined servo command
    public Json setServoCombined(String name, String path)
            throws EdbotClientException {
        if (!connected) {
            throw new EdbotClientException("Not connected to server");
        }

        return apiRequest("servo_combined", name, path.split("/"), null, false);
    }

    // Get a robot by name
    private Json _getRobot(String name)
            throws EdbotClientException {
        // Callers hold the read lock. Keys are compared one by one, and a state without a robots
        // entry fails here with a runtime exception, not the checked one.
        Json robots = data.at("robots");
        for(Map.Entry<String, Json> e : robots.asJsonMap().entrySet()) {
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }

        throw new EdbotClientException(name + " is not configured on this server");
    }

    // Generic API request
    private Json apiRequest(String command, String name, String[] args, Map<String, Object> params, boolean all)
            throws EdbotClientException {
        // Segments in order are api, command, the optional name, then the args; params go to
        // WebRequest unchanged.
        List<String> path = new ArrayList<String>();
        path.add("api");
        path.add(command);
        if (name != null) {
            path.add(name);
        }

        if (args != null) {
            path.addAll(Arrays.asList(args));
        }

        WebRequest req = new WebRequest("http", server, port, path, params);

        try {
            // Every request carries the session's auth token in a header; getData() throws when
            // not connected, and that is wrapped below as well.
            req.addHeader("X-Edbot-Auth", getData().at("auth").asString());
            String res = req.get();
            Json json = Json.read(res);
            if (all) {
                return json;
            } else {
                // Only the reply's status node is returned; say() and runMotion() read success
                // from it.
                return json.at("status");
            }
        } catch (Exception e) {
            // Any failure, from the auth lookup to JSON parsing, becomes one EdbotClientException
            // with the cause attached.
            throw new EdbotClientException("Failed to send Web request", e);
        }
    }

    /**
     * Socket callbacks; they run on the WebSocket library's connection thread, not on the caller's
     * thread.
     */
    private class WebSocketWorker extends WebSocketClient {
        public WebSocketWorker(URI uri) {
            super(uri, new Draft_17());
        }

        public void onOpen(ServerHandshake handShake) {
            // connect() keeps waiting after this; only initial data or a close releases it.
            connected = true;
        }

        /**
         * Releases every pending event so waitUntilActive(), say() and runMotion() callers stop
         * waiting, then drops the events and resets the state so nothing from the closed session
         * is served.
         */
        public void onClose(int code, String reason, boolean remote) {
            // Clear all events
            for (MutableBoolean activeEvent : activeMap.values()) {
                synchronized (activeEvent) {
                    activeEvent.setTrue();
                    activeEvent.notifyAll();
                }
            }
            activeMap.clear();

            for (MutableObject speechEvent : speechMap.values()) {
                synchronized (speechEvent) {
                    speechEvent.setValue(null);
                    speechEvent.notifyAll();
                }
            }
            speechMap.clear();

            for (MutableObject motionEvent : motionMap.values()) {
                synchronized (motionEvent) {
                    motionEvent.setValue(null);
                    motionEvent.notifyAll();
                }
            }
            motionMap.clear();

            // Cleared only after every pending waiter has been released.
            connected = false;
            writeLock.lock();
            try {
                data = Json.object();
            } finally {
                writeLock.unlock();
            }

            // Releases a connect() still waiting for the initial data
            synchronized (readyEvent) {
                readyEvent.setTrue();
                readyEvent.notifyAll();
            }
        }

        public void onMessage(String message) {
            try {
                // Each message is a partial update merged into the shared state under the write
                // lock.
                Json json = Json.read(message);
                writeLock.lock();
                try {
                    merge(data, json);
                } finally {
                    writeLock.unlock();
                }

                // Determine if inital data transmission was received
                if (propertyIsTrue(data, "initComplete")) {
                    synchronized (readyEvent) {
                        readyEvent.setTrue();
                        readyEvent.notifyAll();
                    }
                }

                // Check if anything was released
                if (propertyIsNotNull(data, "robots")) {
                    // Scans every robot in the merged state after each message, not only those
                    // named in this update.
                    for(String name : data.at("robots").asMap().keySet()) {
                        Json robot = data.at("robots").at(name);

                        // Check active user
                        Json user = robot.at("activeUser");
                        if (user != null) {
                            // A present activeUser that is Json null or equals the session user
                            // releases a waitUntilActive() caller for this robot.
                            if (user.isNull() || user.equals(data.at("user"))) {
                                MutableBoolean activeEvent = activeMap.get(name);
                                if (activeEvent != null) {
                                    synchronized (activeEvent) {
                                        activeEvent.setTrue();
                                        activeEvent.notifyAll();
                                    }
                                }
                            }
                        }

                        // Check speech complete
                        MutableObject speechEvent = speechMap.get(name);
                        if (speechEvent != null) {
                            try {
                                // Release on disconnect or completion
                                if (!robot.at("connected").asBoolean() || robot.at("reporters").at("speechComplete").asString().equals(speechEvent.getValue())) {
                                    synchronized (speechEvent) {
                                        speechEvent.setValue(null);
                                        speechEvent.notifyAll();
                                    }
                                }
                            } catch (Exception x) {
                                // Ignore
                            }
                        }

                        // Check motion complete
                        MutableObject motionEvent = motionMap.get(name);
                        if (motionEvent != null) {
                            try {
                                // Release on disconnect or completion
                                if (!robot.at("connected").asBoolean() || robot.at("reporters").at("motionComplete").asString().equals(motionEvent.getValue())) {
                                    synchronized (motionEvent) {
                                        motionEvent.setValue(null);
                                        motionEvent.notifyAll();
                                    }
                                }
                            } catch (Exception x) {
                                // Ignore
                            }
                        }
                    }
                }

                // The handler gets the raw update, not the merged state, after the releases above.
                if (handler != null) {
                    handler.handle(json);
                }
            } catch (Exception e) {
                // A parse failure or any exception above closes the socket with the NO_UTF8 code
                // and the exception message, which leads to onClose.
                ws.close(CloseFrame.NO_UTF8, e.getMessage());
            }
        }

        /**
         * Errors take no action here; waiters are released only through onMessage or onClose.
         */
        public void onError(Exception e) {}
    }

    // Merge two Json objects
    private static void merge(Json dst, Json src) {
        // Deep merge: where both sides hold objects, keys merge recursively; otherwise the src
        // value overwrites. For example, dst {a:{x:1,y:2}} with src {a:{y:3},b:null} gives
        // {a:{x:1,y:3},b:null}. A non-object src is ignored, so an object in dst is never replaced
        // by a scalar or null.
        if (src.isObject()) {
            for (Map.Entry<String, Json> e : src.asJsonMap().entrySet()) {
                String prop = e.getKey();
                if (dst.has(prop) && !dst.at(prop).isNull() && dst.at(prop).isObject()) {
                    merge(dst.at(prop), e.getValue());
                } else {
                    dst.set(prop, e.getValue());
                }
            }
        }
    }
}
