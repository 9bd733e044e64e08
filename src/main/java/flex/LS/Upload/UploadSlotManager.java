package flex.LS.Upload;

import flex.LS.LSContext;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UploadSlotManager {
	/**
	 * The upload slot storage directory.
	 */
	private static final File uploadSlotsDir = new File(LSContext.the().getProtectedPathAbsolute() + 
			File.separator + "UploadSlots" );
	
	/**
	 * Time after which unused cache entries are evicted.
	 */
	private static final Long entryCacheTimeMillis = 900000L; // 900 secs = 15 mins
		
	private class UploadSlotCacheEntry {
		public UploadSlot uploadSlot = null;
		public Long lastAccessTime = null;
	}
	
	// We use a cache map here mostly to prevent constant re-loading of
	// UploadSlot objects from disk. A cache eviction policy guarantees that
	// entries are not kept in memory for too long.
	private Map<UUID, UploadSlotCacheEntry> uploadSlotCache = new HashMap<UUID, UploadSlotCacheEntry>();
	
	private Timer cleanupCacheTimer = new Timer();
	
	private class CleanupCacheTask extends TimerTask {
		public void run() {
			synchronized (uploadSlotCache) {
				final Iterator<Map.Entry<UUID, UploadSlotCacheEntry>> iter = uploadSlotCache.entrySet().iterator();
				while(iter.hasNext()) {
					final Map.Entry<UUID, UploadSlotCacheEntry> currentEntry = iter.next();
					final Long timeEntryInCache = System.currentTimeMillis() - currentEntry.getValue().lastAccessTime;
					
					// Delete old entries.
					if (timeEntryInCache > entryCacheTimeMillis) {
						iter.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Default constructor.
	 */
	UploadSlotManager() {
		// Start timer that cleans up the uploadSlotCache every 15 minutes.
		cleanupCacheTimer.schedule(new CleanupCacheTask(), entryCacheTimeMillis, entryCacheTimeMillis);
	}
	
	/**
	 * Create a new UploadSlot and store it to disk.
	 * 
	 * @param clientID The ID of the client who will receive the UploadSlot.
	 * @param destinationDir Directory where data will be moved after a succesful upload.
	 * @return The uploadID assigned to the UploadSlot.
	 */
	public UUID createUploadSlot( final String clientID, final File destinationDir ) {
	    final UUID uploadID = UUID.randomUUID();
	    final File uploadSlotDir = new File(uploadSlotsDir.getAbsolutePath() + 
			File.separator + uploadID.toString() );
	    uploadSlotDir.mkdirs();
	    
		final UploadSlot uploadSlot = new UploadSlot(uploadID, clientID, uploadSlotDir, destinationDir);

		synchronized (uploadSlotCache) {
			final UploadSlotCacheEntry cacheEntry = new UploadSlotCacheEntry();
			cacheEntry.uploadSlot = uploadSlot;
			cacheEntry.lastAccessTime = System.currentTimeMillis();
			uploadSlotCache.put(uploadID, cacheEntry);
		}
		
		final File uploadSlotFile = new File(uploadSlotDir.getAbsolutePath() + ".xml");
		uploadSlot.writeTo(uploadSlotFile);
		
		return uploadID;
	}
	
	/**
	 * Get an UploadSlot object, reading the object from disk if necessary.
	 * 
	 * @param uploadID uploadID of the UploadSlot to load.
	 * @return UploadSlot object, null if no UploadSlot with the specified uploadID is found.
	 */
	public final UploadSlot getUploadSlot( final UUID uploadID ) {
		UploadSlot uploadSlot = null;

		synchronized (uploadSlotCache) {
			final UploadSlotCacheEntry cacheEntry = uploadSlotCache.get(uploadID);
			if (cacheEntry != null) {
				uploadSlot = new UploadSlot(cacheEntry.uploadSlot);
				cacheEntry.lastAccessTime = System.currentTimeMillis();
			}
		}

		if (uploadSlot == null) {
			final File uploadSlotDir = new File(uploadSlotsDir.getAbsolutePath() + 
					File.separator + uploadID.toString() );
			if (!uploadSlotDir.exists()) {
				return null;
			}
			
			final File uploadSlotFile = new File(uploadSlotDir.getAbsolutePath() + ".xml");
			if (!uploadSlotFile.exists()) {
				return null;
			}

			uploadSlot = UploadSlot.readFrom(uploadSlotFile);

			if (uploadSlot != null) {
				synchronized (uploadSlotCache) {
					final UploadSlotCacheEntry cacheEntry = new UploadSlotCacheEntry();
					cacheEntry.uploadSlot = uploadSlot;
					cacheEntry.lastAccessTime = System.currentTimeMillis();
					uploadSlotCache.put(uploadID, cacheEntry);
				}
			}
		} 
		
		return uploadSlot;
	}
	
	public Boolean reassignUploadSlot( final UUID uploadID, final String clientID ) {
		final UploadSlot uploadSlot = getUploadSlot(uploadID);
		if (uploadSlot == null) {
			return false;
		}
		
		final UploadSlot reassignedUploadSlot = new UploadSlot(uploadSlot.uploadID, clientID,
				uploadSlot.tempDir, uploadSlot.destinationDir);
		synchronized (uploadSlotCache) {
			final UploadSlotCacheEntry cacheEntry = new UploadSlotCacheEntry();
			cacheEntry.uploadSlot = reassignedUploadSlot;
			cacheEntry.lastAccessTime = System.currentTimeMillis();
			uploadSlotCache.put(uploadID, cacheEntry);
		}
		
		final File uploadSlotFile = new File(uploadSlotsDir.getAbsolutePath() + 
				File.separator + uploadID.toString() + ".xml" );
		// writeTo only creates new files, so the old serialization is removed first.
		uploadSlotFile.delete();
		reassignedUploadSlot.writeTo(uploadSlotFile);
		
		return true;
	}
	
	private boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    return dir.delete();
	}
	
	public Boolean removeUploadSlot( final UUID uploadID ) {
		final UploadSlot uploadSlot = getUploadSlot(uploadID);
		if (uploadSlot == null) {
			return false;
		}

		final File uploadSlotDir = new File(uploadSlotsDir.getAbsolutePath() + 
				File.separator + uploadID.toString() );
		if (uploadSlotDir.exists()) {
			Boolean res = deleteDir(uploadSlotDir);
			if (res == false) {
				return false;
			}
		}
		
		final File uploadSlotFile = new File(uploadSlotDir.getAbsolutePath() + ".xml");
		if (uploadSlotFile.exists()) {
			Boolean res = uploadSlotFile.delete();
			if (res == false) {
				return false;
			}
		}
		
		synchronized (uploadSlotCache) {
			uploadSlotCache.remove(uploadID);
		}

		return true;
	}
}
