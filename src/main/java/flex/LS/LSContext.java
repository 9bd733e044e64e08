/*
 * Keeps one process-wide registry that binds messaging clients to users, holds the set of
 * meetings, and offers static helpers that create message destinations and route control messages
 * through the message broker. The constructor subscribes the single instance to client-creation
 * and message-client-creation events. registerUser then subscribes it to the current client's
 * destruction, so a destroyed client leads to unregisterUser. That call notifies observers, drops
 * both map entries and tells the user it left. cleanup detaches the listeners and drops the
 * instance, so the next call to the() builds a fresh context with empty maps and meetings.
 */
package flex.LS;

import flex.LS.LSExceptions.ClientRegisteredAgain;
import flex.LS.LSExceptions.MissingObject;
import flex.LS.LSExceptions.MissingService;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageDestination;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientListener;
import flex.messaging.config.ServerSettings;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.services.MessageService;
import flex.messaging.util.UUIDUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class LSContext  extends Observable implements FlexClientListener, MessageClientListener
    {
    /**
     * Keyed by client id. It is kept in step with userToIdMap, and both are only written in
     * registerUser and unregisterUser, which hold the lock of this context while they do.
     */
    protected Map<String, LSUser> idToUserMap;
    /**
     * Keyed by the user id that registerUser made unique, and mapping back to the client id;
     * getUserByName reads it.
     */
    protected Map<String, String> userToIdMap;
    /**
     * Created once per context, so a context built after cleanup starts with no meetings.
     */
    protected LSMeetings meetings;

    
    /**
     * Levels in ascending verbosity: log prints a message only when the current level's ordinal is
     * at least the message category's, so Debug prints every category and None prints only
     * messages logged as None.
     */
    public static enum LogMode
    {
        None,
        Info,
        Verbose,
        Debug
    }
    
    /*
        Singleton
    */
    
    private static volatile LSContext instance=null;
    
    /**
     * Threshold for log; the constructor sets it to None, which hides every Info, Verbose and
     * Debug message.
     */
    protected LogMode logLevel;
    
    /**
     * Only passed through its setter and getter; nothing here derives it from protectedPath.
     */
    protected String protectedPathAbsolute;
    protected String protectedPath = "../../Protected";
    protected boolean relativeProjectPathFlg = true;
        
    /**
     * Private, so the only instance comes from the(); the listener registrations below make every
     * FlexClient and MessageClient created afterwards report to this context.
     */
    private LSContext()
        {
        meetings = new LSMeetings();
        idToUserMap = Collections.synchronizedMap(new HashMap<String, LSUser>());
        userToIdMap = Collections.synchronizedMap(new HashMap<String, String>());
        logLevel = LogMode.None;
        // The level has just been set to None, so this Info message does not print.
        log("Created", LogMode.Info);
        
        // These are static listener lists; cleanup removes this instance from them, otherwise a
        // dropped context would keep receiving events.
        FlexClient.addClientCreatedListener(this); 
        MessageClient.addMessageClientCreatedListener(this);
        }
    
    static public LSContext the()
        {
        // double-checked locking idiom
        if (instance == null)
            {
            // Locks the class object, which is the same monitor the static synchronized cleanup
            // uses, so creating and tearing down the instance cannot interleave.
            synchronized (LSContext.class) 
                {
                // Checked again under the lock because another thread may have created the
                // instance after the first test; the volatile field makes the fully built instance
                // visible to threads that skip the lock.
                if (instance == null)
                    instance = new LSContext();
                }
            }
        return instance;
        }
    
    synchronized static public void cleanup()
        {
        if (instance != null)
            {
            FlexClient.removeClientCreatedListener(instance);
            MessageClient.removeMessageClientCreatedListener(instance);
            instance = null;
            }
        }

    // Called when a flex client connects to the server.
    public void clientCreated(FlexClient client)
        {
        log("Starting a new FlexClient " + client.getId(),LogMode.Debug);
        }
    
    // Called when a flex client is destroyed; unregisters the user bound to it.
    public void clientDestroyed(FlexClient client)
        {
        log("Terminating FlexClient " + client.getId(),LogMode.Debug);

        try {
            // A client with no registered user only makes unregisterUser return false; any
            // exception it declares is logged at Info and not rethrown, so this callback never
            // fails because of it.
            unregisterUser(client.getId());
            } catch (MissingObject e) {
                log("clientDestroyed:MissingObject: " + e.getMessage(),LogMode.Info);
              } catch (MissingService e) { 
                log("clientDestroyed:MissingService: " + e.getMessage(),LogMode.Info);
                } 
        }

    // Called when a message client is created; listens for its destruction.
    public void messageClientCreated(MessageClient client)
        {
        log("Starting a new MessageClient with clientId" + client.getClientId(),LogMode.Debug);
        // This subscription is what makes messageClientDestroyed fire for the client.
        client.addMessageClientDestroyedListener(this);
        }


    public void messageClientDestroyed(MessageClient client)
        {
        log("Destroying MessageClient with clientId" + client.getClientId(),LogMode.Debug);
        }

    
    public void log(String msg,LogMode category)
        {
        // Example: level Info (ordinal 1) with a Verbose message (ordinal 2) gives 1 >= 2, false,
        // so nothing prints.
        if (logLevel.ordinal() >= category.ordinal())
            System.out.println("LSContext: " + msg);
        }
    
    public boolean isProjectPathARelativePath()
        {
        return relativeProjectPathFlg;
        }

    public String getProtectedPathAbsolute()
        {
        return protectedPathAbsolute;
        }

    public void setProtectedPathAbsolute(String path)
        {
        protectedPathAbsolute = path;
        }
        
    public String getProtectedPath()
        {
        return protectedPath;
        }
        
    public void setProjectsRootRelPath(String in)
        {
        protectedPath = in;
        // a path set here is always treated as relative
        relativeProjectPathFlg = true;
        }
    
    public LSMeetings getMeetings()
        {
        return meetings;
        }
    
    
    /**
     * Needs a current FlexContext client. Fills a missing client id and user name, rejects a
     * client id already present, derives a unique user id and stores the user in both maps. It
     * returns true whenever it returns normally; a repeated client id throws ClientRegisteredAgain
     * instead.
     */
    public synchronized boolean registerUser(LSUser in) throws MissingService, ClientRegisteredAgain
        {
        boolean result = true;
        
        // Get notified when the client goes away so the user can be unregistered.
        FlexClient client = FlexContext.getFlexClient();
        // Added before the duplicate check, so even a rejected call subscribes this context to
        // that client's destruction.
        client.addClientDestroyedListener(this);
            
        // Use the flex client id if no client id has been set before.
        if (in.getClientID() == null || in.getClientID().length() <= 0 )
            {
            in.setClientID(client.getId());
            }

        // A missing name gets a new UUID as both name and starting user id; otherwise the starting
        // user id is whatever was already set on the user.
        if (in.getUserName() == null || in.getUserName().length() <= 0 )
            {
            String uuidStr = UUIDUtils.createUUID();
            in.setUserName(uuidStr);
            in.setUserId(uuidStr);
            log("registerUser: Missing user name, created UUID - " + uuidStr,
                    LogMode.Verbose);
            }
        
        // result is still true at this point, so this block always runs.
        if (result == true)
            {
            result = !idToUserMap.containsKey(in.getClientID());
            
            if (result == false)
                throw new ClientRegisteredAgain("registerUser: Seems to have been registered before.");
            
            // create a (unique) user ID for all instances with the same user name
            String nameId = in.getUserId();
            boolean found = false;
            
            // Tries the base id, then base_1 up to base_999, and keeps the first one not in
            // userToIdMap. Example: with "guest" and "guest_1" taken, the user becomes "guest_2".
            for (int i = 0; i < 1000; ++i)
                {
                String addStr = "";
                if (i > 0)
                    addStr = "_"+String.valueOf(i);
                
                String clientId = getUserByName(nameId+addStr);
                if (clientId == null)
                    {
                    nameId = nameId + addStr;
                    found = true;
                    break;
                    }
                }
            
            if (!found)
                {
                // All 1000 candidates are taken, so the client id is appended directly, with no
                // separator.
                nameId = nameId + in.getClientID();
                }

            in.setUserId(nameId);
            // Both puts happen inside this synchronized method, so another registration cannot
            // claim the same user id between the search loop and here.
            idToUserMap.put(in.getClientID(), in);
            userToIdMap.put(in.getUserId(), in.getClientID());
            }
        
        log("registerUser: Successfully registered user " + in.getUserId(),
                LogMode.Verbose);

        return result;
        }
    
    public LSUser getUser(String clientId)
        {
        return idToUserMap.get(clientId);
        }
    
    /**
     * Returns false and changes nothing for a client id that is not registered.
     */
    public synchronized boolean unregisterUser(String clientId) throws MissingObject, MissingService
        {
        boolean result = idToUserMap.containsKey(clientId);

        if (result)
            {
            // Without setChanged, notifyObservers does nothing. Observers get a map holding cause
            // and clientId while the user is still in both maps, so they can still look the user
            // up.
            setChanged();
            HashMap<String, String> notification = new HashMap<String, String>();
            notification.put("cause", "unregisterUser");
            notification.put("clientId", clientId);
            notifyObservers(notification);
        
            LSUser user = getUser(clientId);
            log("unregisterUser: Unregister " + user.getUserId(),
                    LogMode.Verbose);
            
            idToUserMap.remove(clientId);
            // Removing the user-id entry frees that id, so a later registration with the same name
            // can take it again.
            userToIdMap.remove(user.getUserId());
            user.informLeave();
            }
            
        return result;
        }
    
    public String getUserByName(String userId)
        {
        return userToIdMap.get(userId);
        }
    
    /**
     * Each call makes a new destination, named by a fresh UUID, on the "message-service" service.
     * It uses the LSServiceAdapter adapter and "."-separated subtopics, which the
     * "select.<clientId>" subtopics placed in control headers depend on.
     */
    public static MessageDestination createDestination() throws MissingService
        {
        String serviceId = "message-service"; 
        MessageBroker broker = MessageBroker.getMessageBroker(null);
        MessageService service = (MessageService)broker.getService(serviceId);

        String uuidStr = UUIDUtils.createUUID();
        MessageDestination destination = (MessageDestination)service.createDestination(uuidStr);
        destination.createAdapter("LSServiceAdapter");

        ServerSettings serverSettings = destination.getServerSettings();
        serverSettings.setAllowSubtopics(true);
        serverSettings.setSubtopicSeparator(".");
        
        // If the service is not started, the new destination is neither started nor added, and
        // MissingService is thrown.
        if (service.isStarted ())
            {
            destination.start();
            service.addDestination(destination);
            }
        else
            {
            throw new MissingService("MessageService doesn't run, didn't start destination");
            }
    
        return destination;
        }
    
    /**
     * Returns a new mutable map on each call, so callers can add keys such as Sender and
     * DSSubtopic without affecting one another.
     */
    public static HashMap<String, String> createDefaultControlMessageHeader(String cmdKey)
        {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("CmdKey", cmdKey);
        map.put("DataType", "String");
        map.put("Category", "ServerControl");
        
        return map;
        }
    
    public static void sendMessage(
        String destinationId,
        HashMap<String, String> header, 
        String body)
        {
        // Gets a fresh UUID message id and the current time; nothing is returned, so the caller
        // gets no confirmation of delivery.
        AsyncMessage msg = new AsyncMessage();
        msg.setHeaders(header);
        msg.setBody(body);
        msg.setMessageId(UUIDUtils.createUUID());
        msg.setTimestamp(System.currentTimeMillis());
        msg.setDestination(destinationId);
        MessageBroker msgBroker = MessageBroker.getMessageBroker(null);
        msgBroker.routeMessageToService(msg, null);
        }
    
    }
