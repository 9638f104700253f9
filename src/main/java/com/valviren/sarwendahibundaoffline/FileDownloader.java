package com.valviren.sarwendahibundaoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, and answers DOWNLOADING, PROGRESS, then DOWNLOADED, or
 * ERROR or CANCELLED, as local broadcasts. Each carries FROM_URI and AUDIO_CACHE_FILENAME as given.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.valviren.sarwendahibundaoffline.extra.";
    private static final String BROADCAST = "com.valviren.sarwendahibundaoffline.FileDownloader.broadcast.";
    /**
     * PROGRESS is sent at most this often, and once more at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent reply(final Intent request, final String what) {
        final Intent in = new Intent(BROADCAST + what);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        in.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        in.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        return in;
    }

    private void send(final Intent in) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void sendError(final Intent request, final String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", request.getStringExtra(EXTRA + "FROM_URI") + ": " + message));
    }

    private void sendProgress(final Intent request, final long bytes, final long total) {
        send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "unacceptable type " + type);
                return;
            }
            final long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = SystemClock.uptimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.uptimeMillis();
                        sendProgress(intent, bytes, total);
                    }
                }
            }
            if (stopped) {
                file.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            sendProgress(intent, bytes, total);
            final Intent downloaded = reply(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
