/*
 * Runs HTTP requests one at a time on a single background thread, shared through getInstance.
 * Callers start the thread once with startFetching, set optional headers, then pass a URL and
 * optional POST body to submitRequest; the thread wakes, performs the request and waits again. The
 * state field drives it all: Integer.MIN_VALUE means not started, values just above it mark a
 * failure, 0 is idle, 1 is a request in progress, and 2147483646 ends run's loop. Callers poll
 * isBusy, isFailed and getBytesRead, then read getResult: the body bytes for status 200, or the
 * Location string for a redirect.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher
        extends Thread
{
    private static HttpFetcher instance = new HttpFetcher();

    private int state;

    /**
     * Set by cancel and checked after each body byte; cleared at the start of every request.
     */
    private boolean cancelled;

    private String url;

    private byte[] postData;

    private Object result;

    /**
     * Stays -1 until a 200 response is read, and also when the server sends no Content-length.
     */
    private int contentLength;

    private int bytesRead;

    private int responseCode;

    private String userAgent = null;
    private String extraHeader = null;
    private String accept = null;

    /**
     * Parallel vectors of extra header names and values; the next request sends them and then
     * empties both.
     */
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();


    private HttpFetcher()
    {
        state = Integer.MIN_VALUE;
        cancelled = false;
    }


    public static HttpFetcher getInstance()
    {
        return instance;
    }


    public final void startFetching()
    {
        // A started thread leaves state above Integer.MIN_VALUE, so this guard stops start from
        // being called a second time.
        if (isRunning()) return;
        start();
        state = 0;
    }


    public final boolean isRunning()
    {
        // The failure codes Integer.MIN_VALUE + 1 and + 2 still count as running, so a failed
        // fetcher can take a new request.
        if ((state > Integer.MIN_VALUE) && (state < 2147483646)) return true;
        return false;
    }


    public final boolean isBusy()
    {
        if (!isRunning()) return false;
        if (state > 0) return true;
        return false;
    }


    public final boolean isFailed()
    {
        if (state < 0) return true;
        return false;
    }


    public final synchronized void setUserAgent(String s)
    {
        userAgent = s;
    }


    public final synchronized void setAccept(String s)
    {
        accept = s;
    }


    public final synchronized void addHeader(String s, String value)
    {
        headerNames.addElement(s);
        headerValues.addElement(value);
    }


    public final int submitRequest(String u, byte[] pd)
    {
        // While a request is in flight this returns -1 and changes nothing; otherwise it resets
        // the progress counters and returns 0.
        if (isBusy()) return -1;

        url = u;
        postData = pd;


        contentLength = -1;
        bytesRead = 0;

        setState(1);

        return 0;
    }


    public final Object getResult()
    {
        // After a failure this returns what performRequest returned: null on most paths, but the
        // partly filled buffer after a cancel.
        if (isBusy()) return null;
        return result;
    }


    public final int getContentLength()
    {
        return contentLength;
    }


    public final int getBytesRead()
    {
        return bytesRead;
    }


    public final int getResponseCode()
    {
        return responseCode;
    }


    public final void cancel()
    {
        cancelled = true;
    }


    private synchronized void setState(int s)
    {
        // When it goes ahead it sets state 1 whatever s is. It does nothing before the thread
        // starts or while busy. run holds this object's lock except inside wait(), so this method
        // and the synchronized setters block until the thread is idle.
        if (!isRunning()) return;
        if (isBusy()) return;
        state = 1;
        notify();
    }


    public final synchronized void run()
    {
        while (state != 2147483646)
        {
            // Only state 1 does work; every other state goes straight back to waiting. A failure
            // code set during the request is kept so isFailed can report it; otherwise state
            // returns to 0.
            switch (state)
            {
                case 1:
                    try
                    {
                        result = performRequest(url, postData);
                    } catch (Exception e) {}
                    if (!isFailed())
                    {
                        state = 0;
                    }
                    break;
            }
            try
            {
                wait();
            }
            catch (InterruptedException e) {}
        }
    }


    private synchronized Object performRequest(String u, byte[] pd)
    {
        HttpConnection httpConnection = null;
        cancelled = false;
        try
        {
            httpConnection = (HttpConnection)Connector.open(u, Connector.READ_WRITE);

            // strip scheme, user info and path to get the bare host
            String host = u;
            int i;
            if ((i = host.indexOf("://")) > 0) host = host.substring(i + 3);
            if ((i = host.indexOf('@')) > 0) host = host.substring(i + 1);
            if ((i = host.indexOf('/')) > 0) host = host.substring(0, i);
            httpConnection.setRequestProperty("Host", host);
            if (userAgent != null) httpConnection.setRequestProperty("User-agent", userAgent);
            if (accept != null) httpConnection.setRequestProperty("Accept", accept);
            for (i = 0; i < headerNames.size(); i++)
            {
                httpConnection.setRequestProperty((String)headerNames
                        .elementAt(i), (String)headerValues.elementAt(i));
            }
            // Extra headers apply to this request only, while userAgent and accept persist.
            headerNames.removeAllElements();
            headerValues.removeAllElements();

            if (pd != null)
            {
                httpConnection.setRequestMethod("POST");
                OutputStream os = httpConnection.openOutputStream();
                if (os == null)
                {
                    httpConnection.close();
                    state = Integer.MIN_VALUE + 1;
                    return null;
                }
                os.write(pd);
                os.close();
            }

            byte[] data;

            // responseCode is recorded for every status, including failures.
            switch (responseCode = httpConnection.getResponseCode())
            {
                case 200:
                    contentLength = httpConnection.getHeaderFieldInt("Content-length", -1);

                    // An empty body gives a null result but is not a failure, since state returns
                    // to 0.
                    if (contentLength == 0) {
                        return null;
                    }

                    // The buffer is capped at half of free memory. An unknown or larger length
                    // allocates the cap, and longer bodies are cut off, e.g. Content-length 5000
                    // with 2000 bytes free reads 1000 bytes.
                    long bufferLimit = Runtime.getRuntime().freeMemory() / 2L;
                    if ((contentLength < 0) || (contentLength > bufferLimit))
                    {
                        data = new byte[(int)bufferLimit];
                    }
                    else
                    {
                        data = new byte[contentLength];
                    }

                    httpConnection.getHeaderField("Content-type");

                    InputStream is = httpConnection.openInputStream();
                    if (is == null)
                    {
                        httpConnection.close();
                        state = Integer.MIN_VALUE + 1;
                        return null;
                    }
                    int b;
                    // Reads one byte at a time so bytesRead can be polled as progress. When the
                    // stream ends first, the rest of a capped buffer stays zero.
                    while ((bytesRead < data.length) && ((b = is.read()) >= 0))
                    {
                        data[(bytesRead++)] = ((byte)b);

                        // A cancel keeps the bytes read so far, returns the buffer and leaves
                        // failure code Integer.MIN_VALUE + 2.
                        if (cancelled)
                        {
                            state = Integer.MIN_VALUE + 2;
                            break;
                        }
                    }

                    is.close();

                    return data;
                // Redirects are not followed; the target URL is handed back as a String result.
                case 301:
                case 302:
                case 303:
                case 307:
                    return httpConnection.getHeaderField("Location");
            }
            // Any other status counts as a failure with a null result.
            state = Integer.MIN_VALUE + 1;
            return null;
        }
        catch (Exception e)
        {
            try
            {
                // Any exception marks failure; the finally block closes the connection on every
                // path.
                state = Integer.MIN_VALUE + 1;
                httpConnection.close();
            } catch (IOException closeError) {}
        }
        finally
        {
            try
            {
                if (httpConnection != null) httpConnection.close();
            } catch (IOException closeError) {}
        }
        return null;
    }
}
