/*
 * Performs HTTP GET requests on a background thread and exposes the body as fields split by commas
 * and newlines. The constructor starts the worker, which waits on this object until send sets
 * hasRequest. fetch then opens the URL held in urlBuilder, checks for an "OK" prefix and reads the
 * rest in growing 128-byte chunks. The caller polls getState, then reads fields by line and column
 * through findOffset. A fetch cancelled by reset is checked between steps and settled in finish
 * under the lock.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One worker thread serves requests. The caller builds the URL with setUrl and addParam,
 * then calls send. State is 4 after setUrl, 1 while fetching, 2 on success, 3 on failure
 * and 0 when idle or cancelled.
 */
final class ServerRequest implements Runnable {
	static {
		byte[] key=new byte[32];
		byte[] digits={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	}
	
	/**
	 * Scratch for getBytes, reused on every call, so each result is overwritten by the next.
	 */
	private byte[] buffer=new byte[512];
	private StringBuffer urlBuilder=new StringBuffer();
	/**
	 * setUrl sets this to 1 because it already adds ok=1, so later parameters start with '&'.
	 */
	private int paramCount;
	private volatile int state;
	private byte[] response;
	private int responseLength;
	private volatile boolean hasRequest;
	private volatile boolean cancelled;
	private Thread thread;
	private boolean running=true;
	/**
	 * Wall-clock time of the last send, in milliseconds.
	 */
	private long timestamp;

	public ServerRequest() {
		thread=new Thread(this);
		thread.start();
	}

	public final long getStartTime() {
		return timestamp;
	}

	public final int setUrl(String url) {
		urlBuilder.setLength(0);
		urlBuilder.append("http://");
		urlBuilder.append(url);
		urlBuilder.append("?ok=1");
		paramCount=1;
		state=4;
		// Cleared so getResponseData returns null until the next fetch completes.
		response=null;
		return 1;
	}

	public final void addParam(String name,String value) {
		appendSeparator();
		urlBuilder.append(name);
		urlBuilder.append('=');
		urlBuilder.append(value);
	}

	public final void addParam(String name,int value) {
		appendSeparator();
		urlBuilder.append(name);
		urlBuilder.append('=');
		urlBuilder.append(value);
	}

	public final void addParam(String name,long value) {
		appendSeparator();
		urlBuilder.append(name);
		urlBuilder.append('=');
		urlBuilder.append(value);
	}

	public final void addParam(String name,byte[] value) {
		appendSeparator();
		urlBuilder.append(name);
		urlBuilder.append('=');
		// Copies bytes up to a zero byte, which matches the zero-terminated arrays getBytes
		// returns.
		for (int i=0; i<value.length&&value[i]!=0; ++i) {
			urlBuilder.append((char)value[i]);
		}
	}

	public final boolean send() {
		synchronized (this) {
			hasRequest=true;
			// Wakes the worker thread waiting in run.
			notify();
		}
		timestamp=System.currentTimeMillis();
		return true;
	}

	public final int getState() {
		return state;
	}

	public final boolean isReady(int line,int field) {
		int offset=findOffset(line,field);
		// True only when the field exists and is not empty, meaning the byte at its start is not a
		// separator.
		if (offset<responseLength) {
			if (response[offset]!=','&&response[offset]!=' ') {
				return true;
			}
		}
		return false;
	}

	public final byte[] getBytes(int line,int field) {
		int offset=findOffset(line,field);
		int length=responseLength;
		int i=0;
		// A field ends at a comma, at the end of the data or at any control byte such as '\r' or
		// '\n'.
		while (offset<length&&response[offset]!=','&&(response[offset]&0xFF)>=' ') {
			buffer[i++]=response[offset++];
		}
		if (i==0) {
			return null;
		}
		// The zero terminator marks the end, since the shared buffer is longer than the field.
		buffer[i]=0;
		return buffer;
	}

	public final int getInt(int line,int field) {
		int offset=findOffset(line,field);
		int length=responseLength;
		boolean negative=false;
		int number=0;
		
		if (offset<length&&response[offset]=='-') {
			negative=true;
			++offset;
		}
		while (offset<length&&response[offset]!=','&&response[offset]>=' ') {
			if (negative) {
				// Negative values are built by subtracting, e.g. "-12" gives 0, -1, -12, so the
				// minimum int parses without overflow.
				number*=10;
				number-=response[offset]-'0';
			} else {
				number*=10;
				number+=response[offset]-'0';
			}
			++offset;
		}
		return number;
	}

	public final long getLong(int line,int field) {
		int offset=findOffset(line,field);
		int length=responseLength;
		boolean negative=false;
		long number=0;
		
		if (offset<length&&response[offset]=='-') {
			negative=true;
			++offset;
		}
		while (offset<length&&response[offset]!=','&&response[offset]>=' ') {
			if (negative) {
				number*=10;
				number-=response[offset]-'0';
			} else {
				number*=10;
				number+=response[offset]-'0';
			}
			++offset;
		}
		return number;
	}

	public final synchronized void reset() {
		// A fetch still running is cancelled: finish discards its data and clears the flag.
		if (state==1) {
			cancelled=true;
		}
		state=0;//IDLE
	}

	public final int getResponseLength() {
		return responseLength;
	}

	public final byte[] getResponseData() {
		return response;
	}

	private void appendSeparator() {
		if (paramCount==0) {
			urlBuilder.append('?');
		} else {
			urlBuilder.append('&');
		}
		++paramCount;
	}

	private int findOffset(int line,int field) {
		int length=responseLength;
		int pos=0;
		
		for (int l=0; l<line&&pos<length; ++l) {
			while (pos<length&&response[pos++]!='\n') {
			}
		}
		for (int f=0; f<field&&pos<length; ++f) {
			while (pos<length&&response[pos++]!=',') {
			}
		}
		return pos;
	}

	public final void run() {
		while (running) {
			synchronized (this) {
				// The loop guards against spurious wakeups; hasRequest is cleared under the lock,
				// so a send made during a fetch queues one more run.
				while (running&&!hasRequest) {
					try {
						wait();
					} catch (Exception e) {
					}
				}
				if (!running) {
					return;
				}
				hasRequest=false;
			}
			fetch();
		}
	}

	private static int readFully(InputStream in,byte[] buffer,int offset,int length) throws IOException {
		int readLength;
		int totalLength=0;
		
		// The total is less than length only when the stream ends first.
		while (length>0&&(readLength=in.read(buffer,offset,length))>=0) {
			offset+=readLength;
			length-=readLength;
			totalLength+=readLength;
		}
		return totalLength;
	}

	private int fetch() {
		byte[] header = {0, 0};
		HttpConnection hc = null;
		InputStream is = null;
		int chunkLength;
		int result;

		try {
			state = 1;
			hc = (HttpConnection)Connector.open(urlBuilder.toString(), Connector.READ, true);
			hc.setRequestProperty("Cache-Control", "no-cache");
			hc.setRequestMethod(HttpConnection.GET);
			int res = hc.getResponseCode();
			if (cancelled) {
				finish(hc, null, 0);
				return 0;
			}
			if (res != HttpConnection.HTTP_OK) {
				throw (new Exception());
			}
			is = hc.openInputStream();
			// the body must start with "OK"
			responseLength = readFully(is, header, 0, 2);
			if (responseLength < 2 || header[0] != 'O' || header[1] != 'K') {
				throw (new Exception());
			}
			// The "OK" bytes are dropped, so response holds only what follows them.
			responseLength = 0;
			// The extra byte holds the zero terminator written after the loop.
			response = new byte[128 + 1];
			for (;;) {
				if (cancelled) {
					finish(hc, is, 0);
					return 0;
				}
				chunkLength = readFully(is, response, responseLength, 128);
				responseLength += chunkLength;
				// A short chunk means end of stream; a full one grows the array by 128 plus the
				// spare byte, e.g. 300 bytes read as 128, 128, 44.
				if (chunkLength != 128) {
					break;
				}
				byte[] tmp = new byte[responseLength + 128 + 1];
				System.arraycopy(response, 0, tmp, 0, responseLength);
				response = null;
				System.gc();
				response = tmp;
			}
			if (cancelled) {
				finish(hc, is, 0);
				return 0;
			}
			response[responseLength] = 0;
			result = 2;
		} catch (Exception e) {
			e.printStackTrace();
			result = 3;
		}
		finish(hc, is, result);
		return 0;
	}

	private void finish(HttpConnection hc, InputStream is, int res) {
		// Close the Connection Objects
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
		}

		try {
			if (hc != null) {
				hc.close();
			}
		} catch (Exception e) {
		}

		synchronized (this) {
			if (cancelled) {
				responseLength = 0;
				response = null;
				state = 0;
			} else {
				// Keeps state 0 if the request was reset without a cancel.
				if (state != 0) {
					state = res;
				}
			}
			// Cleared under the lock so the next request starts uncancelled.
			cancelled = false;
		}
	}
}
