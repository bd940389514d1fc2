/*
 * Sends Mixpanel events using the token from R.string.mix_panel_key. MixPanelCall tracks an event
 * with a fixed property, and MixPanelCallWithVal tracks one with a single caller-supplied name and
 * value. Only the passed Context is used. A JSONException is logged under a tag built from the
 * event name, and that event is not tracked.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelHelper extends Activity {

    public void MixPanelCall(Context context, String strEvent) {

        String projectToken = context.getResources().getString(R.string.mix_panel_key);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, projectToken);

        try {
            JSONObject props = new JSONObject();
            props.put("", "");
            mixpanel.track(strEvent, props);
        } catch (JSONException e) {
            Log.e(strEvent + "MixPanelHelper", "Unable to add properties to JSONObject", e);
        }
    }

    public void MixPanelCallWithVal(Context context, String strEvent, String strName, String strVal) {

        String projectToken = context.getResources().getString(R.string.mix_panel_key);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, projectToken);

        try {
            JSONObject props = new JSONObject();
            props.put(strName, strVal);
            mixpanel.track(strEvent, props);
        } catch (JSONException e) {
            Log.e(strEvent + "MixPanelHelper", "Unable to add properties to JSONObject", e);
        }
    }

}
