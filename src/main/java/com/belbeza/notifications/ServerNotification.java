/*
 * Sends fire-and-forget HTTP tracking requests for push and local notifications through one shared
 * instance. sendPushTracking and trackEDMSLocalNotification read app and device identifiers from
 * ContextUtils and hand a GET to sendGetRequest on AsyncTask's executor, which keeps network work
 * off the calling thread. sendGetRequest and sendPostRequest build the URL or form body, open an
 * HttpURLConnection with 10-second timeouts and close the response unread. They log any
 * IOException instead of throwing it, so callers never learn whether a request failed.
 */
package com.belbeza.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.belbeza.utils.ContextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerNotification {
    
    /**
     * Event codes meant for the event_cd parameter of sendPushTracking.
     */
    public static final String TRACK_EVENT_CD_SEND = "SEND_PUSH";
    public static final String TRACK_EVENT_CD_OPEN = "OPEN_PUSH";
    
    private static final String TRACKPUSH_URL = "http://push-tracking.example/save_pushes.php";
    private static final String TRACK_SCHEDULE_LOCAL_URL = "http://events.example/events/local/send";
    
    /**
     * Created eagerly, so get() normally returns this instance, and the private constructor keeps
     * other code from making more.
     */
    private static ServerNotification instance = new ServerNotification();
    private ServerNotification ()
    {}
    
    public static ServerNotification get()
    {
        if (instance == null)
        {
            instance = new ServerNotification();
        }
        
        return instance;
    }
    
    public void sendNewRegistration(Context context, String gcmID) {
        
        NotificationService.log(Log.WARN, "sendNewRegistration has been deprecated.");
    }
    
    /**
     * Takes strParams as alternating name and value entries and appends each pair as a query
     * parameter. A trailing unpaired entry is ignored.
     */
    public void sendGetRequest(String strUrl, String... strParams)
    {
        try {
            Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
            
            for (int i = 1; i < strParams.length; i+=2)
            {
                uriBuilder.appendQueryParameter(strParams[i-1], strParams[i]);
            }
            
            URL url = new URL(uriBuilder.build().toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            // Opening the input stream makes the request and waits for the response. The body is
            // closed unread because only the request itself matters.
            urlConnection.getInputStream().close();
            urlConnection.disconnect();
            
            NotificationService.log(Log.DEBUG, "GET URL: " + strUrl);
            
        } catch (IOException e) {
            NotificationService.log(Log.WARN, e.getMessage(), e);
        }
    }
    
    /**
     * Each row of strParams must hold a name at index 0 and a value at index 1. The pairs are sent
     * as a UTF-8 form-encoded body.
     */
    public static void sendPostRequest(String strUrl, String[][] strParams)
    {
        
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            
            List<Pair<String,String>> nameValuePairs = new ArrayList<Pair<String,String>>();
            for( int i = 0 ; i < strParams.length ; i++ ){
            	nameValuePairs.add( new Pair<String, String>(strParams[i][0], strParams[i][1]) );
            }
            
            // The body is written and its streams closed before the response is requested, and it
            // goes out with the request when getInputStream is called.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(nameValuePairs));
            writer.flush();
            writer.close();
            os.close();
            
            urlConnection.connect();
            urlConnection.getInputStream().close();
            urlConnection.disconnect();
            
            NotificationService.log(Log.DEBUG, "POST URL: " + strUrl);
            
        } catch (IOException e) {
            NotificationService.log(Log.WARN, e.getMessage(), e);
        }
    }
    
    /**
     * Joins pairs as name=value separated by '&' and URL-encodes both sides in UTF-8.
     */
    private static String getQuery(List<Pair<String,String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String,String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
    
    public void sendPushTracking(final Context context, final String pushID, final String eventCd) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ContextUtils utils = ContextUtils.get(context);
                // Identifiers are looked up on the background thread when the runnable runs, not
                // when sendPushTracking is called.
                sendGetRequest(TRACKPUSH_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "pushid", pushID, "event_cd", eventCd);
            }
        };
        
        AsyncTask.execute(r);
    }
    
	public void trackEDMSLocalNotification(final Context context, Map<String, Object> data) {
        // The event type id is read from the map on the caller's thread and copied into a final
        // local, so the runnable keeps that value even if data changes later. It stays null when
        // the key is absent.
        String tmpEventTypeId = null;
        
        if (data.containsKey("eventTypeId")){
        	tmpEventTypeId = data.get("eventTypeId").toString();
        }
        
        final String eventTypeId = tmpEventTypeId;
        
        Runnable r = new Runnable() {
			@Override
            public void run() {
                ContextUtils utils = ContextUtils.get(context);
                sendGetRequest(TRACK_SCHEDULE_LOCAL_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "idfa", utils.getAdvertisingId(), "eventTypeId", eventTypeId);
            }
        };
        
        AsyncTask.execute(r);
    }
}
