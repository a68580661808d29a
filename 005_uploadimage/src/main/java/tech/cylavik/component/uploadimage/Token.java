/*
 * Carries the form fields for one signed upload, read from a single signs entry. optString turns
 * absent keys into empty strings, and key also becomes the suffix of the download URL.
 */
package tech.cylavik.component.uploadimage;

import org.json.JSONObject;

public class Token {
    public String policy;
    public String signature;
    public String kssId;
    public String key;
    public String acl;
    public String fileName;

    public void parseFromJSONObject(JSONObject jo) {
        policy = jo.optString("Policy");
        signature = jo.optString("Signature");
        kssId = jo.optString("KSSAccessKeyId");
        key = jo.optString("key");
        acl = jo.optString("acl");
        fileName = jo.optString("file_name");
    }
}
