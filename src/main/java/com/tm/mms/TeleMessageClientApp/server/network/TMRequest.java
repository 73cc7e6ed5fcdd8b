/*
 * Runs one HTTP POST on its own thread, with subclasses supplying the URL, body, headers and
 * result handling through overridable hooks. startRequest calls preExecute on the caller's thread
 * and starts the thread. run then calls preRun and retries execute up to getNumberOfTries times
 * with a 5 s pause. On success it calls postRun, then posts postExecute, the manager's onFinish
 * and the listener callback to the main looper. execute writes the body in chunks, reads the
 * response into _messageData as text, into avatar as bytes, or into the content at downloadUri,
 * and records the outcome in _statusCode; a shared HandlerThread runs a watchdog that closes
 * connections still open after 40 s.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tm.mms.TeleMessageClientApp.airwatch.AWData;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TMRequest extends Thread {
    protected boolean _success = false;
    /**
     * Reset to 0 before each attempt, then holds the HTTP code, one of the local codes 3 to 7 set
     * in execute, or a server resultCode stored by getJasonObject; setError hands it to onFailure.
     */
    protected int _statusCode;
    protected URL _url;
    private int _id;
    /**
     * Shared across all requests and incremented only by the protected constructor, so ids from
     * the other constructors stay 0 unless setID is called.
     */
    private static int counter = 0;
    protected Context _context;
    private ITMRequest _listener;
    protected String _postString;
    /**
     * When true, execute sets no connect timeout and schedules no watchdog, but the 30 s read
     * timeout still applies.
     */
    protected boolean disableTimeOut ;
    private boolean cancelled =false ;
    /**
     * Starts as whatever setMessageData supplied and is replaced by the response text, an empty
     * string after a cancelled text read, or null for byte and Uri downloads.
     */
    protected Object _messageData;
    /**
     * A non-null array selects the in-memory byte download branch, and the array is replaced by
     * the downloaded bytes.
     */
    protected byte[] avatar =null;
    /**
     * Used only while avatar is null: the body is streamed into this content Uri unless the
     * response content type contains application/json.
     */
    protected Uri downloadUri ;


    private int retryNumber;

    private ITMNetorkManager _networkManagerListener;

    /**
     * Created and started by the first request built with the protected constructor and reused by
     * every later request to run the watchdog handler in execute.
     */
    static HandlerThread handlerThread;

    /**
     * 102400 units per chunk: characters when writing the post string or reading text, bytes when
     * reading binary responses.
     */
    private static final int BUFFER_SIZE = 1024 * 100;
    private static final String TAG = "TMRequest";


    /**
     * Besides storing the collaborators, this constructor assigns the next id and makes sure the
     * shared watchdog thread exists.
     */
    protected TMRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        _id = ++counter;
        this._context = context;
        this._listener = listener;
        _networkManagerListener = networkManagerListener;

        if (handlerThread == null) {
            handlerThread = new HandlerThread("TMRequest");
            handlerThread.start();
        }
    }

    /**
     * These pass straight through to Thread and leave _context, both listeners and the id unset,
     * and do not create handlerThread.
     */
    public TMRequest(Runnable runnable) {
        super(runnable);
    }

    public TMRequest(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    public TMRequest(String threadName) {
        super(threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable) {
        super(group, runnable);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName) {
        super(group, runnable, threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName, long stackSize) {
        super(group, runnable, threadName, stackSize);
    }

    public TMRequest(ThreadGroup group, String threadName) {
        super(group, threadName);
    }

    public int getID() {
        return _id;
    }


    public void setID(int id) {
        this._id = id;
    }


    public void setMessageData(Object data) {
        _messageData = data;
    }

    /**
     * A malformed URL is swallowed, leaving _url unchanged (null if it was never set).
     */
    public void setUrl(String url) {
        try {
            this._url = new URL(url);

        } catch (Exception e) {
        }
    }

    /**
     * Runs on the worker thread started by startRequest; all listener callbacks are posted to the
     * main looper so they run on the UI thread.
     */
    @Override
    public void run() {
        try {
            preRun();

            boolean toContinue = false;
            // Stops at the first attempt that returns true, after getNumberOfTries attempts, or
            // once cancelled; with 3 tries that all fail, attempts start at about 0 s, 5 s and 10
            // s.
            while (!toContinue && retryNumber < getNumberOfTries() && !cancelled) {
                if (retryNumber > 0) {
                    Thread.sleep(5000);
                }
                retryNumber++;

                try {
                    // Clearing the status matters because execute reads the response code only
                    // while _statusCode is still 0.
                    _statusCode = 0;
                    toContinue = execute();
                } catch (Exception e) {
                    Log.e(getClass().getName().toString(), "run ; Exception -" + e, e);
                }
            }


            // execute can return true with a non-200 status, for example a cancelled avatar
            // download ending with status 3, which then takes the failure branch below.
            if (toContinue) {
                postRun();
                Handler mainHandler = new Handler(_context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            postExecute();
                            _networkManagerListener.onFinish(TMRequest.this);

                            if (_listener != null) {
                                if (_statusCode == 200) {
                                    _listener.onSuccess(TMRequest.this, setResult());
                                } else {
                                    handleFailure();
                                }
                            }
                        } catch (Exception e) {
                            // A throw from postExecute, onFinish or onSuccess also ends in
                            // handleFailure.
                            Log.e(getClass().getName(), "run ; Exception -" + e, e);
                            handleFailure();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } else {


                // Reached when every attempt failed or the request was cancelled; the last
                // _statusCode is what setError reports.
                Handler mainHandler = new Handler(_context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    public void run() {
                        Log.e(getClass().getName(), "run ; _statusCode =" + _statusCode);
                        handleFailure();
                    }
                };

                mainHandler.post(myRunnable);


            }

        } catch (Exception e) {
            // Catches throws from preRun, postRun and an interrupted sleep, and still notifies on
            // the main thread.
            Log.e(getClass().getName(), "run ; Exception -" + e, e);
            handleFailureOnThread();
        }
    }

    private void handleFailureOnThread() {
        Handler mainHandler = new Handler(_context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                handleFailure();
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Must run on the main thread; the manager is always told before the listener, and after
     * cancelRequest only the manager is told because _listener is null.
     */
    private void handleFailure() {
        _networkManagerListener.onFinish(TMRequest.this);
        if (_listener != null) {
            _listener.onFailure(TMRequest.this, setError());
        }
        return;
    }

    /**
     * preExecute runs on the calling thread; if it throws, the thread never starts, the manager
     * gets onFinish and the listener hears nothing.
     */
    public void startRequest() {
        try {
            preExecute();

            this.start();
        } catch (Exception e) {
            _networkManagerListener.onFinish(TMRequest.this);
            Log.e(getClass().toString(), "run ; Exception -" + e);
        }

    }

    /**
     * preRun and postRun run on the worker thread, preExecute on the caller's thread and
     * postExecute on the main thread; all are empty here.
     */
    protected void preRun() throws Exception {


    }

    protected void postRun() throws Exception {

    }


    protected void preExecute() throws Exception {
    }

    protected void postExecute() throws Exception {
    }

    /**
     * Returns true when the transfer finished as its branch requires; the caller checks
     * _statusCode separately for 200 before calling onSuccess.
     */
    protected boolean execute() throws Exception {

        dumpPost();

        // These checks return before any connection opens, yet run still counts them as attempts
        // and may retry after 5 s.
        if (!CommonUtils.isWifiOr3GConnection(_context)) {
            // no connection
            _statusCode = 6;
            Log.d(getClass().getName(), "ITMRequest.ERROR_NO_CONNECTION");

            return false;
        } else if (AWData.getInstance().isNetworkDisabled()) {
            // network use not allowed
            _statusCode = 7;
            Log.d(getClass().getName(), "ITMRequest.ERROR_NOT_ALLOWED");
            return false;
        } else {
            boolean success = false;

            final HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();

            if (!disableTimeOut) {
                urlConnection.setConnectTimeout(30000);
            }

            urlConnection.setReadTimeout(30000);
            addCustomHeaders(urlConnection);

            Handler handler = null;
            Message msg= null;
            try {


                // Watchdog: forces the connection closed when the request takes too long
                handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

                    // Each firing schedules another firing 10 s later, so a stalled request is
                    // closed at 40 s, 50 s, 60 s and so on until the finally block removes all
                    // pending messages with what 0.
                    public boolean handleMessage(Message msg) {
                        Log.v(getClass().getName(), "urlConnection.disconnect()");

                        try {
                            Handler h = msg.getTarget();
                            Message m = h.obtainMessage();
                            m.what = 0;
                            h.sendMessageDelayed(m, 1000 * 10);


                            urlConnection.disconnect();
                            // Closing the streams after disconnect can throw; that is logged and
                            // ignored so the next firing still gets scheduled.
                            urlConnection.getOutputStream().close();
                            urlConnection.getInputStream().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Caught exception" + Arrays.toString(e.getStackTrace()));
                        }

                        return true;
                    }
                });

                // The first watchdog firing is set for 40 s after the request begins.
                msg = handler.obtainMessage();
                msg.what = 0;
                if (!disableTimeOut) {
                    handler.sendMessageDelayed(msg, 1000 * 40);
                }

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);

                // A positive value from a subclass sends the body in chunks of that size; 0 keeps
                // the default buffering.
                if (getChuckedStreamingMode() != 0)
                    urlConnection.setChunkedStreamingMode(getChuckedStreamingMode());

                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());


                // Example with 250,000 chars: chunks start at 0, 102400 and 204800, the last is
                // 45,200 long, and progress is reported as 102400, 204800 and 250000 of 250000.
                if (_postString != null) {
                    int totalSize = _postString.length();
                    int offset= 0;
                    for (offset = 0; offset < totalSize; offset += BUFFER_SIZE) {
                        // The break only leaves the loop, so the writer is still closed below, and
                        // the status 3 set here makes the response code read below be skipped.
                        if (cancelled) {
                            // cancelled
                            _statusCode = 3;
                            break;
                        }

                        int length = BUFFER_SIZE;
                        if (offset + BUFFER_SIZE > totalSize) {
                            length = totalSize - offset;
                        }

                        if (length > 0) {
                            wr.write(_postString, offset, length);
                            wr.flush();
                            updateUploadProgress(length+offset ,totalSize);
                        }

                    }
                    wr.close();
                } else {
                    // With no post string, subclasses write the body themselves; the writer is not
                    // closed here.
                    writeOutputStream(wr);
                }

                if (_statusCode == 0)
                    _statusCode = urlConnection.getResponseCode();


                if (_statusCode == 200) {
                    // HttpURLConnection returns -1 when the length is unknown, and that value goes
                    // unchanged to the progress hooks.
                    int totalSize = urlConnection.getContentLength();
                    String contentType = urlConnection.getContentType();
                    // A download request that gets a JSON body, such as a server error, is read as
                    // text into _messageData instead of being written to the Uri.
                    if (avatar == null && (downloadUri == null || contentType.contains("application/json"))) {
                        InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
                        StringBuilder stringBuilder = new StringBuilder();
                        char[] chars = new char[BUFFER_SIZE];
                        int len = 0;
                        while ((len = reader.read(chars)) != -1) {
                            stringBuilder.append(chars, 0, len);
                            if (cancelled) {
                                _statusCode = 3;
                                break;
                            }
                            updateDownloadProgress(stringBuilder.length(), totalSize);

                        }
                        urlConnection.getInputStream().close();
                        // A cancel during the read leaves status 3, so the partial text is dropped
                        // and an empty string stored.
                        if (_statusCode == 200) {
                            success = true;
                            _messageData = stringBuilder.toString();
                        } else {
                            success = false;
                            _messageData = "";
                        }

                        dumpResponse();
                    } else if (avatar != null) {
                        _messageData = null;

                        InputStream in = urlConnection.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[BUFFER_SIZE];
                        int n;
                        // Unlike the other branches, this one sets success even after a cancel;
                        // run then sees status 3 and reports failure.
                        while (-1 != (n = in.read(buf, 0, buf.length))) {
                            bos.write(buf, 0, n);
                            if (cancelled) {
                                _statusCode = 3;
                                break;
                            }
                        }
                        avatar = bos.toByteArray();
                        urlConnection.getInputStream().close();
                        success = true;

                    } else {
                        _messageData = null;
                        InputStream in = urlConnection.getInputStream();
                        byte[] buf = new byte[BUFFER_SIZE];
                        int n;
                        int downloadSize = 0;
                        // Bytes are flushed to the content Uri as they arrive, and progress is
                        // counted in bytes against the content length.
                        OutputStream output = _context.getContentResolver().openOutputStream(downloadUri);


                        try {

                            while (-1 != (n = in.read(buf))) {

                                downloadSize = downloadSize + n;
                                output.write(buf, 0, n);
                                output.flush();
                                if (cancelled) {
                                    _statusCode = 3;
                                    break;
                                }
                                updateDownloadProgress(downloadSize, totalSize);

                            }


                        } catch (Exception ex) {
                            // I/O error while downloading
                            _statusCode = 4;
                            // The status 4 set above makes the finally block treat the download as
                            // failed before the exception reaches run.
                            throw ex;

                        } finally {
                            output.close();
                            // Any non-200 status, including 3 after a cancel, calls deleteFile so
                            // a subclass can remove the partial content.
                            if (_statusCode != 200) {

                                Log.v(getClass().getName(), "failed to download ");
                                success = false;
                                deleteFile();

                            } else {
                                Log.v(getClass().getName(), "success to  download ");
                                success = true;
                            }
                        }

                        urlConnection.getInputStream().close();
                    }

                } else {
                    Log.v(getClass().getName(), "execute ; statusCode =" + _statusCode);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.e(getClass().getName(), "execute ; Error!!!!!!!!!!!!!!!!!!!! OUT OF MEMORY!!!!!!!!!!!!!!!!!!!!!", e);
                success = false;
                // out of memory
                _statusCode = 5;
            } finally {
                // Removing every pending what 0 message stops the watchdog, including the repeats
                // it scheduled for itself.
                handler.removeMessages(msg.what);
                urlConnection.disconnect();

            }

            return success;
        }
    }

    /**
     * Subclasses return a positive chunk size to enable chunked streaming; 0 disables it.
     */
    protected int getChuckedStreamingMode() {
        return 0;
    }

    protected void writeOutputStream(Writer wr) throws Exception {

    }

    /**
     * Called after a Uri download ends with a non-200 status; empty here.
     */
    protected void deleteFile() {

    }

    protected void dumpPost() {
        String postText = _postString;
        if (postText != null) {
            // (?i) makes the key match case-insensitive; values of word and punctuation characters
            // other than &, up to the first quote, are masked, so "password":"abc1" is logged as
            // "password":"****".
            Pattern r = Pattern.compile("\"(?i)(password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\"");
            Matcher m = r.matcher(postText);
            postText = m.replaceAll("\"$1\":\"****\"");
        }

        Log.v(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + postText);
    }

    protected void dumpResponse() {

        String responseText = (String) _messageData;
        // This pattern also allows whitespace around the colon, as in "username" : "x"; it is
        // called only from the text branch, where _messageData has just been set to a String.
        Pattern response = Pattern.compile("\"(?i)(password|username)\"\\s*:\\s*\"[\\w\\p{Punct}&&[^&]]*?\"");
        Matcher subResponse = response.matcher(responseText);
        responseText = subResponse.replaceAll("\"$1\":\"****\"");
        Log.v(getClass().getName(), "execute ; response =" + responseText);


    }

    /**
     * Reads an Apache HttpResponse entity as a string; execute does not use it.
     */
    protected String getResponse(HttpResponse httpResponse) throws IOException {
        return EntityUtils.toString(httpResponse.getEntity());
    }

    /**
     * Both progress hooks run on the worker thread and do nothing here; subclasses must post to
     * the main thread themselves to touch UI.
     */
    public void updateDownloadProgress(int downloadSize, int totalSize) {

    }
    public void updateUploadProgress(int uploadSize, int totalSize) {

    }


    protected String getChunckedResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();


        InputStream instream = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];

        // Requires a Content-Length header, parsed as the total passed to updateDownloadProgress.
        Header[] headers = response.getHeaders("Content-Length");
        Header contentLength = headers[0];
        int totalSize = Integer.parseInt(contentLength.getValue());
        int downloadedSize = 0;
        int numBytesRead = 0;


        if (entity != null) {

            instream = entity.getContent();

            try {
                do {
                    numBytesRead = instream.read(buf);
                    if (numBytesRead > 0) {

                        bytes.write(buf, 0, numBytesRead);
                        downloadedSize = downloadedSize + numBytesRead;

                        // On cancel the buffer is cleared, so the method returns an empty string
                        // with status 3.
                        if (cancelled) {
                            bytes.reset();
                            _statusCode = 3;
                            break;
                        }
                        updateDownloadProgress(downloadedSize, totalSize);
                    }

                } while (numBytesRead > 0);
            } finally {
                instream.close();
            }
        }

        return bytes.toString();

    }


    /**
     * Returns the status code boxed as an Integer, for example 6 with no connection or a server
     * resultCode stored by getJasonObject.
     */
    protected Object setError() {
        return _statusCode;
    }

    protected Object setResult() {
        return _messageData;
    }

    /*
    * Cancels the request:
    * 1. removes the listener
    * 2. execute() stops transferring and sets the status code to 3
    * */
    public void cancelRequest() {
        // Clearing the listener means the posted callbacks only notify the network manager.
        cancelled = true;
        _listener = null;
    }

    public ITMRequest getListener() {
        return _listener;
    }


    /**
     * Parses _messageData as a JSON array and checks the first element; for [{"resultCode":45}] it
     * stores 45 in _statusCode and returns null, so callers treat null as a server error.
     */
    protected JSONObject getJasonObject() throws Exception {


        JSONArray jsonArray = new JSONArray((String) _messageData);

        JSONObject json = jsonArray.getJSONObject(0);
        int result = json.getInt("resultCode");


        if (result != 0) {

            _statusCode = result;

            // result code 45: user disabled
            if (_statusCode == 45) {
                if (CommonUtils.getInstance(_context).getSupportIpMessaging()) {
                    handleUserDisabled();
                }

            }

            json = null;
        }
        return json;
    }

    /**
     * Runs the user-updates request's execute directly on the current thread, so it gets no
     * retries, no watchdog-free start and no main-thread callbacks; otherwise it logs the user
     * out.
     */
    protected void handleUserDisabled() {
        FlavorConfig fc = new FlavorConfig();
        if (fc.isNeedAppSettings()) {
            try {

                TMNetworkManager.getInstance().getUserUpdatesRequest(_context, null).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logout();
        }

    }

    public boolean isCancelled() {
        return cancelled;
    }


    protected void logout() {
        CommonUtils.logout();
    }

    public boolean workSerial() {
        return false;
    }

    /**
     * One attempt by default; subclasses return more to have run retry with 5 s pauses.
     */
    public int getNumberOfTries() {
        return 1;
    }

    /**
     * Called before the request method is set; subclasses override it to replace these JSON and
     * form-encoding headers.
     */
    protected void addCustomHeaders(HttpURLConnection urlConnection) {

        urlConnection.addRequestProperty("Accept", "application/json");
        urlConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
    }

}
