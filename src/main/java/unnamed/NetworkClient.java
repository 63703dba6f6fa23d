/*
 * Client for HTTP message exchange: packets are queued in the client's own byte buffer through
 * packetWriter, and each send posts them. post writes serverMessage followed by the queued bytes,
 * skips input up to a sync marker, reads the next serverMessage and a status short, and keeps up
 * to 1000 further bytes. exchange passes the status to the listener; if it agrees, the kept bytes
 * are parsed packet by packet until EOF. connected must be set true before sendAuth or sendQuery,
 * and any failure during the exchange goes to listener.handleError. download is a separate static
 * fetch of one resource.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient extends ByteArrayOutputStream
{
	private String url;
	private AppState listener;
	/**
	 * Token returned by the server and sent back at the start of the next post; empty before the
	 * first reply.
	 */
	private String serverMessage;
	private String clientId;
	public boolean connected;
	private byte[] responseBuffer = new byte[MAX_RESPONSE_LENGTH];
	private int responseLength;
  private PacketWriter packetWriter;
	
	/**
	 * The client id is the bytes of the /clientid resource, each cast to a char. Without the
	 * resource the default stays, and a read error keeps whatever was read.
	 */
	public NetworkClient(AppState l)
	{
    super(MAX_RESPONSE_LENGTH);
		url = Main.getString(-1339538861);
		clientId = DEFAULT_CLIENT_ID;
		serverMessage = "";
		packetWriter = new PacketWriter(this);
		listener = l;
		connected = false;
		InputStream stream;
    if ((stream = getClass().getResourceAsStream(CLIENT_ID_FILE)) == null)
      return;
		StringBuffer sb = new StringBuffer();
    int b;
    try {
      while ((b = stream.read()) >= 0)
        sb.append((char)b);
      }
		catch (IOException ioe) {}
    clientId = sb.toString();
	}

  /**
   * The buffer is reset right after its bytes are written, so the next packets start empty even if
   * reading the reply then fails. Returns the status short, or 1 on overflow.
   */
  private int post() throws IOException
  {
    HttpConnection http = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
    http.setRequestMethod(HttpConnection.POST);
    PacketWriter os = new PacketWriter(http.openOutputStream());
    os.writeString(serverMessage);
    os.write(buf, 0, count);
		reset();
		InputStream is;
		awaitSync(is = http.openInputStream());
    DataReader s = new DataReader(new BufferedSource(is));
    serverMessage = s.readString();
    int statusCode = s.readShort();
    responseLength = 0;
    try {
      int b;
      while ((b = s.read()) >= 0) {
        // A reply longer than MAX_RESPONSE_LENGTH bytes makes the client report an error and
        // return at once.
        if (responseLength >= MAX_RESPONSE_LENGTH)
          {
            listener.handleError();
            return 1;
          }
        responseBuffer[responseLength++] = (byte)(b & 0xFF);
      }
    }
    catch (EOFException eof) {}
    s.close();
    os.close();
    if (http != null)
      http.close();
    return statusCode;
  }

  /**
   * Skips input until the marker bytes 0x12 0x34 0x56 0x78 have been read;
   * returns the number of bytes consumed.
   */
  private static int awaitSync(InputStream is) throws IOException
  {
    // bytes[0] holds the newest byte and bytes[3] the oldest, so the input 00 12 34 56 78 ends the
    // loop after 5 reads.
    int read;
    int i = 0;
    byte[] bytes = new byte[4];
    do {
      if ((read = is.read()) < 0)
        throw new IOException("EOF by -1 while get sync");
      i += 1;
      bytes[3] = bytes[2];
      bytes[2] = bytes[1];
      bytes[1] = bytes[0];
      bytes[0] = (byte)(read & 0xFF);
    } while (bytes[3] != 0x12 || bytes[2] != 0x34 || bytes[1] != 0x56 || bytes[0] != 0x78);
    return i;
  }
  
  /**
   * Reads one type code under AppState.lock; type 1 then takes an int and three strings, and every
   * other type reads nothing more.
   */
  private void handlePacket(DataReader stream) throws Exception
  {
    synchronized (AppState.lock) {
      switch (stream.readShort()) {
        case MSG_AUTH_RESPONSE:
          // the reply's fields are read and discarded
          stream.readInt();
          stream.readString();
          stream.readString();
          stream.readString();
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Queues an auth packet and sends it right away.
   */
  public final void sendAuth(String username, String hash, String directory, String machine)
    throws IOException
  {
    checkConnected();
    packetWriter.writeShort(MSG_AUTH);
    packetWriter.writeString(username);
    packetWriter.writeString(hash);
    packetWriter.writeString(directory);
    packetWriter.writeString(machine);
    exchange();
  }
  
  /**
   * Queues a query packet that carries the client id.
   */
  public final void sendQuery(String username, String queryHash)
    throws IOException
  {
    checkConnected();
    packetWriter.writeShort(MSG_QUERY);
    packetWriter.writeString(clientId);
    packetWriter.writeString(username);
    packetWriter.writeString(queryHash);
    exchange();
  }

  private void checkConnected() throws IOException
  {
    if (!connected)
      throw new IOException("Not Connected");
  }
  
  /**
   * post's IOExceptions and parse errors are caught here and reported through handleError, so the
   * send methods throw only when not connected.
   */
  private void exchange() throws IOException
  {
    try {
      if (listener.handleResponse(post())) {
        ByteArrayInputStream bais = new ByteArrayInputStream(responseBuffer, 0, responseLength);
        DataReader inputStream = new DataReader(bais);
        try {
          while (true)
            handlePacket(inputStream);
        }
        catch (EOFException eof) {
          inputStream.close();
        }
      }
    }
    catch (Exception e) {
      listener.handleError();
    }
  }
  
  /**
   * Fetches base URL plus resName; it needs status 200 and a positive reported length, then reads
   * exactly that many bytes.
   */
  public static byte[] download(String resName) throws IOException
  {
    HttpConnection http = (HttpConnection)Connector.open(new StringBuffer().append(Main.getString(-212385767)).append(resName).toString(), Connector.READ_WRITE);
    int statusCode = http.getResponseCode();
    if (statusCode != HttpConnection.HTTP_OK) {
      http.close();
      throw new IOException(new StringBuffer().append("HTTP response code: ").append(statusCode).toString());
    }
    DataReader in = new DataReader(http.openInputStream());
    int length;
    byte[] data;
    if ((length = (int)http.getLength()) < 1) {
      in.close();
      http.close();
      throw new IOException("Unable to get resource length !");
    }
    data = new byte[length];
    in.readFully(data);
    in.close();
    http.close();
    return data;
  }

  private static final int MSG_QUERY = 2;
  private static final int MSG_AUTH = 1;
  /**
   * Shares code 1 with MSG_AUTH; one value names the request type and the other the reply type
   * handled in handlePacket.
   */
  private static final int MSG_AUTH_RESPONSE = 1;
  private static final String CLIENT_ID_FILE = "/clientid";
  private static final String DEFAULT_CLIENT_ID = "DEFAULT_HASH";
  private static final int MAX_RESPONSE_LENGTH = 1000;
  
}
