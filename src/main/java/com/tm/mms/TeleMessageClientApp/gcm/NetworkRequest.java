/*
 * Wraps one HTTP call and its parsed reply. A caller sets url plus either form params or a raw
 * postString, then runs executeSynchroniously, or executeAsynchroniously, which runs it on a
 * worker thread and reports back through a Handler. The caller then reads result and resultType
 * from the same object. The reply body is tried as a JSON object, then a JSON array, then the last
 * JSON object found inside mixed text, and otherwise kept as a string; a request failure stores
 * the Exception instead. The extract helpers walk a parsed JSONObject depth-first to find a key,
 * and a static globalHttpClient, when set, is shared by requests instead of a per-call client.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkRequest {

    /**
     * Tells callers how to cast result: JSONObject and JSONArray mean org.json values, STRING the
     * raw body text, ERROR the caught Exception.
     */
    static public enum ResultType {
        JSONObject,JSONArray,STRING,ERROR,NULL
    }
 
    //this interface should be implemented by all entities that want to be notified once network request is finished
    static public interface NetworkRequestListner {
        
        /**
         * Called on the thread whose Looper the Handler in executeAsynchroniously is bound to,
         * with the same NetworkRequest whose result and resultType have just been filled.
         */
        public void onRequestDidFinish(NetworkRequest request);
    }
    
    public ArrayList<NameValuePair> params;//parameters of the query to be executed
    public String                   url;//string with the url of the query
    public Object                    result;//JSONObject, JSONArray, String or Exception, the result of the network operation
    public  ResultType               resultType;	//flag that denotes the result type of the network request
    public String                    postString;//body sent on POST when no params are set
    public int                       tag=0;//meaningless value accessible to anyone. can be used to store integer for any means (for example: threat ID, error ID, etc)
    
    /**
     * When null, each executeSynchroniously call builds its own DefaultHttpClient and shuts it
     * down afterwards; when set, it is reused and left open.
     */
    public static HttpClient globalHttpClient = null;	//global HttpClient object to be used for all outgoing requests 
    
    /**
     * Read when the completion message is handled, not when the thread starts, so setting it to
     * null before then suppresses the callback.
     */
    public NetworkRequestListner listner; // The object that will be notified of result
    
    public NetworkRequest(String requestURL){
        url = requestURL; // Set the url the network object will execute
    }
    
    public NetworkRequest(String requestURL,ArrayList<NameValuePair> requestParams){
        url = requestURL; // Set the url the network object will execute
        params = requestParams;
    }
    /**
     * Creates the list lazily, so a request built with the one-argument constructor gets params
     * only after the first call; duplicate keys are kept and all of them are sent.
     */
    public void addParam(String key,String Value){
        
        if (params==null){
            params = new ArrayList<NameValuePair>();
        }
        
        params.add( new BasicNameValuePair(key, Value));
    }
    
    /**
     * Blocks the calling thread until the reply is read, then returns this for chaining. Nothing
     * is thrown: failures end up in result as an Exception with type ERROR. If the reply has no
     * entity, result and resultType keep whatever values they had before.
     */
    public NetworkRequest executeSynchroniously(boolean POST) {
        
        Log.d("APP:Network",String.format("start(%s)",url));
        
        HttpClient      httpclient ;
        
        if(globalHttpClient != null ){
        		httpclient = globalHttpClient; //apache HTTPClient
        }else{
        		httpclient = new DefaultHttpClient(); //apache HTTPClient
        }
        
        // Works on a copy, so the url field stays as given for the log lines and for a later call.
        String currentURL = url;
        
        if (        (POST == false)
                &&  (params != null)
           ){ 
            
                String paramString = "";
                for (NameValuePair param : params) {
                    paramString = paramString + param.getName()+"="+Uri.encode(param.getValue())+"&";
                }

                // Drops the trailing '&' left by the loop.
                if (paramString.length() > 0){
                    paramString = paramString.substring(0, paramString.length()-1);
                }

                // Uses '&' when the url already carries a query, so its existing parameters are
                // kept.
                if (currentURL.contains("?")){
                    currentURL = currentURL + "&" + paramString;
                }
                else{
                    currentURL = currentURL + "?" + paramString;
                }
            
        }

        // Built on every call but sent only when POST is true; a GET uses a separate HttpGet on
        // the same currentURL, which for POST is the unmodified url.
        HttpPost http = new HttpPost(currentURL);

        if (POST == true){

            // Form params take precedence over postString; with neither set, the POST goes out
            // with no body.
            if (params != null){
                try {
                    http.setEntity(new UrlEncodedFormEntity(params));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
            else if (postString != null){
               
                try {
                    
                    // The raw body, such as the JSON array made by postObjectInArray, is sent as
                    // UTF-8 text.
                    StringEntity stringEntity = new StringEntity(postString, "UTF-8");
                    http.setEntity(stringEntity);
                    
                }
                catch (java.nio.charset.UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }

        HttpResponse httpResponse;
        try {
            // An exception from execute, from reading the content or from closing the stream lands
            // in the outer catch and becomes an ERROR result; parsing failures are handled by the
            // inner catches.
            httpResponse = httpclient.execute(POST ? http : new HttpGet(currentURL));
            HttpEntity resultEntity = httpResponse.getEntity();

            if (resultEntity != null) {
                InputStream instream = resultEntity.getContent();
                // The whole body is read into memory before any parsing is tried.
                String resultString = convertStreamToString(instream);
                
                
                
                Log.i("APP:Network",String.format("end(%s):%s",url,resultString));
                
                // Parsing falls through four levels in turn: JSONObject, then JSONArray, then a
                // tokener scan, then the raw text as STRING.
                try {
                    result = new JSONObject(resultString);
                    resultType = ResultType.JSONObject;
                }
                catch (Exception x) {

                    try {
                        result = new JSONArray(resultString);
                        resultType = ResultType.JSONArray;
                    }
                    catch (Exception y) {

                        // The result is not a "pure json" (for example a json
                        // object followed by other text), so we try to cut
                        // the json valid part, using the JSONTokener.
                        try {
                            
                            JSONObject jsonRes = null;
                            // Reads values one after another. A JSONObject overwrites jsonRes, any
                            // other value (array, number, bare word, null) raises
                            // ClassCastException and is skipped, and a parse error advances one
                            // character and retries. The last object seen wins, e.g. x {"a":1}
                            // {"b":2} leaves {"b":2}.
                            JSONTokener jsonTokener = new JSONTokener(resultString);
                            while ( jsonTokener.more() ) {
                                
                                try {
                                    jsonRes =(JSONObject) jsonTokener.nextValue();
                                }
                                catch (ClassCastException z) {}
                                catch (Exception z) {
                                    jsonTokener.next();
                                }
                            } 
                            
                            if (jsonRes != null){
                                
                                result = jsonRes;
                                resultType = ResultType.JSONObject;
                            }
                            else {
                                
                                // Thrown only to reach the catch below, which keeps the body as a
                                // plain string when the scan found no object.
                                throw new JSONException("Not parsable");
                            }
                        }
                        catch (Exception z) {

                            result = resultString;
                            resultType = ResultType.STRING;
                        }
                    }
                }
                
                // Close the InputStream
                instream.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        	  Log.i("APP:Network",String.format("error(%s)",url));
            result = e;
            resultType = ResultType.ERROR;
        }
        
        // Only a client made for this call is shut down; the shared global one stays open for
        // other requests.
        if (httpclient != globalHttpClient) {
            httpclient.getConnectionManager().shutdown();
        }
        
        Log.i("APP:Network",String.format("before return, end(%s):%s",url,result));
        
        
        return this;
    }
    
    //execute the network request asynchronously. Notify the NetworkRequestListner object used once network request completed
    public void executeAsynchroniously(boolean POST,NetworkRequestListner requestListner) {
        
        listner = requestListner;
        
        final NetworkRequest request = this;
        
        // The Handler is bound to the calling thread's Looper, so this method must be called from
        // a thread that has one (the main thread does), and the listener runs on that thread.
        final Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                
            	if (listner != null){
            		listner.onRequestDidFinish((NetworkRequest) msg.obj);
            	}
            }
        };

        Thread thread = new Thread(new Runnable() {

            public void run() {

                // The blocking call runs on this worker thread; the message's obj carries this
                // request back to the Handler's thread, where the listener reads result.
                executeSynchroniously(POST);
                handler.sendMessage(handler.obtainMessage(1, request));
            }
        });

        thread.start();
    }

    /**
     * Blocks the caller while the whole image is fetched and decoded. Any failure, including a
     * malformed URL, yields null rather than an exception.
     */
    public static Drawable synchDownloadImageFromURL(String imageURL){
        
        Drawable draw = null;
        
        try {
            URL url = new URL(imageURL);
            // A content object that is not an InputStream throws ClassCastException, which the
            // catch below turns into a null result.
            InputStream is = (InputStream)url.getContent();
            try {
                draw = Drawable.createFromStream(is, "src");
            }
            finally {
                is.close();
            }
        } 
        catch(Exception e) {
            return draw;
        }
        
        return draw;
    }

    /**
     * Same Looper rule as executeAsynchroniously. The download runs on a new thread and the
     * Drawable is set on the Looper thread; when it is null, because the download failed, the
     * view's image is cleared.
     */
    public static void asynchDownloadImageToImageView(final ImageView imageView,final String url){

        final Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                
                if (imageView != null)
                    imageView.setImageDrawable( (Drawable)msg.obj );
            }
        };

        Thread thread = new Thread(new Runnable() {

            public void run() {

                Drawable draw = synchDownloadImageFromURL(url);
                handler.sendMessage(handler.obtainMessage(1, draw));
            }
        });

        thread.start();
    }
            
    /*
     * To convert the InputStream to String we use the
     * BufferedReader.readLine() method. We iterate until the BufferedReader
     * return null which means there's no more data to read. Each line will
     * appended to a StringBuilder and returned as String.
     */
    private static String convertStreamToString(InputStream is) {

        // Decodes with the platform default charset. Line endings are normalised: each line read
        // gets a '\n', so "a\r\nb" becomes "a\nb\n". On an IOException the text read so far is
        // returned, and the stream is closed in every case.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    /**
     * Casts result directly, so a result that is an array, string or exception throws
     * ClassCastException here; a null result passes the cast, and the search then returns null.
     */
    public JSONArray extractJSONArray(){
        
        return extractJSONArray((JSONObject)result);
    }
    
    /**
     * Depth-first search in the order obj.keys() yields the keys. At each key an array value is
     * returned at once, an object value is searched recursively, and other values are skipped.
     * Returns null when no array exists or on any exception, such as a null obj.
     */
    public JSONArray extractJSONArray(JSONObject obj){
        
        try {
            
            Iterator<String> keysIter = obj.keys();
            
            while (keysIter.hasNext()){
                
                String key = keysIter.next();
                
                JSONArray arr = obj.optJSONArray(key); //Looking for first array
                
                if (arr != null){
                    return arr;
                }
                else{
                    
                    JSONObject innerObj = obj.optJSONObject(key);
                    if (innerObj != null){
                        
                        arr = extractJSONArray(innerObj);
                        
                        if (arr != null){
                            return arr;
                        }
                    } 
                }
            }
        }
        catch (Exception x){
            return null;
        }
        
        
        return null;
    }
    
    /**
     * Same cast rule as the no-argument extractJSONArray.
     */
    public JSONArray extractJSONArray(String wantedKey){
        
        return extractJSONArray((JSONObject)result, wantedKey);
    }
    
    /**
     * Returns the first array stored under wantedKey, searching depth-first. A wantedKey entry
     * that is not an array does not count as a match, and if its value is an object that object is
     * still searched. E.g. {"a":{"list":[1]},"list":[2]} gives [1] when key a comes first.
     */
    public JSONArray extractJSONArray(JSONObject obj, String wantedKey){
        
        try {
            
            Iterator<String> keysIter = obj.keys();
            
            while (keysIter.hasNext()){
                
                String key = keysIter.next();
                
                if (key.equals(wantedKey)){
                    JSONArray arr = obj.optJSONArray(key);
                    
                    if (arr != null){
                        return arr;
                    }
                }
                
                JSONObject innerObj = obj.optJSONObject(key);
                
                if (innerObj!= null){
                    
                    JSONArray arr = extractJSONArray(innerObj,wantedKey);
                    
                    if (arr != null){
                        return arr;
                    }
                }
            }
        }
        catch (Exception x){
            return null;
        }
        
        
        return null;
    }
    
    /**
     * Same cast rule as the no-argument extractJSONArray.
     */
    public JSONObject extractJSONObject(String wantedKey){

        return extractJSONObject((JSONObject)result, wantedKey);
    }

    /**
     * Descends only into object values. A matching key is returned only when its value is an
     * object, and it is returned before its own contents are searched, so the shallower match wins
     * within a branch. Returns null when nothing matches or on any exception.
     */
    public JSONObject extractJSONObject(JSONObject obj, String wantedKey){

        try {

            Iterator<String> keysIter = obj.keys();

            while (keysIter.hasNext()){

                String key = keysIter.next();
                JSONObject innerObj = obj.optJSONObject(key);

                if (innerObj != null){
                    
                    if ( key.equals(wantedKey) ) {
                    
                        return innerObj;
                    }
                    
                    innerObj = extractJSONObject(innerObj, wantedKey);
                    if (innerObj != null){
                        
                        return innerObj;
                    } 
                }
            }
        }
        catch (Exception x){
            return null;
        }


        return null;
    }
    
    /**
     * Returns the value of the first wantedKey met depth-first, as text: optString turns numbers,
     * booleans and nested values into strings. Null means no key matched or an exception occurred.
     */
    public String extractString(JSONObject obj, String wantedKey){
        
        try {
            
            Iterator<String> keysIter = obj.keys();
            
            while (keysIter.hasNext()){
                
                String key = keysIter.next();
                
                if (key.equals(wantedKey)){
                    String val = obj.optString(key);
                    
                    if (val != null){
                        return val;
                    }
                }
                
                JSONObject innerObj = obj.optJSONObject(key);
                
                if (innerObj!= null){
                    
                    String val = extractString(innerObj,wantedKey);
                    
                    if (val != null){
                        return val;
                    }
                }
            }
        }
        catch (Exception x){
            
            return null;
        }
        
        
        return null;
    }
    
    /**
     * Returns optInt of the first matching key, which is 0 when the value cannot be read as a
     * number. -1 doubles as the not-found result, so a nested search ends the scan only when it
     * returns something other than -1, and a stored -1 lets the scan go on to later keys.
     */
    public int extractInt(JSONObject obj, String wantedKey){
        
        try {
            
            Iterator<String> keysIter = obj.keys();
            
            while (keysIter.hasNext()){
                
                String key = keysIter.next();
                
                if (key.equals(wantedKey)){
                    
                    return obj.optInt(wantedKey);
                }
                
                JSONObject innerObj = obj.optJSONObject(key);
                
                if (innerObj!= null){
                    
                    int val = extractInt(innerObj,wantedKey);
                    if (val != -1){
                        return val;
                    }
                }
            }
        }
        catch (Exception x){
            
            return -1;
        }
        
        
        return -1;
    }

    /**
     * Returns optBoolean of the first wantedKey at this level, which is false for values that are
     * neither booleans nor true/false text. A nested result ends the search only when true, so a
     * nested false lets later keys be checked. False also covers not found and any exception.
     */
    public boolean extractBoolean(JSONObject obj, String wantedKey){

        try {

            Iterator<String> keysIter = obj.keys();

            while (keysIter.hasNext()){

                String key = keysIter.next();

                if (key.equals(wantedKey)){

                    return obj.optBoolean(wantedKey);
                }

                JSONObject innerObj = obj.optJSONObject(key);

                if (innerObj!= null){

                    if (extractBoolean(innerObj,wantedKey)){
                        return true;
                    }
                }
            }
        }
        catch (Exception x){

            return false;
        }


        return false;
    }

    /**
     * putOpt skips a null value, so a null userName or password yields an object without that
     * field. Exceptions are swallowed, and obj keeps whatever was added before them.
     */
    public static void putAuthDetailsInJSONObject(JSONObject obj, String userName,String password ){

        try {

            
            obj.putOpt("class", "telemessage.web.services.AuthenticationDetails");	//class type
            obj.putOpt("username", userName);//user name to login as
            obj.putOpt("password", password);//password to login as 	
          
        }
        catch (Exception x) {
            
        }
    }
    
    /**
     * The date field holds the time this method runs, in milliseconds since the epoch. As with
     * putAuthDetailsInJSONObject, a null name or value is simply left out.
     */
    public static JSONObject createUserField(String name, String value) {

        JSONObject obj = new JSONObject();

        try {
            
            obj.putOpt("class", "telemessage.web.services.UserField");
            obj.putOpt("date", new Date().getTime());
            obj.putOpt("name", name);
            obj.putOpt("value", value);
        }
        catch (Exception x) {

        }


        return obj;
    }
    
    /**
     * Serialises obj as a one-element JSON array into postString, e.g. {"a":1} becomes [{"a":1}].
     * executeSynchroniously sends it only for POST and only when params is null.
     */
    public void postObjectInArray(Object obj){
        
        JSONArray arr = new JSONArray();
        arr.put(obj);
        
        postString = arr.toString();
    }
}
