/*
 * Exercises meeting creation, joining, leaving and termination through LSThreadInterf, and the
 * concurrent behaviour of LSMeetings used directly. Joining is an exchange of messages. The joiner
 * asks, the owner receives AskToJoinMeeting on its subscribed subtopic, and approval sends the
 * joiner a JoinMeeting message that carries the owner's destination. A refusal reaches the client
 * as a ServerStatusException fault, which assertRefused treats as the expected outcome.
 */
package flex.LS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.Message;

import org.junit.After;
import org.junit.Test;

/** Creating, listing, joining and leaving meetings, and the rules behind them. */
public class MeetingsTest
{
    private static final String T = "LSThreadInterf";

    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    /**
     * Any ServerStatusException counts as a refusal. The AssertionError from fail is not caught
     * here, so a normal return still fails the test, and any other exception propagates.
     */
    private static void assertRefused(FlexTestClient client, String operation, Object... args) throws Exception
    {
        try
        {
            client.call(T, operation, args);
            fail(operation + " was not refused");
        }
        catch (ServerStatusException expected)
        {
        }
    }

    @Test
    public void createdMeetingsGetUniqueIdsAndAreListed() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        FlexTestClient bob = FlexTestClient.loggedIn("bob");
        FlexTestClient carol = FlexTestClient.loggedIn("carol");

        assertEquals("room", alice.call(T, "createMeeting", "room"));
        // Meeting ids are unique across owners, so a second room named room becomes room_1.
        assertEquals("room_1", bob.call(T, "createMeeting", "room"));
        // An empty name falls back to the creator's user id.
        assertEquals(LSContext.the().getUser(carol.id()).getUserId(), carol.call(T, "createMeeting", ""));

        List<?> ids = (List<?>) bob.call(T, "getMeetingIDs");
        assertTrue(ids.containsAll(Arrays.asList("room", "room_1", "carol")));
        // A client that never logged in cannot create a meeting.
        assertRefused(new FlexTestClient(), "createMeeting", "anonymous");
    }

    @Test
    public void approvedUserJoinsTheOwnersDestination() throws Exception
    {
        FlexTestClient owner = FlexTestClient.loggedIn("alice");
        FlexTestClient joiner = FlexTestClient.loggedIn("bob");
        // Each side subscribes to its own select.<id> subtopic, where the messages addressed to
        // that client arrive.
        owner.subscribe(owner.destinationID, "select." + owner.id());
        joiner.subscribe(joiner.destinationID, "select." + joiner.id());
        String meeting = (String) owner.call(T, "createMeeting", "join-room");

        joiner.call(T, "askToJoinMeeting", meeting);
        Message ask = owner.receive("AskToJoinMeeting");
        assertEquals(joiner.id(), ask.getHeader("UserId"));
        assertEquals(meeting, ask.getHeader("Meeting"));

        owner.call(T, "approveJoinMeeting", joiner.id());
        Message join = joiner.receive("JoinMeeting");
        assertEquals(owner.destinationID, join.getHeader("Destination"));
        // After approval, the server also reports the owner's destination when asked for the
        // meeting by its id.
        assertEquals(owner.destinationID, joiner.call(T, "getMeetingDestination", meeting));
    }

    @Test
    public void onlyTheOwnerApprovesAndOnlyListedMeetingsAreJoined() throws Exception
    {
        FlexTestClient owner = FlexTestClient.loggedIn("alice");
        FlexTestClient attendee = FlexTestClient.loggedIn("bob");
        FlexTestClient other = FlexTestClient.loggedIn("carol");
        owner.call(T, "createMeeting", "closed-room");
        // The attendee becomes a member first, so the refusals below test roles and not
        // membership.
        owner.call(T, "approveJoinMeeting", attendee.id());

        // Membership does not let an attendee approve others, and neither can a user outside the
        // meeting.
        assertRefused(attendee, "approveJoinMeeting", other.id());
        assertRefused(other, "approveJoinMeeting", attendee.id());
        // Asking to join an unknown meeting and approving an unknown client id are both refused.
        assertRefused(other, "askToJoinMeeting", "no-such-room");
        assertRefused(owner, "approveJoinMeeting", "no-such-client");
    }

    @Test
    public void attendeeLeavesAndOwnerEndsTheMeetingForAll() throws Exception
    {
        FlexTestClient owner = FlexTestClient.loggedIn("alice");
        FlexTestClient leaver = FlexTestClient.loggedIn("bob");
        FlexTestClient stayer = FlexTestClient.loggedIn("carol");
        String meeting = (String) owner.call(T, "createMeeting", "leave-room");
        owner.call(T, "approveJoinMeeting", leaver.id());
        owner.call(T, "approveJoinMeeting", stayer.id());
        owner.subscribe(owner.destinationID, "select." + owner.id());
        // The stayer listens on the owner's destination under select.meeting, the subtopic on
        // which the meeting-wide TerminateMeeting arrives.
        stayer.subscribe(owner.destinationID, "select.meeting");

        leaver.call(T, "leaveMeeting");
        Message leave = owner.receive("LeaveMeeting");
        assertEquals(leaver.id(), leave.getHeader("UserId"));

        // When the owner leaves, the meeting ends for everyone: it drops out of the list and the
        // stayer's link to it is removed.
        owner.call(T, "leaveMeeting");
        assertEquals(meeting, stayer.receive("TerminateMeeting").getHeader("Meeting"));
        assertFalse(((List<?>) stayer.call(T, "getMeetingIDs")).contains(meeting));
        // the attendee's link to the meeting is gone with it
        assertRefused(stayer, "getMeetingDestination", meeting);
        // The leaver already left, so a second leave is refused.
        assertRefused(leaver, "leaveMeeting");
    }

    @Test
    public void meetingsMadeAndEndedAtOnceKeepUniqueIdsAndTheirList() throws Exception
    {
        final int n = 4;
        final LSMeetings meetings = LSContext.the().getMeetings();
        final List<LSUser> owners = new ArrayList<LSUser>();
        // All four owners log in as alice, each as a separate client with a user object of its
        // own.
        for (int i = 0; i < n; ++i)
            owners.add(LSContext.the().getUser(FlexTestClient.loggedIn("alice").id()));
        ExecutorService pool = Executors.newFixedThreadPool(n);
        final CyclicBarrier barrier = new CyclicBarrier(n);
        try
        {
            // Two thousand rounds widen the chance of a harmful interleaving.
            for (int round = 0; round < 2000; ++round)
            {
                List<Future<String>> ids = new ArrayList<Future<String>>();
                for (final LSUser owner : owners)
                    ids.add(pool.submit(new Callable<String>()
                    {
                        public String call() throws Exception
                        {
                            // The first barrier lines up the four creations. The second makes all
                            // four meetings exist at once before any owner leaves, so their ids
                            // were chosen while the others were live.
                            barrier.await();
                            String id = meetings.createMeeting(owner, "race").getMeetingId();
                            barrier.await();
                            // Each owner leaving ends its own meeting, so after the round the list
                            // must hold none of this round's ids.
                            owner.getMeeting().leave(owner);
                            return id;
                        }
                    }));
                Set<String> distinct = new HashSet<String>();
                for (Future<String> id : ids)
                    distinct.add(id.get());
                assertEquals(n, distinct.size());
                assertTrue(Collections.disjoint(distinct, meetings.getMeetingIDs()));
            }
        }
        finally
        {
            pool.shutdownNow();
        }
    }

    @Test
    public void anEndedMeetingLeavesItsFormerAttendeeInTheNextOne() throws Exception
    {
        FlexTestClient owner = FlexTestClient.loggedIn("alice");
        FlexTestClient attendee = FlexTestClient.loggedIn("bob");
        FlexTestClient next = FlexTestClient.loggedIn("carol");
        owner.call(T, "createMeeting", "old-room");
        owner.call(T, "approveJoinMeeting", attendee.id());
        // The weak reference lets the test see when the ended meeting object is collected, without
        // keeping it alive itself.
        WeakReference<LSMeeting> ended = new WeakReference<LSMeeting>(LSContext.the().getUser(owner.id()).getMeeting());
        owner.call(T, "leaveMeeting");
        String meeting = (String) next.call(T, "createMeeting", "next-room");
        // The former attendee of the ended meeting is now approved into next-room.
        next.call(T, "approveJoinMeeting", attendee.id());

        // the ended meeting is finalized once nothing holds it
        for (int i = 0; i < 100 && ended.get() != null; ++i)
        {
            // System.gc is only a request, so the loop retries up to a hundred times, about one
            // second of sleeps.
            System.gc();
            Thread.sleep(10);
        }
        // This runs any pending finalizer of the ended meeting. The last assertion then checks
        // that the attendee still resolves next-room's destination afterwards.
        System.runFinalization();
        assertNull(ended.get());
        assertEquals(next.destinationID, attendee.call(T, "getMeetingDestination", meeting));
    }
}
