/*
 * Holds one DLC request (id, config text, priority and force flag) in a JSON object. DLC writes it
 * into the downloader intent with toString, and deserialize rebuilds it from that text. Values
 * missing from the object are read back through the getters as the static defaults.
 */
package com.lantatra.dlc;

import com.mivofen.ane.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCData {
  static public String DEFAULT_ID       = "default";
  static public String DEFAULT_CONFIG   = "{}";
  static public int DEFAULT_PRIORITY    = 0;

  private JSONObject data;

  /**
   * A null config becomes "{}". A null id is put as null, which org.json treats as removing the
   * key, so getId later returns "default".
   */
  public DLCData( String dlcId, String dlcConfig, final int priority, final boolean forceUpdate) {
    data = new JSONObject();

    try {
      String config = dlcConfig != null ? dlcConfig : DEFAULT_CONFIG;
      if (dlcId == null) {
        Extension.debug("id is null, %s will be used instead", DEFAULT_ID);
      }

      data.put("id", dlcId);
      data.put("config", config);
      data.put("priority", priority);
      data.put("forceUpdate", forceUpdate);

    } catch (JSONException e) {
      Extension.warn(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Maps null to "default"; DLC applies it so that lookups and stored entries agree on the id.
   */
  public static String generateId(String id) {
    String generatedId = id;
    if (generatedId == null) {
      generatedId = DEFAULT_ID;
    }
    return generatedId;
  }

  public String getId() {
    return data.optString("id", DEFAULT_ID);
  }

  public String getConfig() {
    return data.optString("config", DEFAULT_CONFIG);
  }

  public int getPriority() {
    return data.optInt("priority", DEFAULT_PRIORITY);
  }

  public boolean forceUpdate() {
    return data.optBoolean("forceUpdate", false);
  }

  public JSONObject getData() {
    return data;
  }

  public String toString() {
    return data.toString();
  }

  /**
   * Unlike the getters, it requires all four fields with the right types. A missing or mistyped
   * field, or text that is not JSON, is logged and null is returned.
   */
  public static DLCData deserialize(String jsonString) {
    DLCData r = null;
    try {
      JSONObject data = new JSONObject(jsonString);

      String id = data.getString("id");
      String config = data.getString("config");
      int priority = data.getInt("priority");
      boolean forceUpdate = data.getBoolean("forceUpdate");

      r = new DLCData( id, config, priority, forceUpdate);
    } catch (JSONException e) {
      Extension.warn(e.getMessage());
      e.printStackTrace();
    }

    return r;
  }
}
