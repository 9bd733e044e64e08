package flex.LS.LSWebservice;

import flex.LS.LSWebservice.LSThread.LSThreadInterf;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.ServiceAdapter;

/*
 * Checks whether an incoming client message is a command (starting with '#')
 * or a data message, hands it to the underlying thread and forwards
 * everything except commands and "New" to the clients of the destination.
 */
public class LSServiceAdapter extends ServiceAdapter
{
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
  }
  
  @Override
  public Object invoke(Message msg)
  {
    boolean forwardMsg = true;
    boolean fromServer = false;
    
    // Check if it comes from server
    String			msgCategory = "";
    Object      headerObj = msg.getHeader("Category");
    if (headerObj instanceof String)
    {
      msgCategory = (String) headerObj;
      if (msgCategory.equals("Server"))
        fromServer = true;
    }

    // Handle control messages for LSThread
    if (!fromServer)
    {
      if (msg.getBody() instanceof String)
      {
        String msgStr = (String) msg.getBody();
        if (msgStr.length() >= 1)
        {
          if (msgStr.charAt(0) == '#')
          {
            LSThreadInterf interf = new LSThreadInterf();
            interf.configServer(msgStr);
            forwardMsg = false;
          }
          else if (msg.getBody().equals("New"))
            forwardMsg = false; // don't forward this to the clients
        }
        LSThreadInterf interf = new LSThreadInterf();
        interf.sendMessage(msg);
      }
    }
    
    // Forward the message
    if (forwardMsg)
    {
      // Send the message to all recipients
      MessageService  msgService = (MessageService)getDestination().getService();
      msgService.pushMessageToClients(msg, true);
    }
    
    return null;
  }
}
