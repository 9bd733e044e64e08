/*
 * Checks that the web application serves its own files by default and serves the protected folder
 * only when the LSID query parameter names a logged-in client's id. The test logs in, writes two
 * files into the protected folder, and then compares each fetched body with either those contents
 * or the application's index.html on disk.
 */
package flex.LS;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

/** Files from the web application, or from the protected folder for a logged-in user. */
public class LSServletTest
{
    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    private static String get(String path) throws Exception
    {
        try (InputStream in = new URL(TestServer.url() + path).openStream();
             Scanner scanner = new Scanner(in, "UTF-8"))
        {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would make next() throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void servesTheProtectedFolderOnlyToALoggedInUser() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        Files.write(new File(TestServer.PROTECTED, "index.html").toPath(), "protected index".getBytes());
        Files.write(new File(TestServer.PROTECTED, "notes.txt").toPath(), "protected notes".getBytes());
        String webIndex = new String(Files.readAllBytes(new File("src/main/webapp/index.html").toPath()), "UTF-8");

        assertEquals(webIndex, get("/index.html"));
        assertEquals("protected index", get("/index.html?LSID=" + alice.id()));
        assertEquals("protected notes", get("/notes.txt?LSID=" + alice.id()));
        assertEquals(webIndex, get("/index.html?LSID=nobody"));
    }
}
