/*
 * Tracks every open meeting and carries out meeting operations for the calling client, who is
 * found from the current FlexContext client and looked up in LSContext's user registry.
 * createMeeting, askToJoinMeeting and leaveMeeting act for the caller; approveJoinMeeting lets a
 * meeting owner admit another client's user. endMeeting is what LSMeeting.leave calls to unlist a
 * meeting its owner leaves. Before creating or asking to join, the caller leaves their previous
 * meeting, and failures there are ignored. Lookups walk the lists linearly, by id or by object
 * identity.
 */
package flex.LS;

import flex.LS.LSExceptions.MissingObject;
import flex.LS.LSExceptions.MissingService;
import flex.LS.LSExceptions.Unregistered;
import flex.LS.LSExceptions.UserRegisteredAgain;
import flex.messaging.FlexContext;
import flex.messaging.MessageDestination;
import flex.messaging.client.FlexClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The two lists are parallel: meetingIdList[i] is the id of meetingList[i]. Every add or remove
 * must hit the same index in both, as createMeeting and endMeeting do while they hold the lock of
 * this object.
 */
public class LSMeetings
    {
    private List<LSMeeting> meetingList;
    private List<String> meetingIdList;
    
    public LSMeetings( )
        {
        meetingList = Collections.synchronizedList(new ArrayList<LSMeeting>());
        meetingIdList = Collections.synchronizedList(new ArrayList<String>());
        }
    
    @Override
    protected void finalize()
        {
        }

    public LSMeeting createMeeting(String meetingId) 
                throws UserRegisteredAgain, MissingService, MissingObject, Unregistered
        {
        // First, leave the previous meeting
        try {
            // Every exception is swallowed here, including MissingObject when the caller is in no
            // meeting, so a first meeting starts normally; a missing user is reported again just
            // below.
            leaveMeeting();
            } catch (Exception e) { 
            }
            
        FlexClient client = FlexContext.getFlexClient();
        String clientIDStr = client.getId();
        // The user registered for this client in LSContext; null means the client never
        // registered.
        LSUser user = LSContext.the().getUser(clientIDStr);
        
        if (user == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + clientIDStr);
            }
            
        LSMeeting newMeeting = createMeeting(user,meetingId);
        if (newMeeting == null)
            {
            throw new MissingObject("createMeeting: Didn't find Meeting for "+user.getUserId());
            }
            
        return newMeeting;
        }
    
    /**
     * Synchronized, so the uniqueness check and the two adds cannot interleave with endMeeting or
     * the id lookup. A user who already owns a listed meeting is rejected; merely attending one
     * does not count.
     */
    public synchronized LSMeeting createMeeting(LSUser user, String meetingId) 
                throws UserRegisteredAgain, MissingService
        {
        if (userExists(user))
            {
            throw new UserRegisteredAgain("createMeeting: User has already been registered");
            }

        // Built before the id is chosen; the constructor already links the user to this meeting
        // and takes the user's destination.
        LSMeeting meeting = new LSMeeting (user);

        // create a unique meeting ID
        String meetingIdUsed = user.getUserId();
        // A non-empty requested id is the base; otherwise the user's id is.
        if (meetingId != null && meetingId.length() > 0)
            {
            meetingIdUsed = meetingId;
            }
            
        boolean found = false;
        // Same suffix scheme as user ids. Example: with "room" and "room_1" listed, the meeting
        // becomes "room_2".
        for (int i = 0; i < 1000; ++i)
            {
            String addStr = "";
            if (i > 0)
                addStr = "_"+String.valueOf(i);
            
            if (!meetingIdList.contains(meetingIdUsed+addStr))
                {
                meetingIdUsed = meetingIdUsed + addStr;
                found = true;
                break;
                }
            }
        
        if (!found)
            {
            // All 1000 candidates are taken, so "_" plus the user id is appended to the base.
            meetingIdUsed = meetingIdUsed + "_" + user.getUserId();
            }

        meeting.setMeetingId(meetingIdUsed);
        // Both adds go to the end of their lists, which keeps index i pointing at the same meeting
        // in each.
        meetingList.add(meeting);
        meetingIdList.add(meeting.getMeetingId());
        
        LSContext.the().log("Created Meeting " + meeting.getMeetingId()  + " for " +
                user.getUserId(),LSContext.LogMode.Debug);

        return meeting;
        }
    
    /**
     * Requires the caller to be registered and the target meeting to be listed; the request itself
     * goes to the meeting's owner.
     */
    public void askToJoinMeeting(String meetingId) 
                throws MissingObject, Unregistered
        {
        FlexClient client = FlexContext.getFlexClient();
        String clientIDStr = client.getId();
        LSUser user = LSContext.the().getUser(clientIDStr);
        
        if (user == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + clientIDStr);
            }

        // First, leave the previous meeting unless it is the requested one
        try {
            boolean askJoinOwnMeeting = false;
            // A user already in the requested meeting stays. Otherwise the current meeting is left
            // first, which ends it for everyone when the user owns it. Example: a user in "room"
            // asking for "room_1" leaves "room" before asking.
            if (user.getMeeting() != null && user.getMeeting().getMeetingId().equals(meetingId))
                askJoinOwnMeeting = true;
                
            if (!askJoinOwnMeeting)
                leaveMeeting();
            } catch (Exception e) { 
            }

        // Looked up through the context's meetings after the leave, so a meeting the caller just
        // ended by leaving is no longer found.
        LSMeeting meeting = LSContext.the().getMeetings().findMeeting(meetingId);
        if (meeting == null)
            {
            throw new MissingObject("Couldn't find meeting "+ meetingId);
            }
        
        meeting.askToJoinMeeting(user);
        }

    /**
     * The caller must own their current meeting. The user to admit is looked up by client id and
     * handed the owner through joinMeeting, and the owner's meeting is returned.
     */
    public LSMeeting approveJoinMeeting(String userToJoinClientId) 
                throws Unregistered, MissingObject
        {
        FlexClient client = FlexContext.getFlexClient();
        String clientIDStr = client.getId();
        LSUser owner = LSContext.the().getUser(clientIDStr);
        
        if (owner == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + clientIDStr);
            }
            
        LSMeeting meeting = owner.getMeeting();
        // Being linked as an attendee is not enough; the linked meeting's owner must be the
        // caller.
        if (meeting == null || meeting.getOwner() != owner)
            {
            throw new MissingObject("Couldn't find meeting owned by "+owner.getUserId());
            }

        LSUser toJoin = LSContext.the().getUser(userToJoinClientId);
        if (toJoin == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + userToJoinClientId);
            }
            
        LSContext.the().log(owner.getUserId()+" approved "+toJoin.getUserId() + " to join his meeting",LSContext.LogMode.Debug);

        toJoin.joinMeeting(owner);
        
        return meeting;
        }
    
    /**
     * Answers only for the caller's current meeting. meetingId must be non-null, since compareTo
     * on a null argument throws.
     */
    public String getMeetingDestination(String meetingId) 
                throws Unregistered, MissingObject
        {
        FlexClient client = FlexContext.getFlexClient();
        String clientIDStr = client.getId();
        LSUser user = LSContext.the().getUser(clientIDStr);
        
        if (user == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + clientIDStr);
            }
            
        LSMeeting meeting = user.getMeeting();
        if (meeting == null)
            {
            throw new MissingObject ("Couldn't find meeting owned by "+user.getUserId());
            }
            
        // Returns null when the id does not match the caller's current meeting, or when that meeting
        // has already dropped its destination.
        if (meeting.getMeetingId().compareTo(meetingId) == 0 && meeting.getDestination() != null)
            return meeting.getDestination().getId();
            
        return null;
        }
    
    /**
     * Returns whatever LSMeeting.leave returns: the caller's own destination id.
     */
    public String leaveMeeting() 
                throws Unregistered, MissingObject, MissingService
        {
        FlexClient client = FlexContext.getFlexClient();
        String clientIDStr = client.getId();
        LSUser user = LSContext.the().getUser(clientIDStr);
        
        if (user == null)
            {
            throw new Unregistered("Couldn't find user registered to client id "
                    + clientIDStr);
            }
        
        LSMeeting meeting = user.getMeeting();
        if (meeting == null)
            {
            throw new MissingObject (user.getUserId() + ": Couldn't find meeting to leave");
            }
        
        LSContext.the().log(user.getUserId()  + " leaves meeting " +
                meeting.getMeetingId(),LSContext.LogMode.Verbose);

        // Compared by identity with the owner object.
        boolean isOwner = meeting.getOwner() == user;

        MessageDestination destination = meeting.getDestination();
        // The destination is null once the meeting has been cleaned up, and then no termination
        // notice is sent.
        if (isOwner && destination != null)
            {
            // the owner leaving terminates the meeting for everyone
            HashMap<String,String> map = LSContext.createDefaultControlMessageHeader("TerminateMeeting");
            map.put("Sender",user.getClientID());
            map.put("Meeting",meeting.getMeetingId());
            // Sent on the meeting's own destination under the "select.meeting" subtopic.
            map.put("DSSubtopic","select.meeting");

            LSContext.sendMessage(destination.getId(),map,"");
            }
    
        // leave does the removal; for the owner it also unlists the meeting through endMeeting and
        // unlinks every attendee.
        return meeting.leave(user);
        }
    
    /**
     * Synchronized with createMeeting, so the index found here is still valid when both lists are
     * trimmed.
     */
    public synchronized void endMeeting(LSMeeting meeting) 
                throws MissingObject
        {
        int meetingIndex = findMeeting(meeting);
        if (meetingIndex < 0)
            {
            throw new MissingObject("endMeeting: Didn't find meeting from "+meeting.getOwner().getUserId());
            }
        
        LSContext.the().log("endMeeting: "+meeting.getMeetingId(),LSContext.LogMode.Debug);

        // The same index is removed from both lists, so they stay aligned.
        meetingList.remove(meetingIndex);
        meetingIdList.remove(meetingIndex);
        }
    
    public int getNumMeetings()
        {
        return meetingList.size();
        }
    
    public LSMeeting getMeeting(int index)
        {
        LSMeeting result = null;

        // An out-of-range index, negative included, yields null instead of an exception.
        if (index >= 0 && index < meetingList.size())
            result = meetingList.get(index);
        
        return result;
        }

    public List<String> getMeetingIDs()
        {
        // Returns the field itself, so callers see later additions and removals.
        return meetingIdList;
        }

    /**
     * Compares by identity and returns -1 when the meeting is not listed; it takes no lock of its
     * own and relies on endMeeting holding it.
     */
    public int findMeeting(LSMeeting meeting)
        {
        int result = -1;
        
        int size = meetingList.size();
        for (int i=0; i<size; ++i)
            {
            LSMeeting thisMeeting = meetingList.get(i);
            if (thisMeeting == meeting)
                {
                result = i;
                break;
                }
            }
        
        return result;
        }
    
    /**
     * Synchronized, so the id and its meeting are read at the same index under the lock that
     * guards adds and removes. A null id matches nothing and yields null.
     */
    public synchronized LSMeeting findMeeting(String meetingId)
        {
        LSMeeting result = null;
        
        int size = meetingIdList.size();
        for (int i=0; i<size; ++i)
            {
            String thisId = meetingIdList.get(i);
            if (thisId.equals(meetingId))
                {
                result = meetingList.get(i);
                break;
                }
            }
        
        return result;
        }
    
    public LSMeeting findMeeting(LSUser owner)
        {
        // Returns the user's current link, which may be a meeting they only attend.
        return owner.getMeeting();
        }

    /**
     * True only when the user owns a listed meeting; attendance is not checked.
     */
    private boolean userExists (LSUser user)
        {
        boolean result = false;
        
        int size = meetingList.size();
        for (int i=0; i<size; ++i)
            {
            LSMeeting meeting = meetingList.get(i);
            LSUser userEntry = meeting.getOwner();
            if (userEntry == user)
                {
                result = true;
                break;
                }
            }
        
        return result;
        }

    }
