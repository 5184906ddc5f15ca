/*
 * Downloads one or more files into the app cache on a background thread, while holding a partial
 * wake lock and optionally showing a cancellable progress dialog. A fresh cached file is not
 * downloaded again; a missing or stale one is fetched again. When the task ends or is cancelled,
 * the dialog and lock are released and the DownloadTaskFinished receiver gets an error text, or
 * null. After the run, getFilePath and getFileName give the cache location of the last URL
 * handled.
 */
package com.pelridex.c64emulator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private DownloadTaskFinished receiver;
    private ProgressDialog mProgressDialog;
    private boolean showProgress = false;
    private String baseUrl;
    private String filePath;
    private String fileName;

    /**
     * 1000*60*60*24*21 = 1,814,400,000 ms, which still fits in an int before it is widened to
     * long.
     */
    private static final long MAX_FILE_AGE = (1000 * 60 * 60 * 24 * 21); // 21 days

    public DownloadTask(Context c, DownloadTaskFinished r, String baseURL) {

        context = c;
        receiver = r;
        baseUrl = baseURL;
    }

    /**
     * Starts the task, so it can be called only once per instance, as AsyncTask allows just one
     * execute. A null or empty text means no dialog is shown. Cancelling the dialog cancels the
     * task, and the download loop sees this on its next read.
     */
    public void init(String progressText, String... urls){
        showProgress = !(progressText == null || progressText.isEmpty());
        if(showProgress){
            if(mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(progressText);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DownloadTask.this.cancel(true);
                    }
                });
            } else {
               mProgressDialog.setMessage(progressText);
            }

        }
        execute(urls);
    }

    public String getFilePath(){
        return filePath;
    }
    public String getFileName(){
        return fileName;
    }
    public boolean showProgress(){
        return showProgress;
    }

    /**
     * Returns null on success, or text describing the HTTP status, the cancel or the exception.
     * The file is named after the last path segment of the URL and written into the cache dir,
     * replacing any older copy.
     */
    private String download_task(String stringUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection c = null;

        try {
            URL url;
            // A URL without a colon is treated as relative and appended to baseUrl.
            if(stringUrl.indexOf(':') != -1)
            {
                url = new URL(stringUrl);
            }
            else
            {
                url = new URL(baseUrl + stringUrl);
            }

            c = (HttpURLConnection) url.openConnection();
            c.connect();


            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + c.getResponseCode()
                        + " " + c.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = c.getContentLength();
            String outFileName = null;
            // download the file
            input = c.getInputStream();
            int begin = url.getPath().lastIndexOf('/');
            if(-1 == begin){
                outFileName = url.getPath();
            } else {
                outFileName = url.getPath().substring(begin+1);
            }
            File outFile = new File(context.getCacheDir(), outFileName);
            filePath = outFile.getAbsolutePath();
            fileName = outFile.getName();
            output = new FileOutputStream(outFile);

            byte data[] = new byte[8192];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    output.close();
                    outFile.delete();
                    return "Download Cancelled";
                }
                // Progress is a whole percent: 4096 of 8192 bytes gives 50. Nothing is published
                // when the server gives no length.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // A file cut off midway is removed too, so it is not later treated as a cached copy.
            if (output != null) {
                new File(filePath).delete();
            }
            return e.toString();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (c != null)
                c.disconnect();
        }
        return null;
    }

    /**
     * Returns 2 if the cached file is younger than MAX_FILE_AGE, 1 if it exists but is older, and
     * 0 if it is missing or the URL is null or empty. It also sets filePath and fileName for that
     * URL.
     */
    private int isFileAvailable(String stringUrl){
        if(stringUrl == null || stringUrl.isEmpty()){
            return 0;
        }
        int begin = stringUrl.lastIndexOf('/');
        String outFileName = null;
        if(-1 == begin){
            outFileName = stringUrl;
        } else {
            outFileName = stringUrl.substring(begin+1);
        }
        File outFile = new File(context.getCacheDir(), outFileName);
        filePath = outFile.getAbsolutePath();
        fileName = outFile.getName();
        if(outFile.exists() && (outFile.lastModified() + MAX_FILE_AGE >= System.currentTimeMillis())) {
            return 2;
        }
        if(outFile.exists()) {
            return 1;
        }
        return 0;
    }

    /**
     * Downloads each URL whose cache copy is not fresh. An error is returned only for a single-URL
     * run that leaves no file at all, so a stale copy is still used when the refresh fails, and
     * multi-URL runs always report null.
     */
    @Override
    protected String doInBackground(String... stringUrl) {
        String result = null;
        for(int i = 0; i < stringUrl.length; i++){
            if(2 != isFileAvailable(stringUrl[i])) {
                String r = download_task(stringUrl[i]);
                if (r != null && 1 == stringUrl.length && 0 == isFileAvailable(stringUrl[i])) {
                    result = r;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Released in onPostExecute, which onCancelled also calls.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Released in onPostExecute, which is reached on both completion and cancel.
        mWakeLock.acquire();
        if(showProgress){
            mProgressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        if(showProgress) {
            // The first progress update switches the dialog from indeterminate to a 0-100 bar.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        if(showProgress) {
            mProgressDialog.dismiss();
        }
        receiver.DownloadFinished(this, result);
    }

    /**
     * A cancelled task skips onPostExecute, so the lock and dialog are released here, and the
     * receiver gets the cancel text even when the data had already arrived.
     */
    @Override
    protected void onCancelled(String result) {
        onPostExecute(result != null ? result : "Download Cancelled");
    }
}
