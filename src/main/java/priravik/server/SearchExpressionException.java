/*
 * Checked exception that carries only a message string, with no cause.
 */
package priravik.server;

public class SearchExpressionException extends Exception
{
	public SearchExpressionException(String a_msg)
	{
		super(a_msg);
	}
}
