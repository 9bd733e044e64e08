package flex.LS;

import flex.LS.LSContext.LogMode;
import flex.LS.LSExceptions.MissingObject;
import flex.LS.LSExceptions.MissingService;
import flex.messaging.FlexContext;
import flex.messaging.MessageDestination;
import flex.messaging.client.FlexClient;

/* Class definition for Labstep User
 * 
 * Keeps track of the current meeting and the user's message destination
 */

public class LSUser
{
	// user identifiers
	// Just the username I guess..
	String userName;
	// currently redundant w/ previous line
	String userId;
	String userPassword;
	
	// the user's client ID (auto generated)
	String clientID;
	
	// destination must be made for each user whether or not they join a meeting
	MessageDestination destination;
	
	// each user belongs to only one meeting at a time
	LSMeeting meeting;

	public LSUser(String userNameIn, String passwordIn) throws MissingService
	{
		userName = userNameIn;
		userId = userName;
		userPassword = passwordIn;
		meeting = null;
		
		FlexClient client = FlexContext.getFlexClient();
		clientID = client.getId();
		
		//add destination
		createDestination();
	}
	
	//Notify meeting that user is leaving the system.  
	public void informLeave() throws MissingObject, MissingService 
	{
		if (meeting != null)
		{
			meeting.leave(this);
			meeting = null;
		}
	
		// release message link
		removeDestination();
	}
	
	@Override
	protected void finalize()
	{
		// release message link
		removeDestination();
		// remove reference to the meeting
		setMeeting(null);
		LSContext.the().log("LSUser:finalize: Deleted message link", LogMode.Debug);
	}
	
	
	
	private void createDestination() throws MissingService{
		if(this.destination != null) this.removeDestination();
		this.destination = LSContext.createDestination();
	}
	
	private void removeDestination(){
		if(this.destination != null){
			this.destination.stop();
		}
		this.destination = null;
	}
	
	public LSMeeting getMeeting()
	{
		return meeting;
	}

	public void setMeeting(LSMeeting in)
	{
		meeting = in;
		if (meeting == null)
			LSContext.the().log("Deleted message link for " + getUserId(), LogMode.Debug);
		else
			LSContext.the().log("Added message link for " + getUserId(), LogMode.Debug);	
	}
	
	public void joinMeeting(LSUser owner) throws MissingObject
	{
		LSMeeting meetingToJoin = owner.getMeeting();
		if (meetingToJoin == null)
			throw new MissingObject("joinMeeting: " + this.getUserId() + " failed to find the meeting of " + owner.getUserId());
		
		// make sure the meeting knows that we're part of it
		meetingToJoin.informApprovedJoinMeeting(this);
		this.setMeeting(meetingToJoin);
		LSContext.the().log("joinMeeting: Added message link for " + getUserId(), LogMode.Debug);
	}
	

	
	// -------------------------------------------------------
	// Accessors
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String in)
	{
		userName = in;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String in)
	{
		userId = in;
	}
	
	public String getUserPassword()
	{
		return userPassword;
	}

	public void setUserPassword(String in)
	{
		userPassword = in;
	}

	// return the id of the client that initiated the request (for responding back to that client)
	public String getClientID()
	{
		return clientID;
	}
	public void setClientID(String in)
	{
		clientID = in;
	}
		
	// return the appropriate destination
	public MessageDestination getDestination()
	{
		if(this.meeting != null && this.meeting.getDestination() != null)
			return this.meeting.getDestination();
		else 
			return this.destination;
	}
	
	public String getDestinationID(){
		if(this.getDestination() != null)
			return this.getDestination().getId();
		return "";
	}
	
}
