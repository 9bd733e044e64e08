package flex.LS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import flex.LS.LSWebservice.LSThread.LSThreadInterf;

import org.junit.Test;

/** The server link: start loads the native library and runs the loop; stop ends it. */
public class ServerLinkTest
{
    private static Thread linkThread()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof LSThreadInterf.LSThread && thread.isAlive())
                return thread;
        return null;
    }

    @Test
    public void startRunsTheLinkAndStopEndsIt() throws Exception
    {
        FlexTestClient client = new FlexTestClient();
        client.call("LSThreadInterf", "start");
        Thread link = linkThread();
        assertNotNull(link);
        // the login is answered by the stand-in from inside the loop
        assertEquals("0", client.login("bob", "builder").get("resultCode"));

        // stop returns once the loop has ended and called LS_exit itself
        client.call("LSThreadInterf", "stop");
        assertFalse(link.isAlive());

        client.call("LSThreadInterf", "start");
        assertNotSame(link, linkThread());
        assertTrue((Boolean) client.call("LSThreadInterf", "logoutUser", client.id()));
    }
}
