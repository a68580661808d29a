/*
 * Parses the upgrade JSON into a map of six string fields and wraps it in an UpgradeInfo, which
 * getUpgradeInfo returns once parseFromJSONProtocol has run. Boolean fields are kept as the
 * strings "true" or "false".
 */
package tech.cylavik.component.upgrade;

import android.text.TextUtils;

import com.mobile.base.http.BaseProtocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class UpgradeProtocol extends BaseProtocol {

    protected static final String KEY_NEED_UPDATE = "is_needs_update";

    protected static final String KEY_UPDATE_VERSION = "update_version";

    protected static final String KEY_UPDATE_TEXT = "update_text";

    protected static final String KEY_FORCE_UPDATE = "force_update";

    protected static final String KEY_DOWNLOAD_URL = "download_url";

    protected static final String KEY_FILE_SIZE = "file_size";

    /**
     * This one map is reused by every parse on the same instance, and it is passed into each
     * UpgradeInfo built here.
     */
    private Map<String, String> mUpdateValues = new HashMap<String, String>();

    private UpgradeInfo mUpgradeInfo;

    @Override
    public boolean parseFromJSONProtocol(String s) {
        try {
            // Empty input counts as success and gives an info over the map with an empty JSON
            // string.
            if (TextUtils.isEmpty(s)) {
                mUpgradeInfo = new UpgradeInfo(mUpdateValues, "");
            } else {
                JSONObject data = new JSONObject(s);
                mUpdateValues.put(KEY_NEED_UPDATE, data.getBoolean(KEY_NEED_UPDATE) + "");
                mUpdateValues.put(KEY_UPDATE_VERSION, data.getString(KEY_UPDATE_VERSION));
                mUpdateValues.put(KEY_UPDATE_TEXT, data.getString(KEY_UPDATE_TEXT));
                mUpdateValues.put(KEY_FORCE_UPDATE, data.getBoolean(KEY_FORCE_UPDATE) + "");
                mUpdateValues.put(KEY_DOWNLOAD_URL, data.getString(KEY_DOWNLOAD_URL));
                mUpdateValues.put(KEY_FILE_SIZE, data.getString(KEY_FILE_SIZE));
                mUpgradeInfo = new UpgradeInfo(mUpdateValues, s);
            }
            return true;
        } catch (JSONException je) {
            je.printStackTrace();
            mUpgradeInfo = new UpgradeInfo(mUpdateValues, "");
        }
        return false;
    }

    public UpgradeInfo getUpgradeInfo() {
        return mUpgradeInfo;
    }

}
