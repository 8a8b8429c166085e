/*
 * Streams a file unchanged as an HTTP request body, labelled with a MIME type guessed from its
 * extension. While writing, it reports upload progress as whole percentages on the main thread
 * when a listener is given.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class UploadRequestBody extends RequestBody {
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public interface UploadCallbacks {
        void onProgressUpdate(int percent);
    }

    private File mFile;
    private String mMediaType;

    private UploadCallbacks mListener;

    public UploadRequestBody(File file, final UploadCallbacks listener) {
        mListener = listener;
        mFile = file;
        // For example, "/logs/photo.jpg" gives "jpg", which maps to "image/jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl( file.getAbsolutePath() );
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (!TextUtils.isEmpty(type)) {
            mMediaType = type;
        } else {
            // Used when there is no extension or no known type for it.
            mMediaType = "application/octet-stream";
        }
    }

    public MediaType contentType() {
        return MediaType.parse(mMediaType);
    }

    public long contentLength() {
        // Read from the file on each call, so it reflects the size at that moment.
        return mFile.length();
    }

    public void writeTo(BufferedSink sink) throws IOException {
        ProgressUpdater progressUpdater = null;
        if (mListener != null)
            progressUpdater = new ProgressUpdater(new Handler(Looper.getMainLooper()), mFile.length());
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream inputStream = new FileInputStream(mFile);
        int read;
        long uploaded = 0;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                // An empty file never enters the loop, so no progress is posted.
                uploaded += read;

                if (progressUpdater != null)
                    progressUpdater.Update(uploaded);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is closed in finally and the error is rethrown unchanged.
            throw e;
        } finally {
            inputStream.close();
        }
    }

    public File getFile(){
        return mFile;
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
            // With a 4000-byte file, 2048 bytes written gives 51, and the final 4000 gives 100.
            int percent = (int)((uploaded * 100) / mTotal);
            if (percent != mPercent) {
                mPercent = percent;
                mHandler.post(this);
            }
        }

        public void run() {
            // Runs on the main thread and reports mPercent as it stands when the task runs.
            mListener.onProgressUpdate(mPercent);
        }
    }
}
