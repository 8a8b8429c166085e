/*
 * Collects static and instance helpers for the app's file work: encoding a file as Base64,
 * classifying paths by extension, reading media duration, deleting directory trees, downloading
 * the server logo, launching and resolving a file or camera pick, resizing-free bitmap rotation
 * and saving, resolving display names for URIs, confining file names to a base directory, and
 * copying streams to disk. The logo download and its preference-stored source path work as a cache
 * pair: the file is replaced only when the configured path changes or the file is gone. Picking is
 * a two-step protocol where pickFile returns a camera output URI the caller must keep and later
 * hand to handleFilePickResults.
 */
package eu.valtavik.sapporo.misc.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.exceptions.InvalidFileException;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.fragment.AttachmentCapableFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class FileUtils {

  /**
   * Streams the file in 2048-byte chunks through an Android Base64 encoder into memory;
   * Base64.DEFAULT inserts line breaks, so the result is multi-line for larger files. Returns ""
   * if the file cannot be opened or read.
   */
  public static String fileToBase64(File file) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

    InputStream pixData = null;
    try {
      pixData = new FileInputStream(file.getAbsolutePath());
      byte[] buffer = new byte[2048];
      int n;
      while ((n = pixData.read(buffer)) != -1) {
        output64.write(buffer, 0, n);
      }
      output.flush();
      // The encoder must be closed before reading the buffer, because closing writes the final
      // partial group and padding; without it the last one or two bytes would be missing.
      output64.close();
      return output.toString();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (pixData != null) {
        try {
          pixData.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      try {
        output.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        output.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        output64.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        output64.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  public static boolean isImageFile(String imagePath) {
    // The whole string must contain no whitespace and end in one of the listed extensions,
    // case-insensitively: "photo.JPG" matches, "my photo.jpg" and "" do not.
    String imagePattern = "([^\\s]+(\\.(?i)(jpg|png|gif|bmp|jpeg))$)";
    Pattern patt = Pattern.compile(imagePattern);
    Matcher matcher = patt.matcher(imagePath);
    return matcher.matches();
  }

  public static boolean isAudioFile(String input) {
    String audioPattern = "([^\\s]+(\\.(?i)(m4a|aac))$)";
    Pattern patt = Pattern.compile(audioPattern);
    Matcher matcher = patt.matcher(input);
    return matcher.matches();
  }

  public static boolean isVideoFile(String videoPath) {
    String videoPattern = "([^\\s]+(\\.(?i)(avi|mov|mp4|mpg|mpeg|flv))$)";
    Pattern patt = Pattern.compile(videoPattern);
    Matcher matcher = patt.matcher(videoPath);
    return matcher.matches();
  }

  @NonNull
  public static String getDuration(File file) throws InvalidFileException {

    // An empty file is rejected before the retriever is touched, so callers get a typed
    // InvalidFileException instead of a lower-level error.
    if (file.length() == 0L) {
      throw new InvalidFileException("File is empty");
    }

    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    try {
      mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
      // The duration comes back as a millisecond string; if the key is absent, Long.parseLong
      // receives null and throws NumberFormatException to the caller.
      String duration =
          mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      return TimeUtils.formateMilliSecond(Long.parseLong(duration));
    } finally {
      try {
        // Release runs even when parsing fails, and its own errors are only logged so they cannot
        // mask the original exception.
        mediaMetadataRetriever.release();
      } catch (Exception e) {
        Timber.w(e);
      }
    }
  }

  public static void deletePrivateFolder(String directory, Context context) {
    // Context.getDir creates the private directory if needed, so the count can be 1 even when it
    // held nothing.
    int numberOfDeletedItems = FileUtils.deleteDirectoryTree(context.getDir(directory, Context.MODE_PRIVATE));
    Timber.i("Deleted %d items from private folder %s", numberOfDeletedItems, directory);
  }

  public static void deleteFolder(String directory, Context context) {
    int numberOfDeletedItems = FileUtils.deleteDirectoryTree(new File(context.getDataDir(), directory));
    Timber.i("Deleted %d items from folder %s", numberOfDeletedItems, directory);
  }

  /**
   * Deletes depth-first, children before their parent, because File.delete only removes empty
   * directories; returns how many deletes succeeded, including the root itself, and 0 for null.
   */
  public static int deleteDirectoryTree(File fileOrDirectory) {
    int deletedItems = 0;
    if (fileOrDirectory == null) {
      return deletedItems;
    }
    boolean isDirectory = fileOrDirectory.isDirectory();

    if (isDirectory) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null) {
        for (File child : children) {
          deletedItems += deleteDirectoryTree(child);
        }
      }
    }
    // Runs for both files and directories; a directory whose children failed to delete stays, and
    // is not counted.
    if (fileOrDirectory.delete()) {
      deletedItems += 1;
    }
    return deletedItems;
  }

  /**
   * Unlike deleteDirectoryTree, only regular files are removed: every directory, including the
   * root, is kept, and a plain file passed as the argument is neither deleted nor counted.
   */
  public static int deleteFilesInDirectoryTree(File fileOrDirectory) {
    int deletedItems = 0;
    if (fileOrDirectory == null) {
      return deletedItems;
    }
    boolean isDirectory = fileOrDirectory.isDirectory();

    if (isDirectory) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null) {
        for (File child : children) {
          if (child.isDirectory()) {
            deletedItems += deleteFilesInDirectoryTree(child);
          } else if (child.delete()) {
            deletedItems += 1;
          }
        }
      }
    }
    return deletedItems;
  }

  public static File getLogoFile(Context context) {
    // The "chat_custom_logo" directory is created on demand by getDir, so the returned file's
    // parent always exists.
    File directory = context.getDir("chat_custom_logo", Context.MODE_PRIVATE);
    return new File(directory, "logo.png");
  }

  /**
   * Performs a blocking HTTP download on the calling thread; the stored path in preferences is
   * updated only after a complete write, so any failure leaves the next call to try again.
   */
  public static void downloadLogo(Context context, String logoApiUrl) {

    File outputFile = getLogoFile(context);

    String previousCustomUrl = PreferencesHelper.getCustomUrl(context);

    // Skips the download only when both the source path is unchanged and the file is present.
    if (previousCustomUrl.equals(logoApiUrl) && outputFile.exists()) {
      //Already have the logo, not downloading again
      return;
    }

    String baseUrl = RetrofitClient.getInstance(context).getEndpoint().getBaseUrl();

    if (baseUrl.endsWith("/") && logoApiUrl.startsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    String logoUrl = baseUrl + logoApiUrl;

    if (outputFile.exists()) {
      outputFile.delete();
    }

    Picasso picasso = Picasso.get();

    // Drops Picasso's cached bitmap for this file so views reload the new logo instead of the
    // stale one.
    picasso.invalidate(outputFile);

    URL url;
    HttpURLConnection urlConnection = null;

    BufferedOutputStream bufferedOutputStream = null;
    FileOutputStream fileOutputStream = null;
    InputStream inputStream = null;

    try {
      url = new URL(logoUrl);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.connect();
      // Any non-200 response, including redirects, aborts without writing; the old file has
      // already been deleted at this point.
      if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        Timber.w("Error downloading logo");
        return;
      }
      // download the file
      inputStream = new BufferedInputStream(urlConnection.getInputStream());
      fileOutputStream = new FileOutputStream(outputFile);
      bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
      int count;
      byte[] data = new byte[1024];
      while ((count = inputStream.read(data)) != -1) {
        bufferedOutputStream.write(data, 0, count);
      }
      bufferedOutputStream.flush();
      PreferencesHelper.setCustomUrl(context, logoApiUrl);
    } catch (Exception e) {
      Timber.e(e, "Error downloading logo ");
    } finally {
      if (bufferedOutputStream != null) {
        try {
          bufferedOutputStream.close();
        } catch (Exception e) {
          Timber.e(e);
        }
      }
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (Exception e) {
          Timber.e(e);
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          Timber.e(e);
        }
      }
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Creates an empty image file for the camera, exposes it through the FileProvider authority, and
   * starts a chooser offering any openable content plus the camera capture. Returns that camera
   * URI, or null when the file could not be created, in which case only the content picker is
   * offered.
   */
  public static Uri pickFile(final Activity activity, @Nullable final Fragment fragment, final int requestCode) {
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    Uri uri = null;

    File file = null;
    try {
      file = AttachmentCapableFragment.FileType.IMAGE.createFile(activity);
    } catch (IOException e) {
      Timber.e(e, "Image file creation failed");
    }
    if (file != null) {
      uri = FileProvider.getUriForFile(activity, "eu.valtavik.sapporo.fileprovider", file);
      camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    } else {
      camera = null;
    }

    Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
    getContent.addCategory(Intent.CATEGORY_OPENABLE);
    getContent.setType("*/*");

    Intent[] initialIntents;
    if (camera != null) {
      initialIntents = new Intent[]{camera};
    } else {
      initialIntents = new Intent[]{};
    }

    Intent selectFile = new Intent(Intent.ACTION_CHOOSER);
    selectFile.putExtra(Intent.EXTRA_INTENT, getContent);
    selectFile.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.choose_file_title));
    // Initial intents appear alongside the apps resolved for getContent, which is how the camera
    // option joins the same chooser.
    selectFile.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

    // Launching through the fragment routes the result to its onActivityResult rather than the
    // activity's.
    if (fragment == null) {
      activity.startActivityForResult(selectFile, requestCode);
    } else {
      fragment.startActivityForResult(selectFile, requestCode);
    }
    return uri;
  }

  /**
   * Prefers the URI returned by the picker; when there is no result intent or it carries no data
   * URI, falls back to the camera output URI returned earlier by pickFile.
   */
  public static Uri handleFilePickResults(final Intent data, final Uri possibleFileUri) {
    Uri result = data != null ? data.getData() : null;
    if (result == null) {
      result = possibleFileUri;
    }
    return result;
  }

  /**
   * Throws for missing paths and for directories, so the returned length is always that of a
   * regular file.
   */
  public static double getFileSizeInBytes(final File file) throws FileNotFoundException {
    if (!file.exists() || !file.isFile()) {
      throw new FileNotFoundException("Parameter 'file' was not found or is not a file.");
    }

    return file.length();
  }

  public static double getFileSizeInMegabytes(final File file) throws FileNotFoundException {
    // Divides by 1024 twice: 3145728 bytes gives 3.0.
    return getFileSizeInBytes(file) / (double) 1024 / (double) 1024;
  }

  /**
   * Rotates around the origin with filtering enabled for smoother output; returns null when
   * Bitmap.createBitmap rejects its arguments.
   */
  public static Bitmap rotateImage(Bitmap sourceBitmap, float angle) {
    Bitmap rotatedBitmap = null;
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    try {
      rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    } catch (IllegalArgumentException e) {
      Timber.e(e, "Creating a bitmap failed.");
    }

    return rotatedBitmap;
  }

  public static void saveBitmapToFile(Bitmap bitmap, String filePath) {

    File file = new File(filePath);

    OutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(file);
      // Always writes JPEG at quality 100 regardless of the path's extension; failures are only
      // logged, so callers get no signal.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException e) {
          Timber.e(e, "Error saving bitmap to file.");
        }
      }
    }
  }

  /**
   * For content URIs the provider's display name wins; otherwise, or when it is empty, the last
   * segment of the URI path is used. Returns null for a null URI or an empty path.
   */
  public String getFileNameFromUri(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if ("content".equals(uri.getScheme())) {
      String name = queryDisplayName(context.getContentResolver(), uri);
      if (!TextUtils.isEmpty(name)) {
        return name;
      }
    }
    return extractNameFromPath(uri);
  }

  private String queryDisplayName(ContentResolver resolver, Uri uri) {
    String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};

    try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
      // The cursor can be null or empty, and getColumnIndex returns -1 when the provider lacks the
      // column; each case falls through to null.
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) {
          return cursor.getString(index);
        }
      }
    } catch (SecurityException | IllegalArgumentException e) {
      Timber.w(e, "Failed to query display name for uri = %s", uri);
    } catch (Exception e) {
      Timber.w(e);
    }
    return null;
  }

  /**
   * Takes the text after the last slash: "/a/b/c.txt" gives "c.txt"; with a trailing slash, as in
   * "/a/b/", the whole path is returned unchanged.
   */
  private String extractNameFromPath(Uri uri) {
    String path = uri.getPath();
    if (path == null || path.isEmpty()) {
      return null;
    }
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash != -1 && lastSlash + 1 < path.length()) {
      return path.substring(lastSlash + 1);
    }
    return path;
  }

  public File safeCacheFile(Context context, String fileName) throws IOException {
    File baseDir = context.getCacheDir();
    return safeFile(baseDir, fileName);
  }

  /**
   * Resolves fileName under baseDir and rejects any result whose canonical path escapes it, so
   * names such as "../x" or absolute-looking segments resolving elsewhere throw
   * UnsafeFileException.
   */
  public File safeFile(File baseDir, String fileName)
      throws IOException {
    if (TextUtils.isEmpty(fileName)) {
      throw new IOException("Filename is empty");
    }

    File file = new File(baseDir, fileName);

    String baseCanonical = baseDir.getCanonicalPath();
    // Appending the separator makes the prefix test exact: without it "/data/cache2/x" would pass
    // for base "/data/cache". It also means a name resolving to baseDir itself, like ".", is
    // rejected.
    if (!baseCanonical.endsWith(File.separator)) {
      baseCanonical += File.separator;
    }

    if (!file.getCanonicalPath().startsWith(baseCanonical)) {
      throw new UnsafeFileException("File is outside of the directory");
    }

    return file;
  }

  /**
   * Takes ownership of inputStream: it is closed on success and on failure, and a close error
   * during failure is attached as suppressed to the original exception.
   */
  public void saveStreamToFile(File file, InputStream inputStream) throws IOException {

    if (inputStream == null) {
      throw new IOException("Input stream is null");
    }

    try (OutputStream outputStream = new BufferedOutputStream(
        new FileOutputStream(file.getAbsolutePath()))) {

      byte[] buffer = new byte[8192];
      int bytesRead;

      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
    } catch (Throwable e) {
      try {
        inputStream.close();
      } catch (Throwable closeError) {
        e.addSuppressed(closeError);
      }
      throw e;
    }
    inputStream.close();
  }

  public static int getProgressPercentage(long currentDuration, long totalDuration) {
    // Returns the integer part of the percentage: 45000 of 180000 gives 25.
    return (int) (((double) currentDuration / totalDuration) * 100);
  }

  /**
   * Extends IOException so callers of safeFile that catch IOException also catch an escaping path.
   */
  public static class UnsafeFileException extends IOException {

    public UnsafeFileException(String message) {
      super(message);
    }

  }
}
