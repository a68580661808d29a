package tech.cylavik.component.uploadimage;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A multipart/form-data request body, built in memory from text fields and files.
 */
public class SimpleMultipartEntity implements HttpEntity {

    private static final String CRLF = "\r\n";

    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    public void addPart(String name, String value) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"");
        parts.write(value.getBytes("UTF-8"));
        parts.write(CRLF.getBytes("UTF-8"));
    }

    /**
     * The part carries the file's name and its bytes.
     */
    public void addPart(String name, File file) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\""
                + CRLF + "Content-Type: application/octet-stream");
        InputStream in = new FileInputStream(file);
        try {
            PhotoUtils.copy(in, parts);
        } finally {
            in.close();
        }
        parts.write(CRLF.getBytes("UTF-8"));
    }

    private void writePartHeader(String headers) throws IOException {
        parts.write(("--" + boundary + CRLF + headers + CRLF + CRLF).getBytes("UTF-8"));
    }

    private byte[] closingBoundary() {
        return ("--" + boundary + "--" + CRLF).getBytes();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        return parts.size() + closingBoundary().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeTo(body);
        return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        parts.writeTo(out);
        out.write(closingBoundary());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }
}
