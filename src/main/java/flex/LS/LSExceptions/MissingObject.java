/*
 * Subclass of Unexpected, thrown by createMeeting when a meeting has no destination; its four
 * constructors pass their arguments straight to the superclass.
 */
package flex.LS.LSExceptions;

public class MissingObject extends Unexpected
{
	private static final long serialVersionUID = -3797883680601966589L;

public MissingObject()
  {
    super();
  }

  public MissingObject(String msg)
  {
    super(msg);
  }

  public MissingObject(Throwable cause)
  {
    super(cause);
  }

  public MissingObject(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
