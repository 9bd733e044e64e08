package flex.LS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import flex.messaging.messages.Message;

import org.junit.After;
import org.junit.Test;

/** Messages between clients and the native server, and the test data feed. */
public class MessagingTest
{
    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    /**
     * Builds the header map for a published message; receive matches incoming messages on its
     * CmdKey.
     */
    private static Map<String, Object> header(String cmdKey)
    {
        Map<String, Object> header = new HashMap<String, Object>();
        header.put("CmdKey", cmdKey);
        return header;
    }

    @Test
    public void clientMessagesReachSubscribersAndTheServerAnswersTheRecipient() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        FlexTestClient bob = FlexTestClient.loggedIn("bob");
        FlexTestClient listener = FlexTestClient.loggedIn("carol");
        alice.subscribe(alice.destinationID, null);
        bob.subscribe(bob.destinationID, "select." + bob.id());
        listener.subscribe("LS-data", null);

        Map<String, Object> toBob = header("Chat");
        toBob.put("Recipient", bob.id());
        alice.publish(alice.destinationID, toBob, "hello bob");
        alice.publish(alice.destinationID, header("Status"), "to the server");

        // The publisher gets its own Chat back unchanged and without a Category, while bob gets an
        // answer tagged with the Category Server.
        Message own = alice.receive("Chat");
        assertEquals("hello bob", own.getBody());
        assertNull(own.getHeader("Category"));
        Message answer = bob.receive("Chat");
        assertEquals("hello bob", answer.getBody());
        assertEquals("Server", answer.getHeader("Category"));
        // A message without a Recipient comes back on LS-data, tagged as coming from the server.
        Message data = listener.receive("Status");
        assertEquals("to the server", data.getBody());
        assertEquals("Server", data.getHeader("Category"));
    }

    @Test
    public void testDataFlowsBetweenStartAndStop() throws Exception
    {
        FlexTestClient client = FlexTestClient.loggedIn("alice");
        client.subscribe("LS-data", null);

        client.publish("LS-data", header("Config"), "#start");
        Message block = client.receive("DataBlock");
        assertEquals("Server", block.getHeader("Category"));
        double value = Double.parseDouble((String) block.getBody());
        // The value must lie within 15 percent of 35, that is between 29.75 and 40.25.
        assertTrue(value > 35 * 0.85 && value < 35 * 1.15);

        client.publish("LS-data", header("Config"), "#stop");
        // The first poll after the pause drains blocks already in flight. Only the second poll,
        // half a second later, must contain no DataBlock.
        Thread.sleep(500);
        client.poll();
        Thread.sleep(500);
        for (Message msg : client.poll())
            assertNotEquals("DataBlock", msg.getHeader("CmdKey"));
    }
}
