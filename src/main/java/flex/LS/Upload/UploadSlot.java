package flex.LS.Upload;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UploadSlot {
	/** 
	 * Stores the ID of this UploadSlot.
	 * Each upload session has a unique ID that is assigned to the client.
	 */
	public final UUID uploadID;
	
	/** 
	 * Stores the ID of the client who owns this UploadSlot.
	 */
	public final String clientID;
	
	/** 
	 * Stores the file object of the temporary upload directory.
	 * All uploaded data will be written to that directory.
	 */
	public final File tempDir;
	
	/**
	 * Stores the destination dir which specifies
	 * where the temp dir will be moved to when its content has been
	 * successfully uploaded.
	 */
	public final File destinationDir;
	
	/**
	 * Create a new UploadSlot instance by copying the contents of another one.
	 * 
	 * @param from The UploadSlot object to copy.
	 */
	public UploadSlot( final UploadSlot from ) {
		uploadID = from.uploadID;
		clientID = from.clientID;
		tempDir = from.tempDir;
		destinationDir = from.destinationDir;
	}
	
	/**
	 * Create a new UploadSlot instance.
	 * 
	 * @param uploadID uploadID of this object.
	 * @param clientID ID of the client who created this upload slot.
	 * @param tempDir Directory where temporary data is stored during the upload.
	 * @param destinationDir Directory where data will be moved after a succesful upload.
	 */
	public UploadSlot( final UUID uploadID, final String clientID, final File tempDir, final File destinationDir ) {
		this.uploadID = uploadID;
		this.clientID = clientID;
		this.tempDir = tempDir;
		this.destinationDir = destinationDir;
	}
	
	/**
	 * Create a new UploadSlot from a serialized UploadSlot read from disk.	
	 */
	public static UploadSlot readFrom( final File uploadSlotFile ) {
		if (uploadSlotFile == null || uploadSlotFile.exists() == false) {
			return null;
		}
		
		final UUID uploadID;
		final String clientID;
		final File destinationDir;
		final File tempDir;
		
		try {
		    final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // The slot files never contain a DTD; refuse them to rule out external entities.
		    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    final Document doc = dBuilder.parse(uploadSlotFile);
		 
		    doc.getDocumentElement().normalize();
		    
		    final Node uploadIDNode = doc.getElementsByTagName("UploadID").item(0);
		    final Node uploadIDValue = uploadIDNode.getChildNodes().item(0);
		    uploadID = UUID.fromString(uploadIDValue.getNodeValue());
		    
		    final Node clientIDNode = doc.getElementsByTagName("ClientID").item(0);
		    final Node clientIDValue = clientIDNode.getChildNodes().item(0);
		    clientID = clientIDValue.getNodeValue();
		    
		    final Node destinationDirNode = doc.getElementsByTagName("destinationDir").item(0);
		    final Node destinationDirValue = destinationDirNode.getChildNodes().item(0);
		    destinationDir = new File(destinationDirValue.getNodeValue());
		    
		    final Node tempDirNode = doc.getElementsByTagName("tempDir").item(0);
		    final Node tempDirValue = tempDirNode.getChildNodes().item(0);
		    tempDir = new File(tempDirValue.getNodeValue());
		} catch (Exception e) {
			// Error on source file.
			// We do not create a UploadSlot object.
			return null;
		}
		
		final UploadSlot uploadSlot = new UploadSlot(uploadID, clientID, tempDir, destinationDir);
		return uploadSlot;
	}
	
	/**
	 * Serializes a UploadSlot object to disk.
	 */
	public Boolean writeTo( final File uploadSlotFile ) {
		try {
			if (uploadSlotFile == null || !uploadSlotFile.createNewFile()) {
				return false;
			}
		} catch (IOException e1) {
			return false;
		}
		
		try {
		    final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		 
		    // root element
		    final Document doc = docBuilder.newDocument();
		    final Element rootElement = doc.createElement("UploadSlot");
		    doc.appendChild(rootElement);
		    
		    final Element uploadIDElement = doc.createElement("UploadID");
		    uploadIDElement.appendChild(doc.createTextNode(uploadID.toString()));
		    rootElement.appendChild(uploadIDElement);
		    
		    final Element clientIDElement = doc.createElement("ClientID");
		    clientIDElement.appendChild(doc.createTextNode(clientID));
		    rootElement.appendChild(clientIDElement);
		    
		    final Element destinationDirElement = doc.createElement("destinationDir");
		    destinationDirElement.appendChild(doc.createTextNode(destinationDir.getAbsolutePath()));
		    rootElement.appendChild(destinationDirElement);
		    
		    final Element tempDirElement = doc.createElement("tempDir");
		    tempDirElement.appendChild(doc.createTextNode(tempDir.getAbsolutePath()));
		    rootElement.appendChild(tempDirElement);
		    
			// write the content into xml file
	        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        final Transformer transformer = transformerFactory.newTransformer();
	        final DOMSource source = new DOMSource(doc);
	        final StreamResult result = new StreamResult(uploadSlotFile.toURI().getPath());
	        transformer.transform(source, result);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
}
