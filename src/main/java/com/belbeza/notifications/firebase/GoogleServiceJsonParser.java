/*
 * Reads google-services.json from the app's assets and turns it into FirebaseOptionsValues. The
 * file is read whole into a string and parsed with Gson into nested maps and lists. The sender id,
 * database URL, project id and storage bucket come from project_info, while the API key and app id
 * come from the first client entry. Any failure yields null instead of an exception.
 */
package com.belbeza.notifications.firebase;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.belbeza.notifications.NotificationService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

public class GoogleServiceJsonParser
{
    public GoogleServiceJsonParser()
    {

    }

    /**
     * Unchecked casts over Gson's untyped output; a wrong shape surfaces later as
     * ClassCastException, caught in serviceInAssets.
     */
    private ArrayList<Map<String, Object>> arr(Object object) { return (ArrayList<Map<String, Object>>) object; }
    private Map<String, Object> obj(Object object) { return (Map<String, Object>) object; }

    //Loads google-services.json from Assets and parses it
    //Returns null if the file is missing or can't be parsed
    public FirebaseOptionsValues serviceInAssets(Context context)
    {
        String fileName = "google-services.json";

        FirebaseOptionsValues values = null;
        try
        {
            InputStream is = context.getAssets().open(fileName);
            NotificationService.log(Log.DEBUG, "Found " + fileName + ". Trying to parse it.");
            // The \A delimiter makes the first token the whole stream; an empty file throws on
            // next and is caught below.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            try
            {
                values = generateValuesFromJson(s.next());
            }
            finally
            {
                // Closing the scanner also closes the asset stream.
                s.close();
            }

        }
        catch (FileNotFoundException fnf)
        {
            NotificationService.log(Log.DEBUG, "No google-service.json file found in assets to parse");
        }
        catch(Exception ex)
        {
            NotificationService.log(Log.ERROR, "Error parsing google-service.json");
            ex.printStackTrace();
        }

        return values;
    }

    private FirebaseOptionsValues generateValuesFromJson(String jsonString)
    {
        Gson gson = new Gson();
        Map<String, Object> googleService = gson.fromJson(jsonString, Map.class);
        Map<String, Object> projectInfo = obj(googleService.get("project_info"));

        ArrayList<Map<String, Object>> client = arr(googleService.get("client"));
        // project_number supplies the GCM sender id.
        FirebaseOptionsValues values = new FirebaseOptionsValues(
                getApiKey(client),
                getAppId(client),
                (String) projectInfo.get("project_number"),
                (String) projectInfo.get("firebase_url"),
                (String) projectInfo.get("project_id"),
                (String) projectInfo.get("storage_bucket")
        );

        NotificationService.log(Log.DEBUG, "Firebase Options Values loaded for project: " + values.ProjectId);

        return values;
    }

    private String getApiKey(ArrayList<Map<String, Object>> client)
    {
        // Only the first client and its first api_key entry are used; an empty list throws and
        // ends as null.
        return (String) arr(client.get(0).get("api_key")).get(0).get("current_key");
    }

    private String getAppId(ArrayList<Map<String, Object>> client)
    {
        return (String) obj(client.get(0).get("client_info")).get("mobilesdk_app_id");
    }
}
