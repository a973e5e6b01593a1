package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Single worker thread that sends queued CirRequest objects one at a time and reports each result
 * to the TransactionHandler registered under the request's handler name.
 */
public final class Transport extends Thread {

    private Vector queue;
    private CirRequest currentTransaction;
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static Transport instance;
    private boolean active = false;
    private boolean cancelRequested;
    private static Hashtable handlers;
    private static Vector headers = null;
    /**
     * Read once when the class is loaded; later changes to the setting do not affect uploads.
     */
    private static final int uploadBufferSize = Settings.getInstance().getInt("uploadBufferSize", 1000);
    /**
     * Guards the queue and the cancel path so that enqueue, cancel and clear never interleave with
     * taking the head of the queue.
     */
    private static Object lock = new Object();

    /**
     * Also creates the handler table, so this must run before registerHandler or handleResponse is
     * called.
     */
    public static Transport getInstance() {
        if (instance == null) {
            instance = new Transport();
            handlers = new Hashtable();
        }
        return instance;
    }

    private Transport() {
        if (queue == null) {
            queue = new Vector();
        }
    }

    /**
     * A URL starting with "http" is fetched with GET. Otherwise the URL field holds the payload,
     * which is encoded and POSTed to the alternate URL as the body.
     */
    private void openConnection() throws Exception {
        try {
            if (currentTransaction != null) {
                String url;
                if (currentTransaction.getUrl().startsWith("http")) {
                    url = currentTransaction.getUrl();
                } else {
                    url = currentTransaction.getAlternateUrl();
                }
                if (url == null || url.length() == 0) {
                    throw new Exception("URL name NOT found [Transport]");
                }
                // A redirect or a retry reopens: the last connection and its streams go first.
                closeConnections();
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                String mode = "GET";
                if (!currentTransaction.getUrl().startsWith("http")) {
                    mode = "POST";
                }
                String userAgent = Settings.getInstance().getString("userAgent", "");
                connection.setRequestMethod(mode);
                if (mode.equals("POST")) {
                    // The XML content type is chosen when the payload contains the XMLRequestIdent
                    // marker, and the message content type otherwise.
                    connection.setRequestProperty("Content-Type",
                            (currentTransaction.getUrl().indexOf(Settings.getInstance().getString("XMLRequestIdent", "WV-CSP-Message")) == -1) ? Settings.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms") : Settings.getInstance().getString("XMLContentType", "application/vnd.wv.csp.xml"));
                    connection.setRequestProperty("Content-Language", Settings.getInstance().getString("defaultLang", "en"));
                    connection.setRequestProperty("ifollow_imps_j2me_agent", userAgent);
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setRequestProperty("ifollow_imps_j2me_version", Settings.getInstance().getString("clientVersion", "notFound"));

                    boolean selfUpgrade = Settings.getInstance().getBoolean("SelfUpgradeable", false);
                    if ( selfUpgrade ) {
                        connection.setRequestProperty("client_self_upgrade", "1");
                    }

                    boolean closeConnection = Settings.getInstance().getBoolean("CloseConnection", true);
                    if ( closeConnection ) {
                        connection.setRequestProperty("Connection","close");
                    }

                    addHeaders(connection);

                    if (connection != null) {
                        // closeConnections above reset the stream, so each connection opens its
                        // own.
                        if (outputStream == null) {
                            Log.log("openHTTPConnection() - openOutputStream()", 7);
                            outputStream = connection.openOutputStream();
                        }
                        outputStream.write((byte[]) Connection2.encode(currentTransaction.getUrl()));
                        if ( Connection2.flushOnWrite ) {
                            outputStream.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Drop the stream reference so that a retry does not write to a broken stream; the
            // cause is kept in the rethrown message.
            outputStream = null;
            Log.logException(this, e, "Error in Transport.openHTTPConnection");
            throw new Exception("Error in Transport.openHTTPConnection \n" +  e.getMessage());
        }

    }

    /**
     * Returns the decoded response body, or null when every attempt failed, the time limit passed
     * or a cancel was honoured. Each attempt may follow up to redirectAttemptsCount redirects.
     */
    private String executeRequest() {
        // set the flag if an error occurs
        boolean error = false;
        // initialize the result to null
        String result = null;

        // read the attempt counters from the settings
        int retries = Settings.getInstance().getInt("reconnectAttemptsCount", 3);
        int redirections = Settings.getInstance().getInt("redirectAttemptsCount", 3);
        // remember the start time
        long startTime = System.currentTimeMillis();
        // intialize the number of completed retries
        int completedRetries = 0;
        // start the loop for retries until the request is complete or the number of maximum retries is reached
        while (completedRetries < retries && result == null) {
            try {
                // initialize the number of completed redirections
                int completedRedirections = 0;
                // open the connection
                openConnection();
                // check the response code
                int responseCode = connection.getResponseCode();
                // start the redirection loop
                while (completedRedirections < redirections && responseCode >= HttpConnection.HTTP_MOVED_PERM && responseCode <= HttpConnection.HTTP_TEMP_REDIRECT) {
                    // get the redirection url
                    String newUrl = connection.getHeaderField("Location");
                    // The Location value replaces the field that openConnection reads, so the
                    // reopen goes to the new target: the URL for GET, the alternate URL for POST.
                    if (currentTransaction.getUrl().startsWith("http")) {
                        currentTransaction.setUrl(newUrl);
                    } else {
                        currentTransaction.setAlternateUrl(newUrl);
                    }
                    // reopen the connection
                    openConnection();
                    // get the response code
                    responseCode = connection.getResponseCode();
                    // increment the completed redirections
                    completedRedirections++;
                }
                // check the response code to see if correct
                if (responseCode == HttpConnection.HTTP_OK ||
                        responseCode == 100) {
                    // if we have not read the stream
                    if (inputStream == null) {
                        //open/init the input stream
                        inputStream = connection.openInputStream();
                    }
                    // suppose the data so far is not received yet
                    byte[] data = null;

                    // read the length of the data to be received
                    int length = (int) connection.getLength();

                    // if data is present then the lenght is > 0
                    if (length > 0) {
                        // the announced length must fit into the free memory
                        if (Runtime.getRuntime().freeMemory() - 10 * 1024 < length) {
                            Runtime.getRuntime().gc();
                            // The same "55" message that upload and download throw when a body
                            // exceeds their limits.
                            throw new IOException("55");
                        }
                        // create an array having the length of the data
                        data = new byte[length];
                        // create a DataInputStream over the inputStream field
                        DataInputStream dataInputStream = new DataInputStream(inputStream);
                        // read all the bytes in one step
                        dataInputStream.readFully(data);
                    } else if (length == 0) {
                        // if length is 0 then we did not get any data
                        data = new byte[0];
                    } else {
                        // if the length is < 0 then the server cannot determine the length - so read the data in chunks
                        // create an additional output stream into which the data will be written to
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // the buffer size to be used for data reading
                        byte[] buff = new byte[1024];
                        // initialize the counter of the number of read bytes
                        int count;
                        // start the loop for reading data in chunks
                        while ((count = inputStream.read(buff)) != -1) {
                            // write the latest read data to the buffer
                            bos.write(buff, 0, count);
                            // update the received data each time
                            data = bos.toByteArray();
                        }
                    }
                    // if we have data at all
                    if (data == null) {
                        // we did not receive a valid response - so set the result to null
                        result = null;
                    } else {
                        // we have a valid response - set the result
                        result = Connection2.decode(data);
                    }
                } else {
                    // response code was not correct do not build the response
                    result = null;
                    // A non-OK status leaves the result null, so the next retry starts from a
                    // fresh connection.
                    closeConnections();
                }
            } catch (Exception e) {
                String message = e.getMessage();
                // On this error the handler is told of the failure at once. When the result stays
                // null, run() will call onFailure again.
                if(message != null && message.indexOf("-5105") > -1) { //connection exception that appears after enabling/disabling flight modes
                    Log.log("Flight mode bug detected", 5);
                    if (currentTransaction != null) {
                        currentTransaction.setUrl("TERMINAL_ERROR");
                        String handlerName = currentTransaction.getHandlerName();
                        TransactionHandler handler = (TransactionHandler) Transport.handlers.get(handlerName);
                        handler.onFailure(currentTransaction);
                    }
                }

                error = true;
                result = null;
                // A cancel is only noticed here, after an attempt has failed. Clearing the flag
                // keeps it from aborting the next transaction.
                if (cancelRequested) {
                    cancelRequested = false;
                    break;
                }
            }
            // increment the counter of retries
            completedRetries++;
            // stop when the total time exceeds 25 seconds per allowed attempt
            // or when the data was successfully read
            if (retries * 25000 < (System.currentTimeMillis() - startTime) || result != null) {
                break;
            }
        }
        // if an error occurred
        if (error) {
            // make gc to collect all free resources
            System.gc();
        }
        // close the connections whether data has been read or not
        closeConnections();
        return result;
    }

    /**
     * Closes the underlying HTTP connection
     */
    private void closeConnections() {
        // if the input stream is already initialized
        if (inputStream != null) {
            try {
                // if not null - close the stream
                inputStream.close();
            } catch (Exception e) {
                // print an error message if any
                Log.logException(this, e, "Error 1 in Transport.closeHTTPConnection");
            }
            // set the stream to null after closing it - to enable the garbage collector to collect it
            inputStream = null;
        }
        // if the output stream is already initialized
        if (outputStream != null) {
            try {
                // if not null - close the stream
                outputStream.close();
            } catch (Exception e) {
                // print an error message if any
                Log.logException(this, e, "Error 2 in Transport.closeHTTPConnection");
            }
            // set the stream to null after closing it - to enable the garbage collector to collect it
            outputStream = null;
        }
        // if the connection is already initialized
        if (connection != null) {
            // The connection field is not cleared here; openConnection always replaces it before
            // it is used again.
            try {
                // if not null - close the connection
                connection.close();
            } catch (Exception e) {
                // print an error message if any
                Log.logException(this, e, "Error 3 in Transport.closeHTTPConnection");
            }
        }
    }

    /**
     * A request put at the front is handled next, after the one in progress. The timestamp marks
     * when it was queued.
     */
    public final void enqueue(CirRequest transaction, boolean atFront) {
        synchronized (lock) {
            touch(transaction);
            if (atFront) {
                this.queue.insertElementAt(transaction, 0);
            } else {
                this.queue.addElement(transaction);
            }
        }
    }

    private static void touch(CirRequest transaction) {
        if (transaction != null) {
            transaction.setTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Drains the queue, then sleeps coreThreadsSleepingTime ms (2000 by default) and checks again,
     * forever.
     */
    public final void run() {
        Log.log("start running Transport", 3);
        int timeout = Settings.getInstance().getInt("coreThreadsSleepingTime", 2000);
        while (true) {
            if (this.queue != null) {
                while (this.queue.size() > 0) {
                    try {
                        // Reading and removing the head under the lock keeps enqueue, cancel and
                        // clear from slipping in between. The network request itself runs outside
                        // the lock.
                        synchronized (lock) {
                            this.currentTransaction = (CirRequest) this.queue.firstElement();
                            Log.log("handling transaction:" + currentTransaction.getName(), 3);
                            touch(currentTransaction);
                            this.queue.removeElementAt(0);
                        }
                        Log.log("Community:" + currentTransaction.getChannel() + " Post Request:" + currentTransaction.getUrl(), 3);
                        String result = executeRequest();
                        touch(currentTransaction);
                        Log.log("Got Response:" + result, 3);
                        if (currentTransaction != null) {
                            currentTransaction.setResponse(result);
                            String handlerName = currentTransaction.getHandlerName();
                            TransactionHandler handler = (TransactionHandler) Transport.handlers.get(handlerName);
                            // When no handler is registered under the name, the result is dropped
                            // without a callback.
                            if (handler != null) {
                                if (result == null) {
                                    handler.onFailure(this.currentTransaction);
                                } else {
                                    handler.onSuccess(this.currentTransaction);
                                    // A success also goes to the session manager, after the
                                    // handler has run.
                                    SessionManager.getInstance().dispatch(currentTransaction);
                                }
                            }
                        }
                        touch(currentTransaction);
                        Log.log("handled transaction:" + currentTransaction.getName(), 3);
                        // Once this is cleared, cancel no longer treats the transaction as the one
                        // in progress.
                        this.currentTransaction = null;
                        System.gc();
                    } catch (Exception e) {
                        // A failure is logged and the loop carries on with the next queued
                        // request.
                        Log.logException(this, e, "Error in Transport.run()");
                    }
                }
            } else {
                Log.log("Network Message Queue is not declared", 3);
            }
            try {
                Thread.sleep(timeout);
            } catch (Exception e) {
                Log.logException(this, e, "Error in Transport.sleep()");
            }
        }
    }

    /**
     * Marks every attempt entry whose id equals tId as cancelled and stores removeResponse as its
     * flag. Returns false for a null transaction or when nothing matched.
     */
    private boolean cancelEntries(CirRequest transaction, int tId, boolean removeResponse) {
        boolean cancelled = false;

        int cancelledAttempts = 0;
        int numOfAttempts = transaction == null ? -1 : transaction.getCount();
        if (numOfAttempts != -1) {
            for (int i = 0; i < numOfAttempts; i++) {
                if (transaction.getIdAt(i) == tId) {
                    transaction.setCancelledAt(true, i);
                    transaction.setDropResponseAt(removeResponse, i);
                    Log.log("-------------Transport.cancel: [" + transaction.getUrl() + "], tId: [" + tId + "] ", 3);
                    cancelled = true;
                    cancelledAttempts++;
                }
            }
            //cancel request in progress
            if (transaction == currentTransaction && cancelledAttempts == numOfAttempts) {
                cancelRequested = true;
            }
        }
        return cancelled;
    }

    /**
     * Returns 0 when any entry of the current or a queued request matched, and 1 otherwise. The
     * initial -1 is always overwritten. Queued requests stay in the queue and are only marked.
     */
    public final int cancel(int tId, boolean removeResponse) {
        int res = -1;
        synchronized (lock) {
            res = 1;
            boolean cancelled = cancelEntries(currentTransaction, tId, removeResponse);
            if (cancelled) {
                res = 0;
            }
            if (queue != null && queue.size() > 0) {
                CirRequest transaction = null;
                for (int i = 0; i < queue.size(); i++) {
                    transaction = (CirRequest) queue.elementAt(i);
                    cancelled = cancelEntries(transaction, tId, removeResponse);
                    if (cancelled) {
                        res = 0;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only queued requests are removed; the one in progress still completes and reports.
     */
    public final void clear() {
        synchronized (lock) {
            this.queue.removeAllElements();
        }
    }

    /**
     * Needs the table created by getInstance. A second handler with the same name replaces the
     * first.
     */
    public static void registerHandler(TransactionHandler handler, String handlerName) {
        // add the passed handler to the hash table
        handlers.put(handlerName, handler);
    }

    /**
     * The HTTP_HEADERS setting is parsed once and cached for all later connections. Entries are
     * separated by ';' and written as name#value, e.g. "X-A#1;X-B#null" adds only X-A: 1.
     */
    private void addHeaders(HttpConnection conn) {
        if (headers == null) {
            headers = new Vector();

            String headersList = Settings.getInstance().getString("HTTP_HEADERS", "");
            int count = StringUtil.countTokens(headersList, ';');

            for (int i = 0; i < count; i++) {
                String header = StringUtil.getToken(headersList, ';', i + 1);
                int position = header.indexOf('#');
                String value = header.substring(position + 1);
                if (value != null && !value.equals("null") && value.length() > 0) {
                    headers.addElement(header.substring(0, position));
                    headers.addElement(value);
                }
            }
        }

        // Names and values are stored alternately; the ++i below reads the value that belongs to
        // the name at i.
        if (headers.size() > 1) {
            for (int i = 0; i < headers.size(); i++) {
                try {
                    conn.setRequestProperty((String) headers.elementAt(i), (String) headers.elementAt(++i));
                } catch (Exception e) {
                    Log.logException(this, e, "Error in Transport.addHeaders()");
                }
            }
        }
    }

    /**
     * data[2] must be "POST", data[3] is the content type and a non-null data[5] is sent as Basic
     * credentials. Returns the HTTP status without checking it.
     */
    public static int upload(InputStream file, String uri, Object[] data, long size) throws Exception {
        long maxAllocLevel = Settings.getInstance().getLong("MaxMemoryAllocationForImage", 150000);
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        boolean isSizeTooLarge = false;
        try {
            httpConnection = (HttpConnection) Connector.open(uri);
            if (data[2].equals("POST")) {
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", (String) data[3]);

                //authentication
                if(data[5] != null) {
                    httpConnection.setRequestProperty("Authorization", "Basic " + StringUtil.base64Encode((String) data[5]));
                }
            } else {
                throw new IllegalArgumentException("Method not implemented");
            }
            // The size check uses the size passed in, not the bytes read. It is compared with
            // MaxMemoryAllocationForImage (150000 by default) and with free memory minus 10 KB.
            if (size > maxAllocLevel) {
                isSizeTooLarge = true;
                throw new IOException("55");
            }
            if ( Runtime.getRuntime().freeMemory()-10*1024 < size) {
                Runtime.getRuntime().gc();
                isSizeTooLarge = true;
                throw new IOException("55");
            }
            try {
                Log.log("Starting to upload file. Size: " + size, 3);
                outputStream = httpConnection.openOutputStream();
                int ch = 0;
                byte buffer[] = new byte[uploadBufferSize];

                //reading from the file
                while ((ch = file.read(buffer)) > -1) {
                    outputStream.write(buffer,0,ch);
                }
                outputStream.flush();
                int responseCode = httpConnection.getResponseCode();
                return responseCode;
            } catch (Exception e) {
                // Stream failures lose their detail; only the size checks reach the caller as
                // IOException with a message.
                throw new Exception("");
            }
        } catch (IOException e) {
            if(isSizeTooLarge){
                throw new IOException(e.getMessage());
            } else {
                throw new Exception("");
            }
        } catch (Throwable e) {
            throw new Exception("");
        } finally {//make sure the connection and streams are closed
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                httpConnection.close();
            } catch (Exception e) {
            }
            try {
                file.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * expectedSize -1 means the Content-Length header is used instead. Coded failures are thrown as
     * IOException with 53, 54 or 55 as the message; every other failure becomes an Exception with
     * an empty message.
     */
    public static byte[] download(String url, int expectedSize, boolean isCheck) throws Exception {
        long maxAllocLevel = Settings.getInstance().getLong("MaxMemoryAllocationForImage", 150000);
        HttpConnection hc = null;
        DataInputStream rdis = null;
        // Set before every coded IOException, not only for size errors, so that the catch below
        // keeps their message.
        boolean codedFailure = false;
        String urlStr = new String(url.getBytes("UTF-8"));
        try {
            byte[] buffer;
            if(!isCheck) {
                hc = (HttpConnection) Connector.open(urlStr);
                hc.setRequestMethod(HttpConnection.HEAD);
            }
            try {
                hc = (HttpConnection) Connector.open(urlStr);
            } catch (Exception e) {
                codedFailure = true;
                throw new IOException(String.valueOf(53));
            }

            hc.setRequestMethod(HttpConnection.GET);

            // The status is read twice; 404 gives "54" and any other non-200 status gives "53".
            if (hc.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
                codedFailure = true;
                throw new IOException(String.valueOf(54));
            }

            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                codedFailure = true;
                throw new IOException(String.valueOf(53));
            }

            rdis = new DataInputStream(hc.openInputStream());

            // use the given size, or the Content-Length header if none was given
            int len = expectedSize;

            if (len == -1) {
                len = (int) hc.getLength();
            }
            // With a known length the whole buffer is allocated up front and must pass both the
            // maxAllocLevel check and the free-memory check.
            if (len != -1) {
                if (len > maxAllocLevel) {
                    codedFailure = true;
                    throw new IOException(String.valueOf(55));
                }
                if ( Runtime.getRuntime().freeMemory()-10*1024 < len) {
                    Runtime.getRuntime().gc();
                    codedFailure = true;
                    throw new IOException(String.valueOf(55));
                }

                try {
                    buffer = new byte[len];
                    // A stream ending before len bytes arrive is also reported as "55".
                    rdis.readFully(buffer);
                } catch (Exception e) {
                    codedFailure = true;
                    throw new IOException(String.valueOf(55));
                }
            } else {
                // With an unknown length bytes are read one at a time and counted. With the
                // default limit the 150,001st byte aborts the download.
                final ByteArrayOutputStream bas = new ByteArrayOutputStream();

                int ch;
                long transferred = 0;

                while ((ch = rdis.read()) != -1) {
                    bas.write(ch);
                    transferred++;
                    if (transferred > maxAllocLevel) {
                        bas.close();
                        codedFailure = true;
                        throw new IOException(String.valueOf(55));
                    }
                }

                buffer = bas.toByteArray();
                bas.close();
            }

            return buffer;

        } catch (IOException e) {
            if(codedFailure){
                throw new IOException(e.getMessage());
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            throw new Exception("");
        } finally {
            //make sure the connection and stream are closed
            try {
                hc.close();
            } catch (Exception e) {
            }
            try {
                rdis.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * public method for referencing direct from MIDlet
     * @param transaction has to have getType: upload if image has been uploaded
     * and download if image has been downloaded
     * @param responseCode the response code
     */
    public static void handleResponse(CirRequest transaction, int responseCode, Object response) {
        // Always reports to the handler registered as "Protocol", with the status code as a string
        // response. Other types than upload or download are not dispatched.
        if (transaction != null) {
            Log.log("Response Type [" + responseCode + "]", 4);
            TransactionHandler handler = (TransactionHandler) Transport.handlers.get("Protocol");
            if (handler != null) {
                transaction.setResponse(responseCode + "");
                if (transaction.getType().equals("upload")) {
                    handler.dispatch(transaction);
                }
                if (transaction.getType().equals("download")) {
                    // The old params must hold at least two entries; the new array has the form
                    // [old0, old1, code, response].
                    Object[] oldParams = (Object[]) transaction.getParams();
                    // build the new parameters: the first two old ones,
                    // the response code and the passed response
                    Object[] params = new Object[4];
                    params[0] = oldParams[0];
                    params[1] = oldParams[1];
                    // set the reponse code
                    params[2] = new Integer(responseCode);
                    // set the passed response
                    params[3] = response;
                    // set the new parameters
                    transaction.setParams(params, 0);
                    // return the response to the protocol handler
                    handler.dispatch(transaction);
                }
            }
        }
    }
}
