/*
 * Connects to the server at the given host and port, prints the robot names, blocks until the
 * named robot is active for this client, then has it speak, run motion 1 and move servos, printing
 * each answer.
 */
import com.altavan.edbot.client.EdbotClient;

// The README's example: java Example <host> <port> <robot>
public class Example {
    public static void main(String[] args) throws Exception {
        EdbotClient client = new EdbotClient(args[0], Integer.parseInt(args[1]));
        client.connect();
        System.out.println("Robots: " + String.join(", ", client.getRobotNames()));

        String robot = args[2];
        client.waitUntilActive(robot);
        System.out.println("say: " + client.say(robot, "Hello, I am " + robot));
        System.out.println("runMotion: " + client.runMotion(robot, 1));
        System.out.println("setServoPosition: " + client.setServoPosition(robot, "1/512/2/300"));
        client.disconnect();
    }
}
