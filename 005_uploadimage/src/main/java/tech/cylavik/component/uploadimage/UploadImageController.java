/*
 * Uploads a batch of local images in stages that run one after another on the calling thread. Each
 * file is checked and then compressed or copied into an uploadImages folder on external storage.
 * One signing request then fetches tokens for the whole batch, and each file is posted as a
 * multipart form with the token at its own index. For each upload, the download prefix plus the
 * token key is collected as the result URL. Every exit deletes the temporary copies made so far,
 * and each HTTP request builds its own client and shuts it down in a finally block.
 */
package tech.cylavik.component.uploadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadImageController {

    /**
     * SUCCESS is -1 so it cannot clash with the positive error codes 1 to 4.
     */
    public static final int SUCCESS = -1;
    public static final int ERROR_CODE_FILE_NOT_EXIST = 1;
    public static final int ERROR_CODE_COMPRESS_FILE_FAILED = 2;
    public static final int ERROR_CODE_GET_TOKEN_FAILED = 3;
    public static final int ERROR_CODE_UPLOAD_TO_KS_SERVER_FAILED = 4;

    /**
     * On failure, succeedUrlList still keeps the URLs of files uploaded before the failing one, in
     * input order.
     */
    public class UploadImageResult {
        public int resultCode;
        public List<String> succeedUrlList;
    }

    /**
     * total is the file count and current is the zero-based index just finished, so three files
     * give calls (3,0), (3,1), (3,2).
     */
    public interface UploadImageCallback {
        void onProgress(int total, int current);
    }

    private static final String LTAG = UploadImageController.class.getSimpleName();

    private static UploadImageController sInstance;

    public static UploadImageController getsInstance() {
        if (sInstance == null) {
            sInstance = new UploadImageController();
        }

        return sInstance;
    }

    private UploadImageController() {

    }

    /*
     * 图片上传
     * 此方法需要在异步线程中调用
     */
    public UploadImageResult uploadImages(final List<String> filePaths, Context context,
            UploadImageCallback callback) {
        UploadImageResult result = new UploadImageResult();
        result.resultCode = SUCCESS;
        result.succeedUrlList = new ArrayList<>();
        // A null or empty list returns SUCCESS with no URLs and makes no network request.
        if (filePaths == null || filePaths.size() == 0) {
            return result;
        }

        List<String> compressFilePaths = new ArrayList<>();
        // Every file is checked and compressed before any network call, so one missing or
        // unprocessable file aborts the whole batch.
        for (String path : filePaths) {
            File f = new File(path);
            if (!f.isFile()) {  //文件不存在
                Log.e(LTAG, "upload image file not exist failed");
                deleteCompressedFiles(compressFilePaths);
                result.resultCode = ERROR_CODE_FILE_NOT_EXIST;
                return result;
            }

            String compressFilePath = compress(path);
            if (TextUtils.isEmpty(compressFilePath)) { //压缩失败
                deleteCompressedFiles(compressFilePaths);
                result.resultCode = ERROR_CODE_COMPRESS_FILE_FAILED;
                return result;
            }

            compressFilePaths.add(compressFilePath);
        }

        //获取上传凭据
        GetTokensProtocol tokensProtocol = getKSBucketKeyToken(compressFilePaths);
        // The token request needs all compressed paths at once because it asks for the whole batch
        // in one call; a reply code of 0 means granted.
        if (tokensProtocol == null || tokensProtocol.code != 0) { //获取token失败
            deleteCompressedFiles(compressFilePaths);
            result.resultCode = ERROR_CODE_GET_TOKEN_FAILED;
            return result;
        }

        for (int i = 0; i < compressFilePaths.size(); i++) {
            // Tokens are matched to files by position, so the i-th signs entry is used for the
            // i-th compressed file.
            boolean isSuc = uploadImageToKS(compressFilePaths.get(i), tokensProtocol, tokensProtocol.tokens.get(i));
            if (!isSuc) { //上传到ks服务器失败
                deleteCompressedFiles(compressFilePaths);
                result.resultCode = ERROR_CODE_UPLOAD_TO_KS_SERVER_FAILED;
                return result;
            }

            // Plain concatenation with no separator added: prefix "p/" and key "k.jpg" give
            // "p/k.jpg".
            String url = tokensProtocol.downLoadUrl + tokensProtocol.tokens.get(i).key;
            result.succeedUrlList.add(url);

            if (callback != null) {
                callback.onProgress(compressFilePaths.size(), i);
            }
        }

        Log.e(LTAG, "upload image all success");
        // Copies are removed only after all uploads, because each upload reads its file from disk.
        deleteCompressedFiles(compressFilePaths);
        result.resultCode = SUCCESS;
        return result;
    }

    /**
     * Also called with a partial list on error paths, so only the copies created so far are
     * touched.
     */
    private void deleteCompressedFiles(List<String> compressedFileList) {
        for (String s : compressedFileList) {
            new File(s).delete();
        }
    }

    /**
     * Each request gets its own client, shut down when the request ends. It connects within 30 s,
     * waits up to 60 s for reads, and does not follow redirects.
     */
    private HttpClient getHttpClient() {
        final BasicHttpParams httpParameters = new BasicHttpParams();
        // Stale checking is off, which skips a probe before reusing a pooled connection; a client
        // here serves only one request.
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
        HttpClientParams.setRedirecting(httpParameters, false);
        return new DefaultHttpClient(httpParameters);
    }

    // 上传图片到ks
    private boolean uploadImageToKS(final String compressedFile, GetTokensProtocol tokensProtocol, Token token) {
        HttpClient httpclient = getHttpClient();
        try {
            HttpPost httpPost = new HttpPost(tokensProtocol.uploadUrl);

            // The form carries the token's key, access id, policy, signature and acl, with the
            // file added last.
            SimpleMultipartEntity entity = new SimpleMultipartEntity();
            entity.addPart("key", token.key);
            entity.addPart("KSSAccessKeyId", token.kssId);
            entity.addPart("Policy", token.policy);
            entity.addPart("Signature", token.signature);
            entity.addPart("acl", token.acl);
            entity.addPart("file", new File(compressedFile));

            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);

            int code = response.getStatusLine().getStatusCode();
            // Only status 200 counts; any other code, including a redirect the client does not
            // follow, returns false.
            if (code == 200) {
                // The body is read only for logging.
                String str = EntityUtils.toString(response.getEntity());

                Log.e(LTAG, "upload image to ks server success: " + str + ", url: "
                        + tokensProtocol.downLoadUrl + token.key);
                return true;
            } else {
                Log.e(LTAG, "upload image to ks server failed: status code: " + code);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LTAG, "upload image to ks server failed: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the returns inside try, so the connection is always
            // released.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private GetTokensProtocol getKSBucketKeyToken(List<String> compressedFiles) {
        HttpClient httpclient = getHttpClient();
        try {
            HttpPost httpPost = new HttpPost("https://storage.imagehost.example/sign.php");

            List<NameValuePair> list = new ArrayList<>();
            // The form holds type=img plus one repeated file_list[] pair per path, so two files
            // give three pairs.
            list.add(new BasicNameValuePair("type", "img"));
            for (String path : compressedFiles) {
                list.add(new BasicNameValuePair("file_list[]", path));
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            // A non-200 reply returns null, and so does a body that is not valid JSON, since the
            // JSONObject constructor throws into the catch.
            if (code == 200) {
                String str = EntityUtils.toString(response.getEntity());

                GetTokensProtocol tokensProtocol = new GetTokensProtocol();
                tokensProtocol.parseFromJSONObject(new JSONObject(str));

                return tokensProtocol;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LTAG, "upload image get token failed: " + e.getMessage());
            return null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    // 压缩上传的图片
    private String compress(final String filePath) {
        File dirPath = null;
        // Without mounted external storage there is nowhere to put the copy, so the batch ends
        // with ERROR_CODE_COMPRESS_FILE_FAILED.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            File sdCardDir = Environment.getExternalStorageDirectory()
                    .getAbsoluteFile();
            String fullPath = sdCardDir.getPath() + "/uploadImages";

            dirPath = new File(fullPath);
            // mkdir creates only this one folder under the storage root.
            if (!dirPath.exists()) {
                dirPath.mkdir();
            }
        } else {
            Log.e(LTAG, "upload image compress file failed: no sd card");
            return null;
        }

        // The name combines a new object's hash code with the current millisecond time, which
        // keeps copies made in the same millisecond apart as long as the hashes differ.
        String fileName = new Object().hashCode() + "_" + System.currentTimeMillis()
                + ".jpg";
        String path = dirPath + "/" + fileName;

        // 压缩
        try {
            // Only images flagged by PhotoUtils.isNeedCompress are decoded and re-encoded; the
            // rest go through PhotoUtils.copyFile to the same target path.
            if (PhotoUtils.isNeedCompress(filePath)) {
                Bitmap bitmap = null;
                // The argument pair is swapped by orientation: portrait gets 1080, 1920 and any
                // other image gets 1920, 1080.
                if (PhotoUtils.isPortrait(filePath)) {
                    bitmap = PhotoUtils.compressPhotoFromFile(filePath, 1080, 1920);
                } else {
                    bitmap = PhotoUtils.compressPhotoFromFile(filePath, 1920, 1080);
                }

                // A null bitmap is returned as a null path, which uploadImages treats as a
                // compression failure.
                if (bitmap == null) {
                    Log.e(LTAG, "upload image compress file failed");
                    return null;
                }

                PhotoUtils.saveCompressJPEG(path, bitmap);
            } else {
                PhotoUtils.copyFile(filePath, path);
            }

            return path;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LTAG, "upload image compress file failed: " + e.getMessage());
            return null;
        }
    }
}
