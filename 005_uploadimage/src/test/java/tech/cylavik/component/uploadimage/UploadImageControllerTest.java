package tech.cylavik.component.uploadimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImageControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private final List<String> progress = new ArrayList<String>();
    private final UploadImageController.UploadImageCallback callback = new UploadImageController.UploadImageCallback() {
        @Override
        public void onProgress(int total, int current) {
            progress.add(total + "," + current);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 136, 229));
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PhotoUtils.copy(in, out);
        in.close();
        return out.toByteArray();
    }

    private File[] compressedCopies() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "uploadImages").listFiles();
        return files == null ? new File[0] : files;
    }

    private static void assertJpegOfSize(byte[] image, int width, int height) {
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        assertEquals(width, bounds.outWidth);
        assertEquals(height, bounds.outHeight);
    }

    @Test
    public void uploadsCompressedCopiesOfLargeImagesAndASmallOneAsItIs() throws Exception {
        String landscape = image("landscape.png", 2400, 1200);
        String portrait = image("portrait.png", 1200, 2400);
        String small = image("small.png", 120, 80);
        StubServer server = new StubServer("1.0.0.0", "", false, new File("none")).start();
        try {
            UploadImageController.UploadImageResult result = UploadImageController.getsInstance()
                    .uploadImages(Arrays.asList(landscape, portrait, small), context, callback);
            assertEquals(UploadImageController.SUCCESS, result.resultCode);
            assertEquals(3, result.succeedUrlList.size());
            assertEquals("[3,0, 3,1, 3,2]", progress.toString());

            assertJpegOfSize(fetch(result.succeedUrlList.get(0)), 1920, 960);
            assertJpegOfSize(fetch(result.succeedUrlList.get(1)), 960, 1920);
            assertArrayEquals(Files.readAllBytes(new File(small).toPath()), fetch(result.succeedUrlList.get(2)));
            assertEquals(0, compressedCopies().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMissingFileOrNoSdCardFailsBeforeAnyRequest() throws Exception {
        StubServer server = new StubServer("1.0.0.0", "", false, new File("none")).start();
        try {
            UploadImageController.UploadImageResult result = UploadImageController.getsInstance()
                    .uploadImages(Arrays.asList(image("a.png", 10, 10), "/no/such/image.png"), context, callback);
            assertEquals(UploadImageController.ERROR_CODE_FILE_NOT_EXIST, result.resultCode);
            assertEquals(0, compressedCopies().length);

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            result = UploadImageController.getsInstance().uploadImages(Arrays.asList(image("b.png", 10, 10)), context, callback);
            assertEquals(UploadImageController.ERROR_CODE_COMPRESS_FILE_FAILED, result.resultCode);
            assertTrue(server.requests().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void noSigningServerFailsTheTokenRequestAndRemovesTheCopies() throws Exception {
        UploadImageController.UploadImageResult result = UploadImageController.getsInstance()
                .uploadImages(Arrays.asList(image("a.png", 10, 10)), context, callback);
        assertEquals(UploadImageController.ERROR_CODE_GET_TOKEN_FAILED, result.resultCode);
        assertEquals(0, compressedCopies().length);
        assertTrue(progress.isEmpty());
    }
}
