package com.ralralio.common.utility;

import android.content.SharedPreferences;
import android.util.Log;

import com.ralralio.common.Ralralio;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DocPreferences
{

    /**
     * Each document has its own preferences file; id "42" opens "doc_42_pref". Mode 0 keeps the
     * file private to the app.
     */
    public static SharedPreferences openDocPrefs(String s)
    {
        return Ralralio.getInstance().getSharedPreferences((new StringBuilder("doc_")).append(s).append("_pref").toString(), 0);
    }

    /**
     * Writes entries from a JSON snapshot made by backup into the given preferences. Keys missing
     * from the snapshot are left as they are. Longs and floats come back from their typed
     * entries; plain JSON numbers with a fraction come back as Double and are stored as float.
     */
    public static void restore(SharedPreferences sharedpreferences, byte abyte0[])
    {
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        try
        {
            JSONObject jsonobject = new JSONObject(new String(abyte0));
            for(Iterator iterator = jsonobject.keys(); iterator.hasNext();)
            {
                String s = (String)iterator.next();
                Object obj = jsonobject.get(s);
                if(obj instanceof String)
                    editor.putString(s, (String)obj);
                else
                if(obj instanceof Integer)
                    editor.putInt(s, ((Integer)obj).intValue());
                else
                if(obj instanceof Long)
                    editor.putLong(s, ((Long)obj).longValue());
                else
                if(obj instanceof Double)
                    editor.putFloat(s, (float)((Double)obj).doubleValue());
                else
                if(obj instanceof Boolean)
                    editor.putBoolean(s, ((Boolean)obj).booleanValue());
                else
                if(obj instanceof JSONObject && ((JSONObject)obj).has("long"))
                    editor.putLong(s, ((JSONObject)obj).getLong("long"));
                else
                if(obj instanceof JSONObject)
                    editor.putFloat(s, (float)((JSONObject)obj).getDouble("float"));
                else
                    Log.e("Ralralio", (new StringBuilder("Entry '")).append(s).append("' in preferences cannot restored due to unsupported type").toString());
            }
        }
        catch(JSONException jsonexception)
        {
            Log.wtf("Ralralio", jsonexception);
        }
        finally
        {
            // Commits even after a parse error, so entries put before the failure are kept.
            editor.commit();
        }
    }

    public static byte[] backup(SharedPreferences sharedpreferences)
    {
        JSONObject jsonobject;
        Map map;
        jsonobject = new JSONObject();
        map = sharedpreferences.getAll();
        try
        {
            for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
            {
                String s = (String)iterator.next();
                Object obj = map.get(s);
                // A JSON number such as 0 or 1.0 reads back as an Integer, so a Long or a Float goes
                // in a one-entry object named after its type. A Float is widened to double for JSON;
                // restore narrows it back to float.
                if(obj instanceof Float)
                    jsonobject.put(s, new JSONObject().put("float", ((Float)obj).floatValue()));
                else
                if(obj instanceof Long)
                    jsonobject.put(s, new JSONObject().put("long", obj));
                else
                    jsonobject.put(s, obj);
            }
        }
        catch(JSONException jsonexception)
        {
            Log.wtf("Ralralio", jsonexception);
        }
        // Encoded with the platform default charset, which restore also uses to decode.
        return jsonobject.toString().getBytes();
    }

    public static SharedPreferences openDocDataPrefs(String s)
    {
        return Ralralio.getInstance().getSharedPreferences((new StringBuilder("doc_")).append(s).append("_data").toString(), 0);
    }
}
