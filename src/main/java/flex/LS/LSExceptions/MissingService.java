/*
 * Subclass of Unexpected declared by the login, logout, createMeeting and leaveMeeting calls; its
 * four constructors pass their arguments straight to the superclass.
 */
package flex.LS.LSExceptions;

public class MissingService extends Unexpected
{
	private static final long serialVersionUID = 4717567920751117025L;

public MissingService()
  {
    super();
  }

  public MissingService(String msg)
  {
    super(msg);
  }

  public MissingService(Throwable cause)
  {
    super(cause);
  }

  public MissingService(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
