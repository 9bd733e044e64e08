/*
 * Drives session lifetime through the embedded Tomcat's own session objects. It checks that a
 * client is warned before its session times out, and that an expired session logs the user out and
 * ends the meeting that user owns.
 */
package flex.LS;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Warnings before a session ends, and the clean-up once it has. */
public class SessionTest
{
    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    @Test
    public void clientIsWarnedBeforeItsSessionTimesOut() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        alice.subscribe(alice.destinationID, "select." + alice.id());

        // Shrinking the limit to 60 seconds is enough to bring the pre-timeout warning, and
        // dropping it to 20 then brings the timeout notice, both on alice's own subtopic.
        TestServer.session(alice.sessionId()).setMaxInactiveInterval(60);
        alice.receive("PreTimeoutNotification");
        TestServer.session(alice.sessionId()).setMaxInactiveInterval(20);
        alice.receive("TimeoutNotification");
    }

    @Test
    public void endedSessionUnregistersTheUserAndEndsItsMeeting() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        FlexTestClient bob = FlexTestClient.loggedIn("bob");
        String meeting = (String) alice.call("LSThreadInterf", "createMeeting", "session-room");
        alice.call("LSThreadInterf", "approveJoinMeeting", bob.id());
        // alice is dropped from the logout list because her session is expired below, and she must
        // not be logged out again.
        FlexTestClient.forget(alice);

        // The assertions right after this call rely on the clean-up having run during expire.
        TestServer.session(alice.sessionId()).expire();

        assertNull(LSContext.the().getUser(alice.id()));
        assertFalse(((List<?>) bob.call("LSThreadInterf", "getMeetingIDs")).contains(meeting));
        assertNull(LSContext.the().getUser(bob.id()).getMeeting());
        assertTrue(TestServer.stubReport().contains("logout " + alice.id() + "\n"));
    }
}
