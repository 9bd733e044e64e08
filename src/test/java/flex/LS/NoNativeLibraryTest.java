package flex.LS;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/**
 * The server link and login when the native library can't be loaded; pom.xml runs this in a JVM
 * of its own whose library path holds none.
 */
public class NoNativeLibraryTest
{
    @Test(timeout = 30000)
    public void withoutTheLibraryLoginIsRefusedAndStopEndsTheLink() throws Exception
    {
        FlexTestClient client = new FlexTestClient();
        client.call("LSThreadInterf", "start");

        Map<?, ?> result = client.login("alice", "wonderland");

        assertNotEquals("0", result.get("resultCode"));
        assertNull(LSContext.the().getUser(client.id()));
        client.call("LSThreadInterf", "stop");
    }
}
