/*
 * Sends the results of a service's downloadable-content work as broadcast Intents whose action is
 * the event name. Every public overload funnels into one private dispatchEvent, filling the fields
 * it lacks with null or 0, so each broadcast always carries the same seven extras. fatalError logs
 * the message through Extension.warn before it dispatches. Extra event data travels as a JSON
 * string built by generateEventData.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Intent;

import com.mivofen.ane.Extension;

import java.util.Map;

import org.json.JSONObject;

public class ServiceBroadcaster {
    
    /**
     * Captured once in the constructor and sent as the sourcePackage extra, so receivers can tell
     * which package sent the broadcast.
     */
    private String sourcePackage;
    private Service service;
    
    public ServiceBroadcaster(Service service) {
        this.service = service;
        this.sourcePackage = service.getPackageName();
    }
    
    public void dispatchEvent(String eventName, String errorMessage, int errorCode) {
        dispatchEvent(eventName, errorMessage, errorCode, null, null, null, null);
    }
    
    public void dispatchEvent(String eventName, String errorMessage, int errorCode, String dlcId) {
        dispatchEvent(eventName, errorMessage, errorCode, null, null, dlcId, null);
    }
    
    /**
     * Success-style overload: errorMessage is null and errorCode is 0, which is how receivers can
     * tell it apart from an error event.
     */
    public void dispatchEvent(String eventName, String relativeFilename, String absoluteFilename, String dlcId) {
        dispatchEvent(eventName, null, 0, relativeFilename, absoluteFilename, dlcId, null);
    }
    
    public void dispatchEvent(String eventName, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> additionalData) {
        dispatchEvent(eventName, null, 0, relativeFilename, absoluteFilename, dlcId, additionalData);
    }
    
    private void dispatchEvent(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> additionalData) {
        Intent intent = new Intent(eventName);
        intent.putExtra("sourcePackage", sourcePackage);
        intent.putExtra("relative_filename", relativeFilename);
        intent.putExtra("absolute_filename", absoluteFilename);
        intent.putExtra("error_message", errorMessage);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("dlc_id", dlcId);
        // Always sent as a string, "{}" when there is no extra data, so receivers never get a
        // missing data extra.
        intent.putExtra("data", generateEventData(additionalData));
        // Sent through the owning service, so delivery depends on that service's context being
        // valid.
        service.sendBroadcast(intent);
    }
    
    public void fatalError(String eventName, String errorMessage, int errorCode, String dlcId) {
        fatalError(eventName, errorMessage, errorCode, null, null, dlcId, null);
    }
    
    public void fatalError(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId) {
        fatalError(eventName, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId, null);
    }
    
    /**
     * The warning is logged before the broadcast is sent, so the log entry appears even when
     * nobody receives the event.
     */
    public void fatalError(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> additionalData) {
        Extension.warn(errorMessage);
        dispatchEvent(eventName, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId, additionalData);
    }
    
    public static String generateEventData() {
        return generateEventData(null);
    }
    
    public static String generateEventData(Map<String, Object> additionalData) {
        JSONObject data;
        // A null map gives an empty object, "{}".
        if (null == additionalData) {
            data = new JSONObject();
        } else {
            data = new JSONObject(additionalData);
        }
        return data.toString();
    }
}
