/*
 * Streams a file to the server as a JSON body holding the uploadErrorLogs action, the file name
 * and the base64-encoded file content in the data string. The constructor precomputes the opening
 * text, the closing text and the exact body length. writeTo then emits the opening bytes, the
 * encoded file in chunks and the closing bytes, posting progress percentages to the main thread
 * when a listener is given.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class UploadErrorLogsRequestModel extends RequestBody {
    /**
     * A multiple of three, so each full chunk encodes to base64 without padding.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 3;

    public enum Type {
        CHAT {
            @Override
            public String toString() {
                return "chat";
            }
        }, RESPONSE {
            @Override
            public String toString() {
                return "response";
            }
        }
    }

//    {
//        "action": "uploadErrorLogs",
//        "name": "log1.txt",
//        "data":"data in base64 encoding"
//    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percent);
    }

    private final String START = "{";
    /**
     * Closes the data string and then the JSON object.
     */
    private final String END = "\"}";

    private byte[] startBytes;
    private byte[] endBytes;
    private long totalSize;

    private File mFile;
    private UploadRequestBody.UploadCallbacks mListener;
    private MediaType mType;

    public long getTotalSize() {
        return totalSize;
    }

    public UploadErrorLogsRequestModel(final File file, final UploadRequestBody.UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
        mType = MediaType.parse("application/json");
        // Escape the file name so it cannot break out of the JSON string
        String escapedName = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
        String startString = START + "\"action\":\"uploadErrorLogs\",\"name\":\"" + escapedName + "\",";
        startString += "\"data\":\"";

        long fileSize = mFile.getAbsoluteFile().length();
        // The base64 length is four characters per three bytes, plus four for any remainder, so a
        // 10-byte file gives 3*4 + 4 = 16.
        long base64FileSize = (fileSize / 3)*4 + ((fileSize % 3 != 0) ? 4 : 0);
        try {
            startBytes = startString.getBytes("UTF-8");
            endBytes = END.getBytes("UTF-8");
            // contentLength reports this value, so it has to match the bytes writeTo emits.
            totalSize = startBytes.length + base64FileSize + endBytes.length;
        } catch (UnsupportedEncodingException e) {

        }
    }

    @Override
    public MediaType contentType() {
        return mType;
    }

    @Override
    public long contentLength() throws IOException {
        return totalSize;
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        ProgressUpdater progressUpdater = null;
        if (mListener != null)
            progressUpdater = new ProgressUpdater(new Handler(Looper.getMainLooper()), totalSize);

        long uploaded = 0;
        bufferedSink.write(startBytes, 0, startBytes.length);
        uploaded += startBytes.length;
        int read;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        FileInputStream in = new FileInputStream(mFile);
        try {
            while ((read = in.read(buffer)) != -1) {
                // NO_WRAP keeps line breaks out of the JSON string.
                byte[] dataBase64 = Base64.encode(buffer, 0, read, Base64.NO_WRAP);
                int count = dataBase64.length;
                bufferedSink.write(dataBase64, 0, count);
                // This counts encoded bytes, the same unit as totalSize. The closing bytes are
                // never counted, so the last reported percent can fall short of 100.
                uploaded += count;
                if (progressUpdater != null)
                    progressUpdater.Update(uploaded);
            }
            bufferedSink.write(endBytes, 0, endBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, runtime ones included, reaches the caller as an IOException, and the
            // file stream is closed either way.
            throw new IOException(e);

        } finally {
            in.close();
        }

    }

    private class ProgressUpdater implements Runnable {
        private long mTotal;
        private int mPercent = 0;
        private Handler mHandler;

        private ProgressUpdater(Handler handler, long total) {
            mTotal = total;
            mHandler = handler;
        }

        public void Update(long uploaded) {
            // The percent is an integer, so 76 of 78 bytes gives 97, and a post happens only when
            // this value changes.
            int percent = (int) ((uploaded * 100) / mTotal);
            if (percent != mPercent) {
                mPercent = percent;
                mHandler.post(this);
            }
        }

        public void run() {
            // mPercent is read when the posted task runs, so it may report a later value than the
            // one that triggered the post.
            mListener.onProgressUpdate(mPercent);
        }
    }

}
