package flex.LS;

import flex.LS.LSWebservice.LSThread.LSThreadInterf;
import flex.messaging.FlexSession;
import flex.messaging.client.FlexClient;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Session listener to handle automatic timeout of client sessions.
 * Makes periodic checks to see if sessions will expire soon, and sends notification to the webapp
 */
public class TimeoutNotifier implements HttpSessionListener, ServletContextListener
{

	private static final int timeoutMsgTiming = 30; // seconds before timeout when notification is sent. Can be adjusted
	private static final int preTimeoutMsgTiming = 90; // seconds before timeout when pre-timeout notification is sent. Can be adjusted
	private static final String SESSION_ATTRIBUTE = "__flexSession"; // name of session attribute that contains FlexSession.

	private static Timer checkTimeoutsTimer = null;
	private static Set<HttpSession> watchedHttpSessions = Collections.synchronizedSet(new HashSet<HttpSession>());

	private class CheckTimeoutsTask extends TimerTask
	{
			public void run()
			{
				String nextTimeoutAttr = null;
				long nextTimeout;
				
				if (watchedHttpSessions != null)
				{
					// the timer walks the set while request threads add and remove sessions
					synchronized (watchedHttpSessions)
					{
						Iterator<HttpSession> sessionIter = watchedHttpSessions.iterator();
						while (sessionIter.hasNext())
						{
							HttpSession session = sessionIter.next();
							if (session.getAttribute(SESSION_ATTRIBUTE) == null)
							{
								sessionIter.remove();
							}
							else
							{
								long sessionTimeout = session.getMaxInactiveInterval();
								long sessionLastAccessTime = session.getLastAccessedTime() / 1000;
								long currentTime = new Date().getTime() / 1000;
								long idleTime = currentTime - sessionLastAccessTime;
								long timeTillTimeout = sessionTimeout - idleTime;
							
								if (timeTillTimeout > 0 && timeTillTimeout <= timeoutMsgTiming)
								{
									// Only send notifications if we haven't already sent a notification 
								  // that's still current. (if nextTimeoutAttr >= currentTime, it means we
								  // already sent one.)
									nextTimeoutAttr = (String)session.getAttribute("nextTimeoutAttr");
									if (nextTimeoutAttr != null)
									{
										nextTimeout = Long.parseLong(nextTimeoutAttr);
										if (nextTimeout >= currentTime)
											continue;
									}
								
									nextTimeoutAttr = String.valueOf(sessionLastAccessTime + sessionTimeout);
									session.setAttribute("nextTimeoutAttr", nextTimeoutAttr);

								  FlexSession flexSession = (FlexSession)session.getAttribute(SESSION_ATTRIBUTE);
									List<FlexClient> clients = flexSession.getFlexClients();
									Iterator<FlexClient> clientIter = clients.iterator();
									while (clientIter.hasNext())
									{
										FlexClient client = clientIter.next();
							
										HashMap<String, String> header = new HashMap<String, String>();
										header.put("CmdKey", "TimeoutNotification");
										header.put("Category","Server");
										header.put("DSSubtopic", "select." + client.getId());
										AsyncMessage timeoutNotificationMsg = new AsyncMessage();
				
										timeoutNotificationMsg.setMessageId(UUIDUtils.createUUID());
										timeoutNotificationMsg.setTimestamp(System.currentTimeMillis());

										LSUser user = LSContext.the().getUser(client.getId());
										String destinationID = null;
										if (user !=null)
										{
											destinationID = user.getDestinationID();
											timeoutNotificationMsg.setDestination(destinationID);
											timeoutNotificationMsg.setHeaders(header);
											timeoutNotificationMsg.setBody("");
											LSThreadInterf.addServerMsg(timeoutNotificationMsg);
										}
									
									}
								}
								// send a pre-timeout notification when within 90 seconds of timeout
								else if (timeTillTimeout > 0 && timeTillTimeout <= preTimeoutMsgTiming)
								{
									// Only send notifications if we haven't already sent a notification 
								  // that's still current. (if nextPreTimeoutAttr >= currentTime, it means we
								  // already sent one.)
									nextTimeoutAttr = (String)session.getAttribute("nextPreTimeoutAttr");
									if (nextTimeoutAttr != null)
									{
										nextTimeout = Long.parseLong(nextTimeoutAttr);
										if (nextTimeout >= currentTime)
											continue;
									}
								
									nextTimeoutAttr = String.valueOf(sessionLastAccessTime + sessionTimeout);
									session.setAttribute("nextPreTimeoutAttr", nextTimeoutAttr);

								  FlexSession flexSession = (FlexSession)session.getAttribute(SESSION_ATTRIBUTE);
									List<FlexClient> clients = flexSession.getFlexClients();
									Iterator<FlexClient> clientIter = clients.iterator();
									while (clientIter.hasNext())
									{
										FlexClient client = clientIter.next();
							
										HashMap<String, String> header = new HashMap<String, String>();
										header.put("CmdKey", "PreTimeoutNotification");
										header.put("Category","Server");
										header.put("DSSubtopic", "select." + client.getId());
										AsyncMessage timeoutNotificationMsg = new AsyncMessage();
				
										timeoutNotificationMsg.setMessageId(UUIDUtils.createUUID());
										timeoutNotificationMsg.setTimestamp(System.currentTimeMillis());

										LSUser user = LSContext.the().getUser(client.getId());
										String destinationID = null;
										if (user !=null)
										{
											destinationID = user.getDestinationID();
											timeoutNotificationMsg.setDestination(destinationID);
											timeoutNotificationMsg.setHeaders(header);
											timeoutNotificationMsg.setBody("");
											LSThreadInterf.addServerMsg(timeoutNotificationMsg);
										}
									}
								}

							
							}
						}
					}
				}
			}
	}
		
  // Constructor
	public TimeoutNotifier() 
	{
		// Create timer for periodic checks (on first creation only)
		if (checkTimeoutsTimer == null)
		{
			checkTimeoutsTimer = new Timer();
		  checkTimeoutsTimer.scheduleAtFixedRate(new CheckTimeoutsTask(), 5000, 5000);
		}
   }
   
   public void sessionCreated(HttpSessionEvent evt)
   {
   	 watchedHttpSessions.add(evt.getSession());
   }

   public void sessionDestroyed(HttpSessionEvent evt)
   {
   	 watchedHttpSessions.remove(evt.getSession());
   }

   public void contextInitialized(ServletContextEvent evt)
   {
   }

   // The timer ends with the web application; the next start creates it again.
   public void contextDestroyed(ServletContextEvent evt)
   {
   	 if (checkTimeoutsTimer != null)
   	 {
   	 	 checkTimeoutsTimer.cancel();
   	 	 checkTimeoutsTimer = null;
   	 }
   }


}
