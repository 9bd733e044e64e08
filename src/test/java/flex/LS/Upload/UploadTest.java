/*
 * Exercises the LSUploadInterf remote service: listing project folders, uploading into a slot in
 * chunks, handing a slot to another client, aborting, and refusing paths that lead out of the
 * slot. A slot is acquired for a target path under the protected folder and comes back as an id
 * string. Later calls name that slot and a path relative to it, and finishUpload places the result
 * at the target. The last test checks that a fresh UploadSlotManager can rebuild a slot from what
 * is stored on disk alone.
 */
package flex.LS.Upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import flex.LS.FlexTestClient;
import flex.LS.TestServer;

import org.junit.After;
import org.junit.Test;

/** The project folders and uploads into them. */
public class UploadTest
{
    private static final String U = "LSUploadInterf";

    @After
    public void logout() throws Exception
    {
        FlexTestClient.logoutAll();
    }

    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(TestServer.PROTECTED, path).toPath()), "UTF-8");
    }

    @Test
    public void listsTheProjectFoldersThatExist() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        new File(TestServer.PROTECTED, "Projects").mkdirs();
        new File(TestServer.PROTECTED, "PublicProjects").mkdirs();
        // PendingProjects is removed, so the listing must leave out folders that do not exist.
        new File(TestServer.PROTECTED, "PendingProjects").delete();

        // A TreeMap makes the comparison independent of the order in which the server lists its
        // entries.
        Map<Object, Object> labels = new TreeMap<Object, Object>();
        for (Object entry : (List<?>) alice.call(U, "requestProjectDirectories"))
            labels.put(((Map<?, ?>) entry).get("path"), ((Map<?, ?>) entry).get("label"));

        Map<Object, Object> expected = new TreeMap<Object, Object>();
        expected.put("Projects", "PROJECTS_PROTECTED");
        expected.put("PublicProjects", "PROJECTS_PUBLIC");
        assertEquals(expected, labels);
    }

    @Test
    public void uploadsAFolderInChunksAndAbortsAnother() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        FlexTestClient bob = FlexTestClient.loggedIn("bob");
        new File(TestServer.PROTECTED, "Projects").mkdirs();

        String slot = (String) alice.call(U, "acquireUploadSlot", "Projects/survey");
        // The directory list runs parent first, so scans exists before scans/raw is created.
        assertEquals(Boolean.TRUE, alice.call(U, "createDirectories", slot, Arrays.asList("scans", "scans/raw")));
        assertEquals(Boolean.TRUE, alice.call(U, "uploadData", slot, "scans/raw/a.txt", "hello ".getBytes(), 0));
        // The last argument is the byte offset, so the chunk at 6 follows the six bytes of "hello
        // " and the file reads "hello world".
        assertEquals(Boolean.TRUE, alice.call(U, "uploadData", slot, "scans/raw/a.txt", "world".getBytes(), 6));
        // another client takes the slot over
        assertEquals(Boolean.FALSE, bob.call(U, "uploadData", slot, "scans/b.txt", "bob".getBytes(), 0));
        // bob's first write failed; only after reacquiring does his write succeed, and alice's
        // earlier file stays part of the slot.
        assertEquals(Boolean.TRUE, bob.call(U, "reacquireUploadSlot", slot));
        assertEquals(Boolean.TRUE, bob.call(U, "uploadData", slot, "scans/b.txt", "bob".getBytes(), 0));
        // finishUpload returns the target path with a trailing slash, and the files written by
        // both clients end up there.
        assertEquals("Projects/survey/", bob.call(U, "finishUpload", slot));
        assertEquals("hello world", read("Projects/survey/scans/raw/a.txt"));
        assertEquals("bob", read("Projects/survey/scans/b.txt"));

        String aborted = (String) alice.call(U, "acquireUploadSlot", "Projects/aborted");
        assertEquals(Boolean.TRUE, alice.call(U, "uploadData", aborted, "c.txt", "gone".getBytes(), 0));
        assertEquals(Boolean.TRUE, alice.call(U, "abortUpload", aborted));
        // Once aborted, the slot refuses further data, and neither its temporary folder under
        // UploadSlots nor the target folder remains.
        assertEquals(Boolean.FALSE, alice.call(U, "uploadData", aborted, "c.txt", "gone".getBytes(), 0));
        assertFalse(new File(TestServer.PROTECTED, "UploadSlots/" + aborted).exists());
        assertFalse(new File(TestServer.PROTECTED, "Projects/aborted").exists());
    }

    @Test
    public void pathsThatClimbOutOfTheSlotAreRefused() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        new File(TestServer.PROTECTED, "Projects").mkdirs();
        String slot = (String) alice.call(U, "acquireUploadSlot", "Projects/climb");

        // A file path that steps out with .. is refused. The directory list is refused as a whole,
        // even though ok stays inside the slot.
        assertEquals(Boolean.FALSE, alice.call(U, "uploadData", slot, "../escape.txt", "x".getBytes(), 0));
        assertEquals(Boolean.FALSE, alice.call(U, "createDirectories", slot, Arrays.asList("ok", "../../out")));
        // Each check looks where that escape would have landed: ../escape.txt from
        // UploadSlots/<slot> is UploadSlots/escape.txt, and ../../out is Protected/out.
        assertFalse(new File(TestServer.PROTECTED, "UploadSlots/escape.txt").exists());
        assertFalse(new File(TestServer.PROTECTED, "out").exists());
    }

    @Test
    public void slotIsFoundAgainFromItsFileOnceTheCacheHasLostIt() throws Exception
    {
        FlexTestClient alice = FlexTestClient.loggedIn("alice");
        new File(TestServer.PROTECTED, "Projects").mkdirs();
        String slot = (String) alice.call(U, "acquireUploadSlot", "Projects/cached");

        // a manager with an empty cache reads the slot from its XML file
        UploadSlot found = new UploadSlotManager().getUploadSlot(UUID.fromString(slot));
        // The rebuilt slot keeps alice's DSId as its owner; comparing canonical files avoids
        // mismatches that come only from how the paths are written.
        assertEquals(alice.id(), found.clientID);
        assertEquals(new File(TestServer.PROTECTED, "Projects/cached").getCanonicalFile(), found.destinationDir.getCanonicalFile());
        assertTrue(found.tempDir.isDirectory());
        // An id with no stored slot yields null rather than an exception.
        assertNull(new UploadSlotManager().getUploadSlot(UUID.randomUUID()));
    }
}
