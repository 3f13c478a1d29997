/*
 * Downloads one URL into the file at path on an AsyncTask background thread. It sends a Range
 * header based on the file's current length and accepts HTTP 200 or 206. Before writing, it checks
 * that the remaining bytes fit in the free space, then streams the body in 4096-byte chunks and
 * publishes percentage progress. The boolean result, together with errorMessage and errorCode,
 * reaches TaskResponse in onPostExecute.
 */
package com.lantatra.dlc.task;

import android.os.AsyncTask;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
	
    /**
     * errorMessage and errorCode are reset at the start of doInBackground and read in
     * onPostExecute.
     */
    private String errorMessage;
    
    private int errorCode;
    
    private String path;

    private TaskResponse callback;

    public DownloadTask(String path, TaskResponse callback) {
        this.path = path;
        this.callback = callback;
    }
    
    private void fillMessageAndCodeForENOSPC()
    {
    	errorMessage = DLC.NO_SPACE_ERROR_MSG;
    	errorCode = DLC.NO_SPACE_ERROR;
    }

    @Override
    protected Boolean doInBackground(String... url) {
    	
    	File file = new File(path);
    	
    	InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        long fileSize = 0;

        try {
        	errorMessage = null;
        	errorCode = 0;
        	
            URL realURL = new URL(url[0]);
            connection = (HttpURLConnection) realURL.openConnection();
            connection.setRequestMethod("GET");

            // resume from the bytes already on disk
            connection.setRequestProperty("Range", "bytes=" + file.length() + "-");

            connection.connect();

            // Any other status, such as 404, returns false with errorCode set to that status and
            // errorMessage left null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK &&
                connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
            ) {
                Extension.debug("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            	errorCode = connection.getResponseCode();
                return false;
            }

            input = connection.getInputStream();
            fileSize = file.length();
            
            int expectedFileSize = 0;
            String contentRangeHeader = connection.getHeaderField("Content-Range");

            // Basically, if server doesn't support partial content, we don't want to save progress on the previous attempt.
            if (contentRangeHeader != null) {
                // For example, with 3000 bytes already on disk and a Content-Length of 7000, the
                // expected size is 10000.
                expectedFileSize = (int) (connection.getContentLength() + fileSize);
            }
            else {
                Extension.debug("Server doesn't support 'Content-Range. skipping bytes already downloaded before'");
                expectedFileSize = connection.getContentLength();
                // fileSize goes back to 0, and the stream below opens without append, so earlier
                // bytes are overwritten.
                fileSize = 0;
            }

            long availableSpace = file.getParentFile().getFreeSpace();
            Extension.debug("File: %s. Expected download size %d", realURL, expectedFileSize);
            Extension.debug("Available disk space %d", availableSpace);

            // This compares only the bytes still to come: with 10000 expected and 3000 on disk,
            // 7000 must be free. A Content-Length of -1 makes the difference negative, so the
            // check passes.
            if (expectedFileSize - fileSize > availableSpace) {
                Extension.warn("There is no space available to download file to disk. File: %s", realURL);
                fillMessageAndCodeForENOSPC();
                return false;
            }

            // The file is opened in append mode only when a Content-Range header came back.
            output = new FileOutputStream(file, contentRangeHeader != null);

            byte[] data = new byte[4096];
            int progress = 0;

            int count;
            while ((count = input.read(data)) != -1) {
            	fileSize += count;
                output.write(data, 0, count);
                output.flush();

                // Progress is published only when the size is known. For example, 5000 of 10000
                // bytes gives 50.
                if (expectedFileSize > 0) {
                    progress = (int) ((fileSize * 100) / expectedFileSize);
                    publishProgress(progress);
                }
            }

            connection.disconnect();
            output.close();
            input.close();
        }
        catch (IOException e) {
            Extension.warn(e.toString());
            
            String message = e.getMessage() != null ? e.getMessage() : "";
            // An IOException is treated as out of space when its message contains "ENOSPC" or
            // "space", or when usable space is below the bytes counted so far. In any other case
            // the error fields stay null and 0.
            if ((message.contains("ENOSPC")) ||
                (message.contains("space")) ||
                (file.getUsableSpace() < fileSize)
            ) {
            	fillMessageAndCodeForENOSPC();
            }
        	
            return false;
        }
        catch (Exception e) {
            // Any other exception returns false with no message and code 0.
            Extension.warn(e.toString());
            return false;
        }
        
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // If callback is null, the result is dropped.
        if (callback != null) {
            callback.onCompleted(result, errorMessage, errorCode);
        }
    }

    public interface TaskResponse {
        void onCompleted(Boolean response, String errorMessage, int errorCode);
    }
    
}
