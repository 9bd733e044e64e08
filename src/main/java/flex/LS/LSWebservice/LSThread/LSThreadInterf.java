/*
 * Gives short-lived callers access to one background LSThread kept in a static field; that thread
 * owns the native library and must be the only one calling its native methods. Login and logout
 * are wrapped in FutureTasks that the thread's loop runs while the caller blocks on the result.
 * Client messages are queued in clientData and sent natively, while native callbacks and generated
 * test data are queued in serverData and routed to the message broker. start() or a "#start"
 * command must run first, since loginUser dereferences the thread and the queueing methods drop
 * messages while it is null; meeting calls go straight to LSContext.
 */
package flex.LS.LSWebservice.LSThread;

import flex.LS.LSContext;
import flex.LS.LSExceptions.ClientRegisteredAgain;
import flex.LS.LSExceptions.MissingObject;
import flex.LS.LSExceptions.MissingService;
import flex.LS.LSExceptions.Unregistered;
import flex.LS.LSExceptions.UserRegisteredAgain;
import flex.LS.LSMeeting;
import flex.LS.LSUser;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/*
 * This class is simply a wrapper for the underlying LSThread, because it is intended
 * to be created at every call in our web-application and as soon as the program finishes
 * it should be destroyed.
 * Thus, the running LSThread is kept in a static variable.
 *
 */
public class LSThreadInterf
{
  /**
   * Shared by every instance and null whenever no loop is running; volatile so that the null
   * checks below and the double-checked start see the value another thread last wrote.
   */
  protected static volatile LSThread theThread = null;

  /*
   * Public methods
   */
  public Map<String,String> loginUser(String username, String password) throws MissingService, 
                                                                               ClientRegisteredAgain, 
                                                                               MissingObject
  {
    // send login request to server and get result
    LSUser       newUser = new LSUser(username, password);
    
    // get client IP from request
    String       clientIP = FlexContext.getHttpRequest().getRemoteAddr();
    
    // Blocks until the LSThread loop has run the native login; 0 means success, and -1 comes back
    // when the queued task throws or the wait is interrupted.
    int result = theThread.Invoke_JNI_login(username, password, newUser.getClientID(), clientIP);
    Map<String, String> resultMap = new HashMap<String, String>();
    // Only a zero result registers the user, so a refused login leaves LSContext unchanged.
    if (result == 0)
    {
      LSContext.the().registerUser(newUser);
      resultMap.put("resultCode", String.valueOf(result));
      resultMap.put("userName", username);
      resultMap.put("destinationID", newUser.getDestinationID());
      resultMap.put("clientIP", clientIP);
    } else
    {
      // On failure the map holds only the code, for example {"resultCode": "-1"}, so callers must
      // check resultCode before reading the other keys.
      resultMap.put("resultCode", String.valueOf(result));
    }
    
    return resultMap;
  }
  
  public boolean logoutUser(String clientID) throws MissingObject, MissingService
  {
    // LSThread observes LSContext, and its update method sends a native logout for the clientId
    // carried in any notification it receives.
    boolean  result = LSContext.the().unregisterUser(clientID);

    // cleanup userobject
    Runtime.getRuntime().gc();

    return result;
  }

  public String createMeeting(String meetingId) throws UserRegisteredAgain, 
                                                       Unregistered,
                                                       MissingObject,
                                                       MissingService
  {
    LSMeeting newMeeting = LSContext.the().getMeetings().createMeeting(meetingId);
    MessageDestination  destination = newMeeting.getDestination();
    // A meeting without a destination is reported as MissingObject, using the owner's user name in
    // the message.
    if (destination == null)
      throw new MissingObject("createMeeting: Didn't find Meeting destination for "
                               + newMeeting.getOwner().getUserName());
    // Returns the id as the new meeting object reports it, not the argument.
    return newMeeting.getMeetingId();
  }
  
  public void askToJoinMeeting(String meetingId) throws Unregistered, MissingObject
  {
    LSContext.the().getMeetings().askToJoinMeeting(meetingId);
  }
  
  public void approveJoinMeeting(String userToJoinClientId) throws Unregistered, MissingObject
  {
    LSContext.the().getMeetings().approveJoinMeeting(userToJoinClientId);
  }
  
  public String getMeetingDestination(String meetingId) throws Unregistered, MissingObject
  {
    return LSContext.the().getMeetings().getMeetingDestination(meetingId);
  }
  
  public String leaveMeeting() throws Unregistered, MissingObject, MissingService
  {
    return LSContext.the().getMeetings().leaveMeeting();
  }
  
  public List<String> getMeetingIDs()
  {
    return LSContext.the().getMeetings().getMeetingIDs();
  }
  
  /*
   * Controlling methods
   */
  public void start()
  {
    //Start the thread, if it isn't started yet
    if (theThread == null)
    {
      // The first null check avoids taking the lock once the thread exists; the second one, inside
      // the lock, stops two concurrent callers from both creating and starting a thread.
      synchronized(LSThreadInterf.class)
      {
        if (theThread == null)
        {
          theThread = new LSThread();
          theThread.start();
        }
      }
    }
  }

  /**
   * The field is read once into a local so that a concurrent stop setting it to null cannot cause
   * a null dereference between the check and the call.
   */
  public void stop()
  {
    // Stop only, if it is still running
    LSThread thread = theThread;
    if (thread != null)
    {
      // Blocks until the loop has ended and called LS_exit, because stopFromInterf joins the
      // thread.
      thread.stopFromInterf();
      // Cleared only after the join, so a later start() creates a fresh thread instead of reusing
      // the finished one.
      theThread = null;
    }
  }
  
  /*
   * Transfer messages and other stuff threadsafe
   */
  public void sendMessage(Message toSend)
  {
    // Forward the message only, if the thread is running
    LSThread thread = theThread;
    // The message is only queued; the loop sends it natively on a later pass, and only when a
    // native library was loaded.
    if (thread == null)
      System.out.println("LS-Thread not running, couldn't forward message");
    else
      thread.clientData.addMessage(toSend);
  }
  
  public void configServer(String commandStr)
  {
    // Only the exact strings "#start" and "#stop" have an effect; any other '#' command passed in
    // by LSServiceAdapter is ignored.
    if (commandStr.equals("#start"))
    {
      // Start the thread, when the server is started.
      if (theThread == null)
        start();
      // Start generating test-data
      LSThread thread = theThread;
      // "#start" starts the thread if needed and then switches on test-data generation, which adds
      // one message on every loop pass.
      if (thread != null)
        thread.serverData.setGeneratingMessage(true);
    }
    else if (commandStr.equals("#stop"))
    {
      // Stop the generating method, but forward the rest of the messages
      LSThread thread = theThread;
      // "#stop" only switches generation off; the thread keeps running and queued messages are
      // still delivered.
      if (thread != null)
        thread.serverData.setGeneratingMessage(false);
    }
  }
  
  /*
   * Queue a message coming from the server
   */
  public static void addServerMsg(Message msg)
  {
    // Static so that callers need no instance; the field is read once, as in sendMessage.
    LSThread thread = theThread;
    if (thread == null)
      System.out.println("LS-Thread not running, couldn't forward message");
    else
      thread.serverData.addMessage(msg);
  }
  
  /**
   * Inner class, so each instance also holds a reference to the LSThreadInterf that created it;
   * its run loop loads the native library, pumps native messages and drains three buffers until
   * running turns false.
   */
  public class LSThread extends Thread implements Observer
  {
    /*
     * Private attributes
     */
    private ClassLoader classLoader;
    /**
     * True after stopFromInterf, which ends the loop that already calls LS_exit; finalize then
     * skips its own LS_exit.
     */
    private boolean stoppedFromInterf;
    /**
     * Fixed at 0 by the constructor; the checks below print more output at levels 1, 2 and 3, and
     * nothing shown ever changes the value.
     */
    private int debugLevel;
  
    /*
     * Public attributes
     */
    public volatile boolean running = true;
    
  
    /*
     * Buffers to store cient-data, server-data and task lists
     */
    public LSClientBuffer clientData = new LSClientBuffer(this);
    /**
     * Field initializers run before the constructor body, so serverData already exists when the
     * constructor reads its class loader.
     */
    public LSServerBuffer serverData = new LSServerBuffer(this);
    public TaskBuffer     taskBuffer = new TaskBuffer(this);
  
    /*
     * Public methods
     */
    public LSThread()
    {
      // Kept for xmlToObject, so that XMLDecoder resolves the classes named in header XML through
      // the loader of this code.
      classLoader = serverData.getClass().getClassLoader();
      stoppedFromInterf = false;
      debugLevel = 0;
      
      // Register an Observer for logout operations
      LSContext.the().addObserver(this);
      
      if (debugLevel >= 2)
        System.out.println("Constructor of LSThread");
    }

    /*
     * called automatically by LSContext
     */
    public void update(Observable o, Object arg)
    {
      // check if notification came from LSContext
      if (o.getClass() == LSContext.class)
      {
        // Unchecked cast: the notification is expected to be a HashMap holding "cause" and
        // "clientId" entries.
        HashMap<String, String> notification = (HashMap<String, String>) arg;
        // This branch is empty, so every notification from LSContext reaches the logout below,
        // whatever its cause.
        if (notification.get("cause").equals("unregisterUser"))
        {
        }
        
        // call JNI logout to inform server
        String clientId = notification.get("clientId");
        // Called from another thread, this queues the logout and blocks until the loop has run it.
        Invoke_JNI_logout(clientId);
      }
    }


    @Override
    protected void finalize() throws Throwable
    {
      if (debugLevel >= 2)
        System.out.println("Destructor of LSThread " + stoppedFromInterf);
      // Calls LS_exit on the finalizer thread only when the loop was never ended through
      // stopFromInterf.
      if (!stoppedFromInterf)
      {
        if (debugLevel >= 2)
          System.out.println("Calling LS_exit()");
        LS_exit();
      }
      super.finalize();
    }
    
    @Override
    public void start()
    {
      if (debugLevel >= 2)
        System.out.println("Starting LSThread");
      super.start();
      // Reset after super.start() so that a newly started thread counts as not stopped.
      stoppedFromInterf = false;
      if (debugLevel >= 1)
        System.out.println("Started LSThread " + stoppedFromInterf);
    }
    
    public void stopFromInterf()
    {
      if (debugLevel >= 2)
        System.out.println("Stopping LSThread");
      // Set before ending the loop so that finalize later skips its own LS_exit, since run already
      // calls it.
      stoppedFromInterf = true;
      // no more logouts for this thread; then end the loop, which calls LS_exit itself
      LSContext.the().deleteObserver(this);
      // The loop checks this volatile flag on each pass, so it ends after at most one more pass.
      running = false;
      try
      {
        // Waits for run to finish; it must not be called from the LSThread itself, because join
        // would then wait for its own thread.
        join();
      } catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      if (debugLevel >= 1)
        System.out.println("Stopped LSThread " + stoppedFromInterf);
    }

    /* Native functions, will be available after LoadLibrary()
     * WARNING: These functions are only allowed to be called by the thread itself due to threadsafety!!
     */
    private native int  JNI_login(String username, String password, String clientID,String clientIP);
    private native void JNI_logout(String clientID);
    private native void LS_init();
    private native void LS_exit();
    private native void LS_sendClientStringMsgToServer(String header, String body);
    private native void LS_pumpMessages();
  
    /*
     * Forward method-calls from other threads and wait for a result
     */
    public int Invoke_JNI_login( final String username, 
                                 final String password, 
                                 final String clientID,
                                 final String clientIP ) 
    {
      // check if function was called from different thread
      if (Thread.currentThread() != theThread)
      {
        // Compares with the static field rather than this, so the call runs directly only on the
        // thread currently registered as running.
        FutureTask<Integer> future = new FutureTask<Integer>(new Callable<Integer>() 
                                                            {
                                                              public Integer call() 
                                                              {
                                                                return JNI_login(username, 
                                                                                 password,
                                                                                 clientID,
                                                                                 clientIP );
                                                              }
                                                            });
        // The task runs only when the loop's next handleBuffer reaches it, so the thread must be
        // running or get() below does not return.
        this.taskBuffer.addTask(future);

        // a login whose task doesn't complete is refused
        int  result = -1;
        try
        {
          // FutureTask catches anything JNI_login throws; for example, without a loaded library
          // the call raises UnsatisfiedLinkError, get() throws ExecutionException and -1 is
          // returned.
          result = future.get();
        } catch (InterruptedException e)
        {
          e.printStackTrace();
        } catch (ExecutionException e)
        {
          e.printStackTrace();
        }
        return result;
      } else
      {
        // On the LSThread itself the call must run directly, since queuing it would make the loop
        // wait on a task that only the loop can run.
        return this.JNI_login(username, password, clientID, clientIP);
      }
    }
    
    public void Invoke_JNI_logout(final String clientID) 
    {
      // check if function was called from different thread
      if (Thread.currentThread() != theThread)
      {
        FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() 
                                                       {
                                                         @Override
                                                         public Void call() 
                                                         {
                                                           JNI_logout(clientID);
                                                           return null;
                                                         }
                                                       });
        // Same scheme as the login: queued for the loop, and the caller blocks until it has run.
        this.taskBuffer.addTask(future);
        try
        {
          // Failures are only printed; the caller gets no sign that the native logout failed.
          future.get();
        } catch (InterruptedException e)
        {
          e.printStackTrace();
        } catch (ExecutionException e)
        {
          e.printStackTrace();
        }
      } else
      {
        // Direct call on the LSThread, avoiding a wait on its own task queue.
        this.JNI_logout(clientID);
      }
    }

    /*
     * Callback for server being sent from JNI
     */
    public void LS_notifyServerMsg(String header, String body)
    {
      // The header arrives as XML in the format objectToXML writes and is turned back into a map
      // below.
      if (debugLevel >= 2)
        System.out.println("LSThread: Received message from server: " + header + body);
      else if (debugLevel >= 1)
        System.out.println("LSThread: Received message from server: " + body);

      // Put them into a new message
      AsyncMessage msg = new AsyncMessage();
      if (debugLevel >= 3)
        System.out.println("LSThread: Recreate the header object");
      @SuppressWarnings("unchecked")
      Map<String,String>      map = (Map<String, String>)xmlToObject(header);
      // xmlToObject returns null for a header it cannot parse, so a default header is built
      // instead.
      if (map == null)
      {
        map = new HashMap<String,String>();
        // The test against 0 always holds, so this fallback is always printed.
        if (debugLevel >= 0)
          System.out.println("LSThread: Created a new header from scratch");
        map.put("CmdKey", "LSMessage");
        map.put("DataType", "String");
      }
      else
      {
        if (debugLevel >= 3)
          System.out.println("LSThread: Recreated the header object");
      }
      // LSServiceAdapter reads Category "Server" and then only pushes the message to clients,
      // never back to this thread.
      map.put("Category", "Server");
      msg.setHeaders(map);
      msg.setBody(body);
      // Each message gets a fresh UUID and the current time, because the native side supplies
      // neither.
      msg.setMessageId(UUIDUtils.createUUID());
      msg.setTimestamp(System.currentTimeMillis());

      // Set the destination of the message
      if (map.containsKey("Recipient"))
      {
        // A Recipient header narrows delivery, for example Recipient "abc" gives subtopic
        // "select.abc" on that user's own destination.
        String clientID = map.get("Recipient");
        String topic = "select." + clientID;
        msg.setHeader("DSSubtopic", topic);
        msg.setDestination(LSContext.the().getUser(clientID).getDestinationID());
      }
      else
      {
        // Without a Recipient the message goes to the shared "LS-data" destination.
        msg.setDestination("LS-data");
      }

      // Put it into the server buffer
      serverData.addMessage(msg);
    }

    /*
     * Send a message of the client to the server
     */
    public void sendClientMsgToServer(Message msg)
    {
      // Messages whose headers are not a Map are not sent.
      if (msg.getHeaders() instanceof java.util.Map )
      {
        Map<String,String>      map = (Map<String, String>)msg.getHeaders();
        // Headers go to the native side as XMLEncoder text and the body as its toString(), so a
        // null body throws here.
        String headerStr = objectToXML(map);
        String bodyStr = msg.getBody().toString();
        if (debugLevel >= 2)
          System.out.println("Calling LS_sendClientStringMsgToServer: " + headerStr + bodyStr);
        // Native call; reached only through clientData.handleData in the run loop, so it runs on
        // the LSThread.
        LS_sendClientStringMsgToServer(headerStr,bodyStr);

        // Test of the deconstructor/reconstructor
        if (debugLevel >= 3)
        {
          // At debug level 3 the encoded header is decoded again as a round-trip check; the result
          // is only printed.
          @SuppressWarnings("unchecked")
          Map<String,String>      mapRecon = (Map<String, String>)xmlToObject(headerStr);
          if (mapRecon == null)
            System.out.println("Failed to reconstruct header");
          else
            System.out.println("Succeeded reconstructing header");
        }
      }
    }


    /* Helper functions to convert headers to and from XML */
    protected String objectToXML( Object header)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XMLEncoder encode = new XMLEncoder(out);
      // XMLEncoder writes the whole object graph; close() flushes and ends the document, so the
      // bytes are complete only after it.
      encode.writeObject(header);
      encode.close();
      // Decoded as UTF-8, the encoding XMLEncoder writes by default, and xmlToObject encodes back
      // with the same charset.
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected Object xmlToObject(String xml)
    {
      Object  retVal = null;

      try
      {
        BufferedInputStream     in = new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        if (debugLevel >= 3) 
          System.out.println("xmlToObject: Created StringBufferInputStream");
        // Null owner and exception listener; the stored class loader resolves the classes the XML
        // names.
        XMLDecoder              decode = new XMLDecoder(in, null, null, classLoader);
        if (debugLevel >= 3) 
          System.out.println("xmlToObject: Created decoder");
        retVal = decode.readObject();
        if (debugLevel >= 3) 
          System.out.println("xmlToObject: Created object");
        decode.close();
      }
      catch(Exception e)
      {
        // Any exception while decoding is printed and turned into a null result, which callers
        // treat as a failed parse.
        System.out.println("xmlToObject: Catched exception " + e.getMessage());
      }
      return retVal;
    }

    /*
     * Inner classes of the thread
     */
    public class TaskBuffer
    {
      /**
       * Shadows the static theThread of LSThreadInterf inside this class; it always refers to the
       * LSThread passed in.
       */
      protected LSThread          theThread;
      private boolean             isDataAvailableFlg = false;
      /**
       * Filled by caller threads through addTask and emptied by the loop; every method is
       * synchronized on this buffer.
       */
      private ArrayList<Runnable> taskList;


      public TaskBuffer( LSThread   in )
      {
        isDataAvailableFlg = false;
        taskList = new ArrayList<Runnable>();
        theThread = in;
      }
      public synchronized boolean isDataAvailable()
      {
        return isDataAvailableFlg;
      }
      
      /**
       * Waits while handleBuffer holds the lock, so a task added during a pass runs on the next
       * one.
       */
      public synchronized void addTask(Runnable toAdd)
      {
        taskList.add(toAdd);
        isDataAvailableFlg = true;
      }
      
      public synchronized boolean handleTask(Runnable task)
      {
        // FutureTask.run stores any exception in the future instead of throwing it, so one failing
        // task does not stop the rest of the list.
        task.run();
        
        return true;
      }
      
      /**
       * Runs every queued task in order on the calling thread, then empties the list; the count
       * equals the number queued, since handleTask always returns true.
       */
      public synchronized int handleBuffer()
      {
        int             numTasks = 0;
  
        /* 
         * Go through all messages
         */
        Iterator<Runnable>  iter = taskList.iterator();
        while (iter.hasNext())
        {
          Runnable task = iter.next();
          if (handleTask(task))
            numTasks += 1;
        }
        
        //Throw out all data, since we did no error handling here
        isDataAvailableFlg = false;
        // Cleared only after all tasks have run; being synchronized, no task can be added between
        // the run and the clear.
        taskList.clear();
        
        return numTasks;
      }
    }
    
    /**
     * Base queue for client and server messages; handleMessage here only counts, and the
     * subclasses supply the real handling.
     */
    public class LSDataBuffer
    {
      protected LSThread          theThread;
      private boolean               isDataAvailableFlg = false;
      private ArrayList<Message>    dataList;


      public LSDataBuffer( LSThread   in )
      {
        isDataAvailableFlg = false;
        dataList = new ArrayList<Message>();
        theThread = in;
      }
      public synchronized boolean isDataAvailable()
      {
        return isDataAvailableFlg;
      }
      
      public synchronized void addMessage(Message toAdd)
      {
        dataList.add(toAdd);
        isDataAvailableFlg = true;
      }
      
      /**
       * Overridden by both subclasses; returning true counts the message as handled.
       */
      public synchronized boolean handleMessage(Message msg)
      {
        return true;
      }
      
      /**
       * For example three queued messages lead to three handleMessage calls and a result of 3;
       * messages added meanwhile wait for the lock and are handled on the next pass.
       */
      public synchronized int handleData()
      {
        int             numMsgs = 0;
  
        /* 
         * Go through all messages
         */
        Iterator<Message>  iter = dataList.iterator();
        while (iter.hasNext())
        {
          Message msg = iter.next();
          if (handleMessage(msg))
            numMsgs += 1;
        }
        
        //Throw out all data, since we did no error handling here
        isDataAvailableFlg = false;
        // Emptied whether or not handleMessage reported success, so a message is never retried.
        dataList.clear();
        
        return numMsgs;
      }
    }


    /*
     * Inner class to store client/requested data and send this to server
     */
    public class LSClientBuffer extends LSDataBuffer
    {
      public LSClientBuffer( LSThread   in )
      {
        super(in);
      }
      /**
       * Runs on the LSThread through handleData, which keeps the native send on the thread allowed
       * to make it; theThread here is the inherited field.
       */
      public synchronized boolean handleMessage(Message msg)
      {
        if (theThread.debugLevel >= 2)
          System.out.println("Send to Server: " 
                             + msg.getHeaders().toString() + " " + msg.getBody().toString());
        // Messages with non-Map headers are dropped inside sendClientMsgToServer but still counted
        // here.
        theThread.sendClientMsgToServer(msg);
        return true;
      }
    }
  
    /*
     * Inner class to store server/incoming data
     */
    public class LSServerBuffer extends LSDataBuffer
    {
      /**
       * A random UUID per buffer, used as the client id of every generated test message.
       */
      private String                clientID;
      private boolean               generateMsgFlg;
  
      public LSServerBuffer( LSThread   in )
      {
        super(in);
        clientID = UUIDUtils.createUUID();
        generateMsgFlg = false;
      }
      /**
       * While generation is on, each poll adds one test message first, so this returns true on
       * every loop pass, roughly every 5 ms.
       */
      public synchronized boolean isDataAvailable()
      {
        // Simulate data from server
        if (generateMsgFlg)
          generateTestData();
        
        // generateTestData's addMessage reenters the same monitor, so the flag it sets is already
        // visible here.
        return super.isDataAvailable();
      }
      
      public synchronized boolean handleMessage(Message msg)
      {
        // Get message broker and send message
        MessageBroker msgBroker = MessageBroker.getMessageBroker(null);  
        // Routes the message through the broker to the service of its destination, for example
        // "LS-data" or the recipient's destination.
        msgBroker.routeMessageToService(msg, null);
        
        if (theThread.debugLevel >= 1)
          System.out.println("LSServerBuffer:handleMessage: " + msg.getBody().toString());
        return true;
      }
      /*
       * Define all methods and variables concerning test-data generating
       */
      public boolean isGeneratingMessages()
      {
        return generateMsgFlg;
      }
      
      public void setGeneratingMessage(boolean in)
      {
        // Written by the "#start" and "#stop" commands from other threads and read by the loop in
        // isDataAvailable.
        generateMsgFlg = in;
      }
      
      private void generateTestData()
      {
        System.out.println("Generating Test Data");
          // Simulate some Data, which came from the server
          Random random = new Random();
          // Both values restart at 35 on every call, so each message varies around 35 rather than
          // drifting from the last one.
          double initialValue = 35;
          double currentValue = 35;
        
          // calculate value change randomly
          double maxChange = initialValue * 0.005;
          // maxChange is 35 × 0.005 = 0.175; nextDouble is in [0, 1), so change lies in (-0.175,
          // 0.175].
          double change = maxChange - random.nextDouble() * maxChange * 2;
          double newValue = currentValue + change;
          
          // check if new value is within limits
          if (    currentValue < (initialValue + (initialValue * 0.15)) 
              &&  currentValue > (initialValue - (initialValue * 0.15)) )
          {
            // value ok, set to new value
            currentValue = newValue;
          } else
          {
            // value outside of limits, reverse change
            currentValue -= change;
          }
        String currentValStr = Double.toString(currentValue);
        
        // Create a default message
        AsyncMessage msg = new AsyncMessage();
        HashMap<String,String> header = new HashMap<String, String>();
        // Marked as coming from the server, like native messages, so LSServiceAdapter does not
        // hand it back to this thread.
        header.put("Category", "Server");
        header.put("CmdKey", "DataBlock");
        header.put("Arg1", "0");
        header.put("DataType", "String");
        msg.setHeaders(header);
        msg.setDestination("LS-data");
        msg.setClientId(clientID);
        msg.setMessageId(UUIDUtils.createUUID());
        msg.setTimestamp(System.currentTimeMillis());
        // The body is the number as a string, matching DataType "String" in the header.
        msg.setBody(currentValStr);
  
        // Store the message for sending
        this.addMessage(msg);
      }
    }
  
    /**
     * Loops until running turns false, handling tasks, client data and server data on every pass;
     * only this thread may call the native methods.
     */
    public void run() 
    {
      // Detect which WebServer-DLL is requried
      System.out.println("PATH : " +  System.getProperty("java.library.path") );
      boolean  loadFailed = false;
      try
      {
      // The first library is tried, then the second one; loadFailed ends up true only when both
      // fail to load.
      System.loadLibrary("ScanOpD_WebServerInterf");
      }
      catch (java.lang.UnsatisfiedLinkError e)
      {
        loadFailed = true;
      }
      if (!loadFailed)
        System.out.println("Webserver running in ScannerUI mode.");
      else
      {
        // Reset so that it reflects only the second attempt.
        loadFailed = false;
        try
        {
          System.loadLibrary("Scene_WebServerInterf");
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
          loadFailed = true;
        }
        if (!loadFailed)
          System.out.println("Webserver running in SCENE WebShare mode.");
        else
          System.out.println("ERROR: WebServer DLL not found or couldn't be loaded!");
      }
        
      
      // init the JNI layer; without a library the loop still runs the tasks, whose native calls fail
      if (!loadFailed)
        this.LS_init();


      // Pump all messages and then process task list
      while (running)
      {
        /*
         * Pump messages coming from Server
         */
        if (!loadFailed)
          this.LS_pumpMessages();
        
        // Tasks are handled first on each pass, so a blocked login or logout caller is served
        // within about one pass.
        if (taskBuffer.isDataAvailable())
          taskBuffer.handleBuffer();
        
        // Without a library, client messages are never sent and remain in the queue.
        if (!loadFailed && clientData.isDataAvailable())
          clientData.handleData();
        
        // Server data is handled even without a library, so generated test data still reaches the
        // broker.
        if (serverData.isDataAvailable())
          serverData.handleData();
         
        try
        {
          // Short pause between passes; an interrupt is ignored, and only the running flag ends
          // the loop.
          Thread.sleep(5); 
        } catch( InterruptedException ie )
        {
        }
      } // end while (running)

      // LS_exit runs once at the end of the loop, and only when a library was loaded and LS_init
      // was called.
      if (!loadFailed)
        this.LS_exit();
    } // end Run
  }
}
