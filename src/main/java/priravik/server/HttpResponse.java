/*
 * Carries an HTTP status code, content type and body bytes. The String body is encoded with the
 * default charset; the no-argument constructor sets code -1.
 */
package priravik.server;


public class HttpResponse
{
  public byte[] responseData;
  public String responseContentType;
  public int responseCode;
  public int bytesWritten;

  public HttpResponse(int code, String type, String data)
  {
    responseCode = code;
    responseContentType = type;
    responseData = data.getBytes();
  }

  public HttpResponse(int code, String type, byte[] data)
  {
    responseCode = code;
    responseContentType = type;
    responseData = data;
  }

  public HttpResponse(int code)
  {
    responseCode = code;
  }

  public HttpResponse()
  {
    responseCode = -1;
  }
}
