/*
 * Subclass of Unexpected declared by the meeting calls of LSThreadInterf; its four constructors
 * pass their arguments straight to the superclass unchanged.
 */
package flex.LS.LSExceptions;

public class Unregistered extends Unexpected
{
	private static final long serialVersionUID = -4757345149377732933L;

public Unregistered()
  {
    super();
  }

  public Unregistered(String msg)
  {
    super(msg);
  }

  public Unregistered(Throwable cause)
  {
    super(cause);
  }

  public Unregistered(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
