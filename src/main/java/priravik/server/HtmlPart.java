/*
 * Holds a plugin fragment's text and its prio; HTML sorts lower values first.
 */
package priravik.server;

class HtmlPart
{
  public String text;
  public int nPrio;

  public HtmlPart(String str, int prio)
  {
    text = str;
    nPrio = prio;
  }
}
