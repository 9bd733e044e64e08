/*
 * Handles chunked uploads for remote Flex clients. A client first calls acquireUploadSlot for a
 * destination under the protected path. It then calls createDirectories and uploadData to fill the
 * slot's temporary directory, and ends with finishUpload, which moves that directory into place,
 * or abortUpload, which deletes it. Every instance shares the static UploadSlotManager, so a slot
 * created by one call can be found by later calls. Each later call checks the slot's clientID
 * against the caller's Flex client ID. Failures come back as "" or false instead of exceptions.
 */
package flex.LS.Upload;

import flex.LS.LSContext;
import flex.messaging.FlexContext;
import flex.messaging.client.FlexClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LSUploadInterf {
	protected final static UploadSlotManager uploadSlotManager = new UploadSlotManager();
	
	// Constants for testing permissions on POSIX systems.
	private static final int W_OK = 2;
	private static final int R_OK = 4;
	protected native boolean JNI_access(String clientID, String path, int perms);

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the test. The
	 * separator suffix stops a sibling from matching: for base "/p/base", "/p/base2/x" is rejected
	 * while "/p/base/x" is accepted.
	 */
	private static boolean isWithin(final File file, final File baseDir) throws IOException {
		final String filePath = file.getCanonicalPath();
		final String basePath = baseDir.getCanonicalPath();
		final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	/**
	 * Returns one label/path map for each of the three fixed project folders that the native check
	 * reports as writable (W_OK) for this client. The list order follows the HashMap's iteration
	 * order.
	 */
	public List<Map<String,String>> requestProjectDirectories() {
		try {
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			final Map<String,String> projectDirectories = new HashMap<String,String>();
			final List<Map<String,String>> accessibleProjectDirectories = new ArrayList<Map<String,String>>();
			
			projectDirectories.put("PROJECTS_PUBLIC",  "PublicProjects");
			projectDirectories.put("PROJECTS_PROTECTED",  "Projects");
			projectDirectories.put("PROJECTS_PENDING", "PendingProjects");
			
			final Iterator<Map.Entry<String, String>> iter = projectDirectories.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<String, String> currentEntry = iter.next();
				File currentDir = new File( LSContext.the().getProtectedPathAbsolute() + File.separator + currentEntry.getValue() );
				boolean accessible = JNI_access( clientID, currentDir.getCanonicalPath(), W_OK );
				if (accessible) {
					final Map<String,String> dirEntry = new HashMap<String,String>();
					dirEntry.put("label", currentEntry.getKey());
					dirEntry.put("path", currentEntry.getValue());
					accessibleProjectDirectories.add(dirEntry);
				}
			}
			return accessibleProjectDirectories;
		} catch (Exception e) {
			// If an error occurs, we return an empty list of project directories.
			return new ArrayList<Map<String,String>>();
		}
	}
	
	/**
	 * Returns the new upload ID as a string, or "" if the caller may not write there or any step
	 * throws.
	 */
	public String acquireUploadSlot( final String uploadPath ) {
		try {
			File uploadDir = new File( LSContext.the().getProtectedPathAbsolute() + File.separator + uploadPath );
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			if (uploadDir == null || uploadDir.getParentFile() == null) {
				return "";
			}
			
			// The destination itself may not exist yet, so the walk climbs to the nearest existing
			// ancestor and checks permissions there. For "Projects/A/B" with only "Projects"
			// present, the check runs on "Projects".
			File checkDir = uploadDir.getParentFile();
			while (checkDir != null && checkDir.exists() == false) {
				checkDir = checkDir.getParentFile();
			}
			if (checkDir == null) {
				return "";
			}
			
			final File sessionDir = new File(LSContext.the().getProtectedPathAbsolute() + File.separator + "Sessions" + File.separator + clientID );
			
			// Writing inside the client's own Sessions/<clientID> folder is allowed without asking
			// the native check.
			if (isWithin(checkDir, sessionDir) ||
					JNI_access( clientID, checkDir.getCanonicalPath(), W_OK ))
			{
				// Note that we do not require that uploadDir exists yet.
				//
				// We also do not check if the upload directory is writable,
				// since it can just be created during upload.
				UUID uploadID = uploadSlotManager.createUploadSlot(clientID, uploadDir);
				return uploadID.toString();
			}
		} catch (Exception e) {
			// If an error occurs, we return an empty string as upload ID.
			return "";
		}
		
		return "";
	}
	
	/**
	 * Does not require the caller to own the slot. Any client with write access to the
	 * destination's parent, or whose session folder contains it, becomes the new owner.
	 */
	public Boolean reacquireUploadSlot( final String uploadIDStr ) {
		try {
			final UUID uploadID = UUID.fromString(uploadIDStr);
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			UploadSlot uploadSlot = uploadSlotManager.getUploadSlot(uploadID);
			if (uploadSlot == null) {
				return false;
			}
			
			if (uploadSlot.destinationDir == null || uploadSlot.destinationDir.getParentFile() == null) {
				return false;
			}
			
			File checkDir = uploadSlot.destinationDir.getParentFile();
			if (checkDir == null) {
				return false;
			}

			final File sessionDir = new File(LSContext.the().getProtectedPathAbsolute() + File.separator + "Sessions" + File.separator + clientID );
			
			if (isWithin(checkDir, sessionDir) ||
					JNI_access( clientID, checkDir.getCanonicalPath(), W_OK ))
			{
				uploadSlotManager.reassignUploadSlot(uploadID, clientID);
				return true;
			}
		} catch (Exception e) {
			// If an error occurs, we return false
			return false;
		}
		
		return false;
	}
	
	/**
	 * Directory paths are relative to the slot's temp dir. Directories made before a path fails
	 * the containment check are left in place.
	 */
	public Boolean createDirectories( final String uploadIDStr, List<String> directories ) {
	    try {
			final UUID uploadID = UUID.fromString(uploadIDStr);
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			final UploadSlot uploadSlot = uploadSlotManager.getUploadSlot(uploadID);
			if (uploadSlot == null || !uploadSlot.clientID.equals(clientID)) {
				return false;
			}
			
			Boolean allDirsCreated = true;
			
			Iterator<String> i = directories.iterator();
		    while(i.hasNext()){
		        final File currentDir = new File(uploadSlot.tempDir.getCanonicalPath() + File.separator + i.next());
		        if (!isWithin(currentDir, uploadSlot.tempDir)) {
		    		return false;
		    	}
		        // may return true if the directory was created, false otherwise
		        currentDir.mkdirs();
		        // The mkdirs result is ignored because it is false when the directory already
		        // existed. Existence is what decides success.
		        if (!currentDir.exists()) {
		        	allDirsCreated = false;
		        }
		    }

		    return allDirsCreated;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * uploadData
	 * 
	 * @param uploadIDStr
	 * @param relativePath
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public Boolean uploadData( final String uploadIDStr, final String relativePath, final byte[] bytes, int offset ) {
	    // The slot must belong to the calling client, and the path must stay inside the temp dir.
	    try {
			final UUID uploadID = UUID.fromString(uploadIDStr);
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			final UploadSlot uploadSlot = uploadSlotManager.getUploadSlot(uploadID);
			if (uploadSlot == null || !uploadSlot.clientID.equals(clientID)) {
				return false;
			}
			
			File currentFile = new File(uploadSlot.tempDir.getCanonicalPath() + File.separator + relativePath);
	    	if (!isWithin(currentFile, uploadSlot.tempDir)) {
				return false;
	    	}
			
		    if (currentFile != null) {
		    	// Mode "rws" creates the file if it is missing and writes content and metadata
		    	// synchronously. Seeking to the offset lets chunks arrive in any order and
		    	// overwrite earlier bytes.
		    	RandomAccessFile raFile = new RandomAccessFile(currentFile, "rws");
		    	try {
			    	raFile.seek(offset);
			    	raFile.write(bytes);
		    	} finally {
					raFile.close();
		    	}
		    }
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String finishUpload(final String uploadIDStr) {
	    try {
			final UUID uploadID = UUID.fromString(uploadIDStr);
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			final UploadSlot uploadSlot = uploadSlotManager.getUploadSlot(uploadID);
			if (uploadSlot == null || !uploadSlot.clientID.equals(clientID)) {
				return "";
			}
			
			File destinationDir = uploadSlot.destinationDir;
			int dirCollisions = 0;
			// Picks a free name by numbered suffix. If "Data" exists, the next try is "Data_2",
			// then "Data_3", and so on.
			while( destinationDir.exists() ) {
				++dirCollisions;
				destinationDir = new File(uploadSlot.destinationDir + "_" + (dirCollisions+1) );
			}
	    	// The rename goes ahead only when both canonical paths start with the same character,
	    	// such as the same drive letter or root "/".
	    	if (destinationDir.getCanonicalPath().charAt(0) != uploadSlot.tempDir.getCanonicalPath().charAt(0)) {
		    	return "";
	    	}
			Boolean res = uploadSlot.tempDir.renameTo(destinationDir);
			if (res == false) {
				return "";
			}
			
			// Runs only after the rename succeeds, so its deletions operate on a temp dir that has
			// already moved.
			uploadSlotManager.removeUploadSlot(uploadID);
			
			final File protectedDir = new File(LSContext.the().getProtectedPathAbsolute());
			// Gives the destination relative to the protected root. For example, root "/srv/p" and
			// destination "/srv/p/Projects/Data_2" give "Projects/Data_2/".
			final String relativeDestinationPath = protectedDir.toURI().relativize( destinationDir.toURI() ).getPath();
			return relativeDestinationPath;
		} catch (Exception e) {
			return "";
		}
	}
	
	public Boolean abortUpload(final String uploadIDStr) {
	    try {
			final UUID uploadID = UUID.fromString(uploadIDStr);
			
			final FlexClient client = FlexContext.getFlexClient();
			final String clientID = client.getId();
			
			final UploadSlot uploadSlot = uploadSlotManager.getUploadSlot(uploadID);
			if (uploadSlot == null || !uploadSlot.clientID.equals(clientID)) {
				return false;
			}
			
			// remove upload slot from memory & disk
			uploadSlotManager.removeUploadSlot(uploadID);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
