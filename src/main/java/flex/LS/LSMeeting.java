/*
 * Represents one meeting: an owner user, the attendees admitted so far, and the message
 * destination taken from the owner, over which control messages flow. Joining is a handshake.
 * askToJoinMeeting sends AskToJoinMeeting to the owner's subtopic, and once the join is approved,
 * informApprovedJoinMeeting sends JoinMeeting with the meeting's destination to the user and
 * records them through attend. Each user points back to its meeting through setMeeting, and leave
 * and cleanup both clear that link for the users they drop. When the owner leaves, the meeting is
 * removed from the LSMeetings registry and cleanup unlinks everyone.
 */
package flex.LS;

import flex.LS.LSExceptions.MissingObject;
import flex.LS.LSExceptions.MissingService;
import flex.messaging.MessageDestination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LSMeeting
    {
    protected LSUser owner;
    protected String meetingId;
    protected List<LSUser> attendees;
    protected MessageDestination destination;
    
    /**
     * Links the owner to this meeting straight away and starts with the owner's user id as the
     * meeting id, which LSMeetings.createMeeting then replaces with a unique one. The owner's
     * destination must be non-null, because its id is logged here.
     */
    public LSMeeting(LSUser ownerIn) throws MissingService
        {   
        // A synchronized list, so single adds and removes from concurrent calls keep the list
        // intact.
        attendees = Collections.synchronizedList(new ArrayList<LSUser>());

        owner = ownerIn;
        owner.setMeeting(this);
        meetingId = owner.getUserId();
        destination = owner.getDestination();
            
        LSContext.the().log("Created Meeting for " + owner.getUserId() +
                " with Destination ID " + destination.getId(),LSContext.LogMode.Info);
        }
    
    /**
     * Clears the meeting link of every attendee and of the owner, drops the destination and empties
     * the attendee list, so that repeated calls, as finalize makes, leave users who have moved to
     * another meeting alone.
     */
    protected void cleanup()
        {
        int size = attendees.size();
        for (int i=0; i<size; ++i)
            {
            LSUser attendee = attendees.get(i);
            attendee.setMeeting(null);
            LSContext.the().log("LSMeeting::cleanup: Deleted message link for " + attendee.getUserId(),
                    LSContext.LogMode.Debug);
            }
        attendees.clear();
        
        destination = null;
        
        if (owner != null)
            {       
            LSContext.the().log("LSMeeting::cleanup: Deleted message link for " + owner.getUserId(),
                    LSContext.LogMode.Debug);
            owner.setMeeting(null);
            owner = null;
            }
        }
    
    @Override
    protected void finalize()
        {
        LSContext.the().log("LSMeeting::finalize: " + getMeetingId(),
               LSContext.LogMode.Debug);

        // After an earlier cleanup, the list is empty and the owner is null, so this call only
        // clears the already-null destination again.
        cleanup();
        }

    /**
     * Attendance is judged by the user's meeting link, not by list membership, so a user already
     * linked here, the owner included, is not added twice.
     */
    public void attend(LSUser attendee)
        {
        if (!isUserAttending (attendee))
            {
            attendees.add(attendee);
            LSContext.the().log(attendee.getUserId() + " joined meeting from " +
                owner.getUserId(),LSContext.LogMode.Verbose);
            attendee.setMeeting(this);
            }
        }

    public String leave(LSUser user) throws MissingObject, MissingService
        {
        // Compared by identity, so only the very owner object ends the meeting.
        if (user == owner)
            {
            // destroy meeting
            LSContext.the().log("LSMeeting.leave: Meeting terminated by owner: " +
                    owner.getUserId(),LSContext.LogMode.Info);
            // Unlisted first, so the meeting can no longer be found by id while its links are
            // being cleared; if it was already unlisted, MissingObject propagates and cleanup is
            // skipped.
            LSContext.the().getMeetings().endMeeting(this);
            cleanup();
            // Both paths return the leaving user's own destination id, not the meeting's.
            return user.getDestinationID();
            }
        
        // A user who is not in the list falls through the loop and only gets their destination id
        // back.
        int numAttendees = attendees.size();
        for (int i=0; i<numAttendees; ++i)
            {
            LSUser attendee = attendees.get(i);
            if (attendee == user)
                {
                // The owner is null after cleanup; the notice is then skipped, but the user is
                // still removed and unlinked.
                if (getOwner() != null)
                    {
                    HashMap<String,String> map = LSContext.createDefaultControlMessageHeader("LeaveMeeting");
                    map.put("Sender",user.getClientID());
                    map.put("User",user.getUserId());
                    map.put("UserId",user.getClientID());
                    // The "select." subtopic with the owner's client id addresses the owner on the
                    // owner's destination.
                    map.put("DSSubtopic","select."  + getOwner().getClientID());
                    LSContext.sendMessage(getOwner().getDestinationID(),map,"");
                    }
                    
                LSContext.the().log("LSMeeting.leave: " + user.getUserId() + " left meeting " +
                        getMeetingId(),LSContext.LogMode.Verbose);
                
                // Removing by index inside the loop is fine only because the break follows
                // immediately.
                attendees.remove(i);
                user.setMeeting(null);
                    
                LSContext.the().log("LSMeetings::leave: Deleted message link for " + user.getUserId(),
                            LSContext.LogMode.Info);
                break;
                }
            }
        
        return user.getDestinationID();
        }
    
    public boolean isUserAttending(LSUser user)
        {
        if (user.getMeeting() == this)
            return true;
            
        return false;
        }
    
    /**
     * The owner is approved at once, with no request message. Any other user, including one
     * already attending, causes an AskToJoinMeeting request to the owner, carrying the user's
     * names and the meeting id.
     */
    public void askToJoinMeeting(LSUser user)
        {
        if (getOwner() == user)
            {
            LSContext.the().log("Owner " + user.getUserId() + " attended his meeting --> no action"
                    ,LSContext.LogMode.Debug);
            informApprovedJoinMeeting(user);
            return;
            }

        if (isUserAttending(user))
            {
            LSContext.the().log("User " + user.getUserId() + " attended a meeting for a second time --> no action"
                    ,LSContext.LogMode.Debug);
            }
        
        LSContext.the().log("User " + user.getUserId() + " asked " +
            getOwner().getUserId() + " to join his meeting",LSContext.LogMode.Debug);
                    
        HashMap<String,String> map = LSContext.createDefaultControlMessageHeader("AskToJoinMeeting");
        map.put("Sender",user.getClientID());
        map.put("User",user.getUserId());
        map.put("UserId",user.getClientID());
        map.put("Meeting",getMeetingId());
        map.put("DSSubtopic","select."  + getOwner().getClientID());

        LSContext.sendMessage(getOwner().getDestinationID(),map,"");
        }

    /**
     * Sends JoinMeeting on the user's own destination and subtopic, carrying this meeting's
     * destination id, and then links the user through attend. The destination must still be set,
     * which stops being true after cleanup.
     */
    public void informApprovedJoinMeeting(LSUser user)
        {
                    
        HashMap<String,String> map = LSContext.createDefaultControlMessageHeader("JoinMeeting");
        map.put("Sender",user.getClientID());
        map.put("Owner",owner.getUserId());
        map.put("Meeting",getMeetingId());
        map.put("Destination",getDestination().getId());
        map.put("DSSubtopic","select."  + user.getClientID());

        LSContext.sendMessage(user.getDestinationID(),map,"");
        
        attend(user);
        }

    
    public LSUser getOwner()
        {
        return owner;
        }

    public MessageDestination getDestination()
        {
        return destination;
        }
    
    public String getMeetingId()
        {
        return meetingId;
        }
    
    public void setMeetingId(String idIn)
        {
        meetingId = idIn;
        }
    
    }
