/*
 * Downloads one URL into the File given to the constructor on an AsyncTask background thread, and
 * does nothing if the file already exists. doInBackground hands urls[0] to loadFile, which calls
 * download only when the file is absent. Any exception becomes a false result. download opens the
 * connection, creates missing parent folders and the file, and streams the body into it. If the
 * copy fails, the file is deleted and the error is rethrown.
 */
package com.dorderio.xbb.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadTask extends AsyncTask<String, Void, Boolean> {
    private File file;
    private String fileUrl;

    public DownLoadTask(File file) {
        this.file = file;
    }

    /**
     * Expects at least one URL and ignores any beyond the first.
     */
    protected Boolean doInBackground(String... urls) {
        fileUrl = urls[0];
        return loadFile(fileUrl);
    }


    protected void onPostExecute(Boolean result) {
        if (result) {
        }
    }

    private boolean loadFile(String fileUrl) {
        // Starts true, so a file that already exists counts as success without touching the
        // network.
        boolean flag = true;
        try {
            if (!file.exists()) {
                flag = download(fileUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return flag;
    }

    private boolean download(String fileUrl) throws Exception {
        URL url = null;
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The connect wait is limited to 10 seconds and each read to 30 seconds, and a timeout
            // lands in the catch below.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            is = new BufferedInputStream(conn.getInputStream());
            // The file is created only after the input stream opened, so a failed connection
            // leaves nothing on disk.
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            os = new BufferedOutputStream(new FileOutputStream(file));
            // Copies in 1024-byte chunks and flushes after each write.
            byte[] buff = new byte[1024];
            int length = -1;
            while ((length = is.read(buff)) != -1) {
                os.write(buff, 0, length);
                os.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file would count as downloaded on the next run.
            file.delete();
            // The exception is wrapped and rethrown, and loadFile turns it into a false result.
            throw new Exception(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new Exception(e);
            }
        }
        // Success here means only that the file exists after the streams close, and its size is
        // not checked against the response.
        return file != null && file.exists();
    }
}
