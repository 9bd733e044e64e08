/*
 * Exercises login, logout and user registration, both through the remote LSThreadInterf
 * destination and directly through LSContext. Clients log in over AMF after the link has been
 * started. The tests then check the returned result map, the user registry in LSContext, and the
 * report file read through TestServer.stubReport. Each test ends with logoutAll so that users
 * logged in through loggedIn do not carry over into the next test.
 */
package flex.LS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import flex.LS.LSWebservice.LSThread.LSThreadInterf;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.util.UUIDUtils;

import org.junit.After;
import org.junit.Test;

/** Logging in and out, and the unique user ids that registration hands out. */
public class LoginTest
{
    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    @Test
    public void listedUsersLogInAndOutAndTheNativeSideIsTold() throws Exception
    {
        FlexTestClient alice = new FlexTestClient();
        FlexTestClient bob = new FlexTestClient();
        // Only alice calls start; bob's login relies on the link that call started.
        alice.call("LSThreadInterf", "start");

        Map<?, ?> aliceResult = alice.login("alice", "wonderland");
        Map<?, ?> bobResult = bob.login("bob", "builder");
        assertEquals("0", aliceResult.get("resultCode"));
        assertEquals("alice", aliceResult.get("userName"));
        assertEquals("127.0.0.1", aliceResult.get("clientIP"));
        assertEquals("bob", bobResult.get("userName"));
        assertNotEquals(aliceResult.get("destinationID"), bobResult.get("destinationID"));
        // getUser is keyed by the client's DSId, not by the user name.
        assertEquals("bob", LSContext.the().getUser(bob.id()).getUserName());

        assertEquals(Boolean.TRUE, alice.call("LSThreadInterf", "logoutUser", alice.id()));
        assertEquals(Boolean.TRUE, bob.call("LSThreadInterf", "logoutUser", bob.id()));
        assertNull(LSContext.the().getUser(alice.id()));
        // The trailing newline stops one id from matching as the prefix of a longer one.
        assertTrue(TestServer.stubReport().contains("logout " + alice.id() + "\n"));
        assertTrue(TestServer.stubReport().contains("logout " + bob.id() + "\n"));
    }

    @Test
    public void wrongPasswordRegistersNobody() throws Exception
    {
        FlexTestClient mallory = new FlexTestClient();
        mallory.call("LSThreadInterf", "start");

        Map<?, ?> result = mallory.login("alice", "guess");

        assertNotEquals("0", result.get("resultCode"));
        assertNull(result.get("destinationID"));
        assertNull(LSContext.the().getUser(mallory.id()));
        // Logging out a client that never registered returns FALSE rather than failing.
        assertEquals(Boolean.FALSE, mallory.call("LSThreadInterf", "logoutUser", mallory.id()));
    }

    @Test
    public void sameNameGetsUniqueUserIds() throws Exception
    {
        FlexTestClient first = FlexTestClient.loggedIn("alice");
        FlexTestClient second = FlexTestClient.loggedIn("alice");

        assertEquals("alice", LSContext.the().getUser(first.id()).getUserId());
        // A repeated name keeps the plain id for the first registrant, and the next one gets the
        // name plus _1.
        assertEquals("alice_1", LSContext.the().getUser(second.id()).getUserId());
    }

    @Test
    public void usersRegisteredAtOnceGetUniqueIds() throws Exception
    {
        // with the link stopped, unregistering tells no native side and is quick
        new LSThreadInterf().stop();
        // A fresh connection yields a FlexClient that the broker's manager knows, and every worker
        // thread binds to it as its thread-local client.
        String clientId = new FlexTestClient().id();
        final FlexClient client = MessageBroker.getMessageBroker(null).getFlexClientManager().getFlexClient(clientId);
        final int n = 4;
        ExecutorService pool = Executors.newFixedThreadPool(n);
        // The barrier releases all n workers together, so their registerUser calls overlap as much
        // as possible.
        final CyclicBarrier barrier = new CyclicBarrier(n);
        try
        {
            // A thousand rounds make an occasional lost race likely to show up.
            for (int round = 0; round < 1000; ++round)
            {
                List<Future<LSUser>> users = new ArrayList<Future<LSUser>>();
                for (int i = 0; i < n; ++i)
                    users.add(pool.submit(new Callable<LSUser>()
                    {
                        public LSUser call() throws Exception
                        {
                            // as in a request of this client, each with a client id of its own
                            FlexContext.setThreadLocalFlexClient(client);
                            // Every worker uses the same name, so distinct ids can come only from
                            // registration resolving the clash.
                            LSUser user = new LSUser("racer", "");
                            user.setClientID(UUIDUtils.createUUID());
                            barrier.await();
                            LSContext.the().registerUser(user);
                            return user;
                        }
                    }));
                Set<String> ids = new HashSet<String>();
                for (Future<LSUser> user : users)
                    ids.add(user.get().getUserId());
                for (Future<LSUser> user : users)
                {
                    // getUserByName must map each assigned id back to its own client id.
                    // Unregistering each user frees the name, so the next round starts from the
                    // same state.
                    assertEquals(user.get().getClientID(), LSContext.the().getUserByName(user.get().getUserId()));
                    LSContext.the().unregisterUser(user.get().getClientID());
                }
                // With n = 4, the set must hold four distinct ids; any duplicate id shrinks it.
                assertEquals(n, ids.size());
            }
        }
        finally
        {
            // shutdownNow interrupts any worker still blocked on the barrier when an assertion
            // fails.
            pool.shutdownNow();
        }
    }
}
