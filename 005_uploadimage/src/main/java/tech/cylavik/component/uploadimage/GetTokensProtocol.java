/*
 * Holds the parsed reply of the signing request. The status code and message are read from the top
 * level. The optional data object supplies the upload URL, the download prefix, the bucket and one
 * Token for each entry of its signs array. If data is absent, tokens stays null; if only signs is
 * absent, tokens is an empty list.
 */
package tech.cylavik.component.uploadimage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTokensProtocol {
    public int code;
    public String message;

    public String uploadUrl;
    public String downLoadUrl;
    public String bucket;
    public List<Token> tokens;

    public void parseFromJSONObject(JSONObject jo) {
        code = jo.optInt("code");
        message = jo.optString("message");

        JSONObject data = jo.optJSONObject("data");
        if (data != null) {
            uploadUrl = data.optString("upload_url");
            downLoadUrl = data.optString("download_domain");
            bucket = data.optString("bucket");

            // The list is created before signs is checked, so a data object without signs still
            // yields a non-null, empty list.
            tokens = new ArrayList<Token>();
            JSONArray ja = data.optJSONArray("signs");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject joToken = ja.optJSONObject(i);
                    Token t = new Token();
                    t.parseFromJSONObject(joToken);
                    tokens.add(t);
                }
            }
        }
    }
}
