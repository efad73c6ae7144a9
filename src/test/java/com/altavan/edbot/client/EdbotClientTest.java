/*
 * Each test runs against a fresh RobotServerStub loaded from stubs/robots.json, where Anna is an
 * edbot, Ben and Carl are mini robots and Carl is not connected. Tests connect one or more
 * EdbotClient instances, issue commands and check both the JSON answers and the robot state the
 * client builds from reporter messages. Because that state arrives asynchronously, several tests
 * poll with short sleeps, and the 10-second timeouts turn a lost message into a failure instead of
 * a hang.
 */
package com.altavan.edbot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mjson.Json;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import robotserver.RobotServerStub;

// EdbotClient's calls against the robot server stand-in in stubs/
public class EdbotClientTest {
    private RobotServerStub server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reads back for the clients.
        server = new RobotServerStub(0, "stubs/robots.json");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Distinct labels let one test run several clients that the server treats as different users,
     * as the Holder and Waiter test needs.
     */
    private EdbotClient connect(String label) throws EdbotClientException {
        EdbotClient client = new EdbotClient("localhost", server.getPort(), label);
        client.connect();
        return client;
    }

    private static void disconnect(EdbotClient client) throws Exception {
        client.disconnect();
        // disconnect can return before the connection has closed, so this polls until getConnected
        // is false and later assertions see the closed state.
        while (client.getConnected()) {
            Thread.sleep(10);
        }
    }

    private static void assertNotConnected(EdbotClient client) {
        try {
            client.getRobotNames();
            fail();
        } catch (EdbotClientException x) {
            assertEquals("Not connected to server", x.getMessage());
        }
    }

    private static String sorted(String[] names) {
        Arrays.sort(names);
        return String.join(",", names);
    }

    private static String speechComplete(EdbotClient client, String name) throws EdbotClientException {
        // Holds the busy token of the last speech the server reported complete for this robot.
        return client.getRobot(name).at("reporters").at("speechComplete").asString();
    }

    @Test(timeout = 10000)
    public void connectsHandsEachRawMessageToTheHandlerAndDisconnects() throws Exception {
        List<Json> messages = new CopyOnWriteArrayList<Json>();
        EdbotClient client = new EdbotClient("localhost", server.getPort());
        // The handler receives each raw message, starting with the initial state; a copy-on-write
        // list lets the test read it while messages may still be added.
        client.connect(messages::add);
        assertTrue(client.getConnected());
        // The first waiting say of a connection uses the token <auth>_s_1, so its completion
        // message must carry that text.
        String seq = client.getData().at("auth").asString() + "_s_1";
        client.say("Anna", "Hi");

        // The handler runs after the message has released the waiting call
        disconnect(client);
        assertTrue(client.propertyIsTrue(messages.get(0), "initComplete"));
        // Searches the text of all collected messages, since the completion's position among them
        // is not fixed.
        assertTrue(messages.toString().contains("\"speechComplete\":\"" + seq + "\""));
        assertNotConnected(client);
    }

    @Test(timeout = 10000)
    public void connectReturnsWhenNoServerAnswers() throws Exception {
        int port;
        // Binding and at once closing a socket yields a port on which, most likely, nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EdbotClient client = new EdbotClient("localhost", port);
        // connect does not throw when nothing answers; the client just stays unconnected and
        // refuses later calls.
        client.connect();
        assertFalse(client.getConnected());
        assertNotConnected(client);
    }

    @Test(timeout = 10000)
    public void callsBeforeConnectAndASecondConnectAreRefused() throws Exception {
        EdbotClient client = new EdbotClient("localhost", server.getPort());
        assertNotConnected(client);
        client.connect();
        try {
            client.connect();
            fail();
        } catch (EdbotClientException x) {
            assertEquals("Already connected to server", x.getMessage());
        }
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void listsAllRobotsOrThoseOfOneModel() throws Exception {
        EdbotClient client = connect("Java");
        assertEquals("Anna,Ben,Carl", sorted(client.getRobotNames()));
        assertEquals("Ben,Carl", sorted(client.getRobotNames("mini")));
        assertArrayEquals(new String[]{}, client.getRobotNames("none"));
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void readsMergedRobotAndServerState() throws Exception {
        EdbotClient client = connect("Java");
        // getRobot returns the client's own Json for the robot, which the polling below reads
        // directly.
        Json anna = client.getRobot("Anna");
        assertEquals("edbot", anna.at("model").at("key").asString());
        assertFalse(client.propertyIsNotNull(anna, "activeUser"));
        assertFalse(client.propertyIsTrue(client.getRobot("Carl"), "connected"));
        assertTrue(client.propertyIsTrue(client.getData(), "initComplete"));

        // A later message is merged into the same robot, keeping what it had
        client.setBuzzer("Anna", "440/10");
        while (!client.propertyIsNotNull(anna, "activeUser")) {
            Thread.sleep(10);
        }
        assertEquals(client.getData().at("user"), client.getRobot("Anna").at("activeUser"));
        assertEquals("edbot", client.getRobot("Anna").at("model").at("key").asString());

        try {
            // Reading an unknown robot throws locally, while a command on it answers with success
            // false, as reset("Nobody") shows below.
            client.getRobot("Nobody");
            fail();
        } catch (EdbotClientException x) {
            assertEquals("Nobody is not configured on this server", x.getMessage());
        }
        try {
            client.isActive("Nobody");
            fail();
        } catch (EdbotClientException x) {
            assertEquals("Nobody is not configured on this server", x.getMessage());
        }
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void waitsUntilAnotherUserReleasesTheRobot() throws Exception {
        EdbotClient holder = connect("Holder");
        EdbotClient waiter = connect("Waiter");
        assertTrue(holder.say("Ben", "Mine").at("success").asBoolean());
        // The waiter sees Ben as active until the server's activeUser broadcast for the holder
        // reaches it.
        while (waiter.isActive("Ben")) {
            Thread.sleep(10);
        }
        assertTrue(holder.isActive("Ben"));
        assertFalse(waiter.setServoLED("Ben", "1/1").at("success").asBoolean());

        Thread thread = waitUntilActiveInThread(waiter, "Ben");
        // A 300 ms join that leaves the thread alive shows the wait is still blocked.
        thread.join(300);
        assertTrue(thread.isAlive());

        // Closing its own connection ends a wait too
        EdbotClient closing = connect("Closing");
        Thread closingThread = waitUntilActiveInThread(closing, "Ben");
        closingThread.join(300);
        assertTrue(closingThread.isAlive());
        disconnect(closing);
        // Joined without a limit: if disconnect did not end the wait, the test timeout would fail
        // the test.
        closingThread.join();
        assertTrue(thread.isAlive());

        // The server releases Ben when the holder's connection closes and broadcasts activeUser
        // null, which ends the waiter's wait.
        disconnect(holder);
        thread.join();
        assertTrue(waiter.isActive("Ben"));
        disconnect(waiter);
    }

    private static Thread waitUntilActiveInThread(EdbotClient client, String name) {
        Thread thread = new Thread(() -> {
            try {
                client.waitUntilActive(name);
            } catch (EdbotClientException x) {
                throw new RuntimeException(x);
            }
        });
        thread.start();
        return thread;
    }

    @Test(timeout = 10000)
    public void saysTextWaitingForItsEndOrNumberedWithoutWaiting() throws Exception {
        EdbotClient client = connect("Java");
        String auth = client.getData().at("auth").asString();

        // The slash stays inside the text, as the echoed reply shows, and say waits for the speech
        // to complete, so its token is already stored when say returns.
        Json resp = client.say("Anna", "Hello world/again");
        assertEquals("say Hello world/again on Anna", resp.at("text").asString());
        assertEquals(auth + "_s_1", speechComplete(client, "Anna"));
        client.say("Anna", "Twice");
        assertEquals(auth + "_s_2", speechComplete(client, "Anna"));

        // With a number, say sends the token <auth>_self_s_7 and returns at once; the stub reports
        // it at least 100 ms later, so the earlier token is still stored.
        assertTrue(client.say("Anna", "Numbered", 7).at("success").asBoolean());
        assertEquals(auth + "_s_2", speechComplete(client, "Anna"));
        while (!speechComplete(client, "Anna").equals(auth + "_self_s_7")) {
            Thread.sleep(10);
        }

        // A completion reported before say() reaches its wait is not lost
        client.say("Anna", "");
        // The stub reports an empty text complete at once and answers 100 ms later; numbered calls
        // do not advance the counter, so this is the third.
        assertEquals(auth + "_s_3", speechComplete(client, "Anna"));

        // A failed request does not wait
        assertFalse(client.say("Carl", "Hello").at("success").asBoolean());
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void runsMotionsWaitingForTheirEndOrNumberedWithoutWaiting() throws Exception {
        EdbotClient client = connect("Java");
        String auth = client.getData().at("auth").asString();

        // Motions count separately from speech, so the first waiting motion uses <auth>_m_1.
        assertEquals("motion 3 on Anna", client.runMotion("Anna", 3).at("text").asString());
        assertEquals(auth + "_m_1", client.getRobot("Anna").at("reporters").at("motionComplete").asString());

        // As with say, a numbered motion returns at once, before its completion can replace _m_1.
        assertTrue(client.runMotion("Anna", 2, 9).at("success").asBoolean());
        assertEquals(auth + "_m_1", client.getRobot("Anna").at("reporters").at("motionComplete").asString());
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void listsRobotAndModelMotions() throws Exception {
        EdbotClient client = connect("Java");
        Json motions = client.getMotions("Anna");
        assertTrue(motions.at("status").at("success").asBoolean());
        assertEquals("Wave", motions.at("data").at(0).at("name").asString());
        assertEquals(2, client.getDefaultMotions("mini").at("data").asJsonList().size());
        assertFalse(client.getDefaultMotions("none").at("status").at("success").asBoolean());
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void sendsRobotCommands() throws Exception {
        EdbotClient client = connect("Java");
        Json[] answers = {
            client.setServoSpeed("Anna", "1/100/2/200"),
            client.setServoTorque("Anna", "1/1"),
            client.setServoPosition("Anna", "1/512"),
            client.setServoLED("Anna", "1/3"),
            client.setServoPID("Anna", "1/32/0/0"),
            client.setServoMode("Anna", "1/0"),
            client.setServoCombined("Anna", "1/512/100"),
            client.setBuzzer("Anna", "440/10"),
            client.setOptions("Anna", "volume/50"),
            client.setCustom("Anna", "colour/red"),
            client.reset("Anna")
        };
        for (Json answer : answers) {
            assertTrue(answer.toString(), answer.at("success").asBoolean());
        }
        // The slash-separated arguments arrive as separate path segments, which the server joins
        // with spaces, unlike the text of say.
        assertEquals("servo_speed 1 100 2 200 on Anna", answers[0].at("text").asString());

        assertFalse(client.setServoPosition("Carl", "1/512").at("success").asBoolean());
        assertFalse(client.reset("Nobody").at("success").asBoolean());
        disconnect(client);
    }

    @Test(timeout = 10000)
    public void listsRemoteServers() throws Exception {
        EdbotClient client = connect("Java");
        Json servers = client.getRemoteServers();
        assertTrue(servers.at("status").at("success").asBoolean());
        assertEquals("Lab", servers.at("data").at(0).at("name").asString());
        disconnect(client);
    }
}
