/*
 * Holds one version-check answer as a string map, plus notification bookkeeping that callers set
 * and read. The version fields are read on demand from the map by UpgradeProtocol keys, and
 * missing values come back as false, null or 0. The other fields are plain state with setters and
 * are not filled from the map.
 */
package tech.cylavik.component.upgrade;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class UpgradeInfo implements Serializable {
    /**
     * Never null after construction, so every getter can call get on it without a check.
     */
    private Map<String, String> mUpdateValues = null;
    private String mJSONStr = null;
    private String mLocalUrl = null;
    private int mCheckType = 0;
    private int notifyTimes;
    private boolean isFirstNofify;
    private long firstNotify;
    private long lastNotify;
    private boolean isNotifyDisabled;

    /**
     * A null or empty map gives an empty map and an empty JSON string, and jsonStr is then
     * ignored. Otherwise both are stored as given.
     */
    public UpgradeInfo(Map<String, String> values, String jsonStr) {
        if(null == values || values.isEmpty()){
            this.mUpdateValues = new HashMap<String, String>();
            this.mJSONStr = "";
        }else{
            mUpdateValues = values;
            mJSONStr = jsonStr;
        }
    }

    public boolean isNewVersion() {
        String state = mUpdateValues.get(UpgradeProtocol.KEY_NEED_UPDATE);
        boolean isNewVersion = false;
        // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" mean no new
        // version.
        if(!TextUtils.isEmpty(state)){
            isNewVersion = Boolean.valueOf(state);
        }
        return isNewVersion;
    }

    /**
     * Reads the force flag with the same true-only rule as isNewVersion.
     */
    public boolean isForceVersion() {
        String state = mUpdateValues.get(UpgradeProtocol.KEY_FORCE_UPDATE);
        boolean isForceVersion = false;
        if(!TextUtils.isEmpty(state)){
            isForceVersion = Boolean.valueOf(state);
        }
        return isForceVersion;
    }

    public String getVersionName() {
        return mUpdateValues.get(UpgradeProtocol.KEY_UPDATE_VERSION);
    }

    public String getVersionText() {
        return mUpdateValues.get(UpgradeProtocol.KEY_UPDATE_TEXT);
    }

    public String getVersionUrl() {
        return mUpdateValues.get(UpgradeProtocol.KEY_DOWNLOAD_URL);
    }

    /**
     * A missing or empty size gives 0, while a value that is not a whole number, such as "12MB",
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getVersionSize() {
        String size = mUpdateValues.get(UpgradeProtocol.KEY_FILE_SIZE);
        long fileSize = 0;
        if (!TextUtils.isEmpty(size)){
            fileSize = Long.parseLong(size);
        }
        return fileSize;
    }

    public String getJSONStr() {
        return mJSONStr;
    }

    /**
     * Replaces only the stored JSON text; the map and every value read from it stay unchanged.
     */
    protected void setJSONStr(String newJSONStr) {
        this.mJSONStr = newJSONStr;
    }

    public boolean isFirstNofify() {
        return isFirstNofify;
    }

    public void setIsFirstNofify(boolean isFirstNofify) {
        this.isFirstNofify = isFirstNofify;
    }

    public boolean isNotifyDisabled() {
        return isNotifyDisabled;
    }

    public void setIsNotifyDisabled(boolean isNotifyDisabled) {
        this.isNotifyDisabled = isNotifyDisabled;
    }

    public int getCheckType() {
        return mCheckType;
    }

    public void setCheckType(int checkType) {
        this.mCheckType = checkType;
    }

    public int getNotifyTimes() {
        return notifyTimes;
    }

    public void setNotifyTimes(int notifyTimes) {
        this.notifyTimes = notifyTimes;
    }

    public long getFirstNotify() {
        return firstNotify;
    }

    public void setFirstNotify(long firstNotify) {
        this.firstNotify = firstNotify;
    }

    public long getLastNotify() {
        return lastNotify;
    }

    public void setLastNotify(long lastNotify) {
        this.lastNotify = lastNotify;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.mLocalUrl = localUrl;
    }

    /**
     * mUpdateValues is left out of the output, and the text ends with a trailing comma and space.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mJSONStr=").append(mJSONStr).append(", ");
        stringBuilder.append("mLocalUrl=").append(mLocalUrl).append(", ");
        stringBuilder.append("mCheckType=").append(mCheckType).append(", ");
        stringBuilder.append("notifyTimes=").append(notifyTimes).append(", ");
        stringBuilder.append("isFirstNofify=").append(isFirstNofify).append(", ");
        stringBuilder.append("firstNotify=").append(firstNotify).append(", ");
        stringBuilder.append("lastNotify=").append(lastNotify).append(", ");
        stringBuilder.append("isNotifyDisabled=").append(isNotifyDisabled).append(", ");
        return stringBuilder.toString();
    }
}
