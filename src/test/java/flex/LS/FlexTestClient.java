package flex.LS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

/**
 * A Flex client as the tests need it: AMF over HTTP to the MessageBrokerServlet. Its remote calls
 * and its polls share one HTTP session cookie and the DSId (its FlexClient id) that the server
 * hands back.
 */
public class FlexTestClient
{
    private static final Map<String, String> PASSWORDS = new HashMap<String, String>();
    static
    {
        PASSWORDS.put("alice", "wonderland");
        PASSWORDS.put("bob", "builder");
        PASSWORDS.put("carol", "singer");
    }
    /** Faults carry the server's own exceptions, which the client creates as it reads them. */
    private static final ClassDeserializationValidator VALIDATOR = new ClassDeserializationValidator();
    static
    {
        VALIDATOR.addAllowClassPattern("flex\\.LS\\.LSExceptions\\..*");
    }
    private static final List<FlexTestClient> LOGGED_IN = new ArrayList<FlexTestClient>();

    /** An AMFConnection whose cookies are the client's, whichever endpoint it talks to. */
    private static class Connection extends AMFConnection
    {
        Connection(Map<String, String> jar, String url) throws Exception
        {
            cookies = jar;
            connect(url);
        }
    }

    private final Map<String, String> cookies = new HashMap<String, String>();
    private final Connection amf;
    private final Connection polling;
    private final String producerId = UUIDUtils.createUUID();
    private final List<Message> inbox = new ArrayList<Message>();
    private String dsId = "nil";
    String destinationID;

    FlexTestClient() throws Exception
    {
        String url = TestServer.url();
        amf = new Connection(cookies, url + "/messagebroker/amf");
        polling = new Connection(cookies, url + "/messagebroker/amfpolling");
        // a Flex channel pings on connect, and the reply hands out the DSId
        send(amf, new CommandMessage(CommandMessage.CLIENT_PING_OPERATION));
    }

    /** A client that has started the server link and logged in as a listed user. */
    public static FlexTestClient loggedIn(String user) throws Exception
    {
        FlexTestClient client = new FlexTestClient();
        client.call("LSThreadInterf", "start");
        Map<?, ?> result = client.login(user, PASSWORDS.get(user));
        assertEquals("0", result.get("resultCode"));
        client.destinationID = (String) result.get("destinationID");
        LOGGED_IN.add(client);
        return client;
    }

    public static void logoutAll() throws Exception
    {
        for (FlexTestClient client : LOGGED_IN)
            client.call("LSThreadInterf", "logoutUser", client.id());
        LOGGED_IN.clear();
    }

    /** For a client whose session has ended, so that it is not logged out again. */
    static void forget(FlexTestClient client)
    {
        LOGGED_IN.remove(client);
    }

    public String id()
    {
        return dsId;
    }

    String sessionId()
    {
        return cookies.get("JSESSIONID");
    }

    Map<?, ?> login(String user, String password) throws Exception
    {
        return (Map<?, ?>) call("LSThreadInterf", "loginUser", user, password);
    }

    public Object call(String destination, String operation, Object... args) throws Exception
    {
        RemotingMessage msg = new RemotingMessage();
        msg.setDestination(destination);
        msg.setOperation(operation);
        msg.setBody(args);
        return send(amf, msg).getBody();
    }

    void subscribe(String destination, String subtopic) throws Exception
    {
        CommandMessage msg = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
        msg.setDestination(destination);
        msg.setClientId(UUIDUtils.createUUID());
        if (subtopic != null)
            msg.setHeader(AsyncMessage.SUBTOPIC_HEADER_NAME, subtopic);
        send(polling, msg);
    }

    void publish(String destination, Map<String, Object> headers, String body) throws Exception
    {
        AsyncMessage msg = new AsyncMessage();
        msg.setHeaders(headers);
        msg.setDestination(destination);
        msg.setClientId(producerId);
        msg.setBody(body);
        send(polling, msg);
    }

    /** Polls once and returns everything received since the last call that took messages. */
    List<Message> poll() throws Exception
    {
        fetch();
        List<Message> all = new ArrayList<Message>(inbox);
        inbox.clear();
        return all;
    }

    /** Polls for up to ten seconds for a message whose header CmdKey is the given one. */
    Message receive(String cmdKey) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        do
        {
            fetch();
            for (Iterator<Message> it = inbox.iterator(); it.hasNext();)
            {
                Message msg = it.next();
                if (cmdKey.equals(msg.getHeader("CmdKey")))
                {
                    it.remove();
                    return msg;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        fail("no " + cmdKey + " arrived; got " + inbox);
        return null;
    }

    private void fetch() throws Exception
    {
        Object body = send(polling, new CommandMessage(CommandMessage.POLL_OPERATION)).getBody();
        if (body instanceof List)
            for (Object msg : (List<?>) body)
                inbox.add((Message) msg);
    }

    private Message send(AMFConnection connection, Message msg) throws Exception
    {
        SerializationContext.getSerializationContext().setDeserializationValidator(VALIDATOR);
        msg.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
        msg.setMessageId(UUIDUtils.createUUID());
        Message reply = (Message) connection.call("null", msg);
        Object id = reply.getHeader(Message.FLEX_CLIENT_ID_HEADER);
        if (id != null)
            dsId = (String) id;
        return reply;
    }
}
