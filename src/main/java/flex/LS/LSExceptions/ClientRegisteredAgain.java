/*
 * Subclass of Unexpected declared by loginUser; its four constructors pass nothing, a message, a
 * cause, or both straight to the superclass.
 */
package flex.LS.LSExceptions;

public class ClientRegisteredAgain extends Unexpected
{
	private static final long serialVersionUID = -6150456827055452689L;

public ClientRegisteredAgain()
  {
    super();
  }

  public ClientRegisteredAgain(String msg)
  {
    super(msg);
  }

  public ClientRegisteredAgain(Throwable cause)
  {
    super(cause);
  }

  public ClientRegisteredAgain(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
