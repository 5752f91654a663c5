/*
 * A positioned note on a page, with bounds, quoted text, note body, icon, color, visibility, a
 * location string and timestamps. toJson and fromJson convert arrays of annotations to a compact
 * JSON array with one-letter keys and back. Points and rectangles are stored as space-separated
 * numbers. A JSON error in either direction is logged and yields an empty string or empty array
 * instead of an exception.
 */
package com.ralralio.common.document;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.ralralio.common.utility.ValueParser;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextAnnotation {
  public enum Icon {
    TEXT,
    GRAPHIC,
    WEB
  }
  
  public float posX;
  public float posY;
  public int color;
  public UUID uuid;
  public RectF bounds;
  public String text;
  public String note;
  public Icon icon;
  public String location;
  public boolean visible;
  public long createdTime;
  public long modifiedTime;
  
  /**
   * Defaults are a yellow color, a random UUID, empty bounds and strings, the TEXT icon, visible
   * and zero timestamps. fromJson starts from these and overwrites them.
   */
  public TextAnnotation() {
    color = Color.rgb(250, 230, 90); // yellow
    uuid = UUID.randomUUID();
    bounds = new RectF();
    text = "";
    note = "";
    icon = Icon.TEXT;
    location = "";
    visible = true;
    createdTime = 0;
    modifiedTime = 0;
  }
  
  public static String toJson(TextAnnotation[] annotations) {
    String result;
    try {
      JSONArray array = new JSONArray();
      for(TextAnnotation note : annotations) {
        JSONObject obj = new JSONObject();
        // The keys are u uuid, a position, r bounds, t text, b note, i icon ordinal, c color, s
        // visibility as 1 or 0, l location, z created and m modified. Example: position (10.5, 20)
        // becomes "10.5 20.0".
        obj.put("u", note.uuid.toString());
        obj.put("a", new StringBuilder(32).append(note.posX).append(' ').append(note.posY).toString());
        obj.put("r", new StringBuilder(64).append(note.bounds.left).append(' ').append(note.bounds.top).append(' ')
            .append(note.bounds.right).append(' ').append(note.bounds.bottom).toString());
        obj.put("t", note.text);
        obj.put("b", note.note);
        // The icon is stored by ordinal, so reordering Icon would change the meaning of saved
        // data.
        obj.put("i", note.icon.ordinal());
        obj.put("c", note.color);
        obj.put("s", note.visible ? 1 : 0);
        obj.put("l", note.location);
        obj.put("z", note.createdTime);
        obj.put("m", note.modifiedTime);
        array.put(obj);
      }
      result = array.toString();
    } catch(JSONException e) {
      Log.wtf("Ralralio", e);
      result = "";
    }
    return result;
  }
  
  public static TextAnnotation[] fromJson(String data) {
    TextAnnotation[] annotations;
    try {
      // Every key except m is read with a throwing getter, so one entry missing any of them turns
      // the whole result into an empty array. A missing m gives 0.
      JSONArray array = new JSONArray(data);
      int count = array.length();
      annotations = new TextAnnotation[count];
      for(int i = 0; i < count; ++i) {
        JSONObject obj = array.getJSONObject(i);
        TextAnnotation note = new TextAnnotation();
        String uuid = obj.getString("u");
        if(uuid != null)
          note.uuid = UUID.fromString(uuid);
        PointF pos = ValueParser.parsePoint(obj.getString("a"));
        if(pos != null) {
          note.posX = pos.x;
          note.posY = pos.y;
        }
        // "left top right bottom"
        String[] parts = org.apache.commons.lang3.StringUtils.split(obj.getString("r"));
        RectF bounds;
        if(parts.length == 4)
          bounds = new RectF(Float.valueOf(parts[0]).floatValue(), Float.valueOf(parts[1]).floatValue(),
              Float.valueOf(parts[2]).floatValue(), Float.valueOf(parts[3]).floatValue());
        else
          bounds = null;
        if(bounds != null)
          note.bounds.set(bounds);
        note.text = obj.getString("t");
        note.note = obj.getString("b");
        int index = obj.getInt("i");
        // An out-of-range ordinal keeps the default TEXT icon.
        if(index >= 0 && index < Icon.values().length)
          note.icon = Icon.values()[index];
        note.color = obj.getInt("c");
        note.visible = obj.getInt("s") != 0;
        note.location = obj.getString("l");
        note.createdTime = obj.getLong("z");
        note.modifiedTime = obj.optLong("m");
        annotations[i] = note;
      }
    } catch(JSONException e) {
      Log.wtf("Ralralio", e);
      annotations = new TextAnnotation[0];
    }
    return annotations;
  }
  
  public final void setPosition(float x, float y) {
    posX = x;
    posY = y;
  }
  
  public final void setBounds(RectF rect) {
    // Copies the values into the existing rectangle, so later changes to the argument do not
    // affect this annotation.
    bounds.set(rect);
  }
}
