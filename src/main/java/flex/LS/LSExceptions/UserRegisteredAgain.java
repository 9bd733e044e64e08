/*
 * Subclass of Unexpected declared by createMeeting; its four constructors pass nothing, a message,
 * a cause, or both straight to the superclass unchanged.
 */
package flex.LS.LSExceptions;

public class UserRegisteredAgain extends Unexpected
{
	private static final long serialVersionUID = 1573426743456218465L;

public UserRegisteredAgain()
  {
    super();
  }

  public UserRegisteredAgain(String msg)
  {
    super(msg);
  }

  public UserRegisteredAgain(Throwable cause)
  {
    super(cause);
  }

  public UserRegisteredAgain(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
