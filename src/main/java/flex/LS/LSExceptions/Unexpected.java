/*
 * A checked exception whose four constructors each pass the message and cause straight to
 * Exception.
 */
package flex.LS.LSExceptions;

public class Unexpected extends Exception
{
	private static final long serialVersionUID = 2841565214927312390L;

public Unexpected()
  {
    super();
  }

  public Unexpected(String msg)
  {
    super(msg);
  }

  public Unexpected(Throwable cause)
  {
    super(cause);
  }

  public Unexpected(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
