/*
 * Runs a batch of file downloads as a WorkManager job, using download state held in static fields
 * of UnityBridge. It first makes sure this run is the work request recorded in UnityBridge.workId.
 * Then it loops: it sends WAITING or FAILED items from _allDownloads to a five-thread pool,
 * collects the finished futures, and puts failures back through _toRetry. A finished download
 * counts only after two JSON files are written: the bundle's completion record and the overall
 * status file. A throttled ongoing notification shows progress during the loop, and a completion
 * notification replaces it once _progressCount reaches _totalRequestCount.
 */
package com.lormevia.mytestplugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class DownloadWorker extends Worker {
    private Context _context;
    /**
     * Base client for all tasks. Each task derives its own client from it with newBuilder, which
     * in OkHttp shares the connection pool and dispatcher.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().build();
    private static final int MAX_CONCURRENT_DOWNLOADS = 5;
    /**
     * Each worker instance has its own pool. Its size matches the cap that the submit loop puts on
     * UnityBridge._futures.
     */
    private ExecutorService _executorService = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS);
    /**
     * Time in epoch milliseconds of the last notification refresh. Starting at 0 means the first
     * updateProgress call always passes the 1.5-second throttle.
     */
    private long lastProgressUpdateTime = 0;
    public int _notificationDownloadIconID;
    public int _notificationCompleteIconID;
    /**
     * Stays null until the first updateProgress call gets past the throttle. After that the same
     * builder is reused and only its text and progress change, until completeProgress replaces it.
     */
    private NotificationCompat.Builder notifyBuilder;
    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this._context = context;
        // The icon IDs are resolved here so they are set before doWork builds any notification.
        initNotificationResourceID();
    }

    @Override
    public Result doWork() {
        // Once any run sets _isWorkCompleted, every later run lands here. It cancels all of the
        // app's WorkManager work, not only this request, and removes the notification.
        if (isStopped() ||  UnityBridge._isWorkCompleted) {
            Log.d("DWorker", "1) doWork Stopped.");
            WorkManager.getInstance(_context).cancelAllWork();
            getNotificationManager().cancel(UnityBridge.NOTIFICATION_CHANNEL_INDEX);
            return Result.failure();
        }

        UUID currentWorkId = getId();
        Log.d("DWorker", ">>> Current WorkId: " + currentWorkId);

        if (UnityPlayer.currentActivity == null || UnityBridge.workId == null) {
            Log.d("DWorker", "2) doWork return: UnityBridge.workId or Activity is Null.");
            Log.d("DWorker", "  UnityPlayer.currentActivity: " + UnityPlayer.currentActivity);
            Log.d("DWorker", "  UnityBridge.workId: " + UnityBridge.workId);
            Log.d("DWorker", "  currentWorkId: " + currentWorkId);
            getNotificationManager().cancel(UnityBridge.NOTIFICATION_CHANNEL_INDEX);
            return Result.failure();
        }

        // UUIDs are compared by their string form. A request that is not the one recorded in
        // UnityBridge.workId exits before it touches the shared download lists, and it leaves the
        // notification in place.
        if (!currentWorkId.toString().equals(UnityBridge.workId.toString())) {
            Log.d("DWorker", "3) doWork return: UnityBridge.workId != currentWorkId.");
            Log.d("DWorker", "  UnityBridge.workId: " + UnityBridge.workId);
            Log.d("DWorker", "  currentWorkId: " + currentWorkId);
            return Result.failure();
        }

        UnityBridge.prepareDownloads();
        // Because lastProgressUpdateTime is still 0, this call always posts the notification
        // before any download starts.
        updateProgress(UnityBridge._accumDownloadBytes.get(), UnityBridge._maxDownloadSize);

        // Failures never raise _progressCount, so the loop keeps retrying until every request is
        // counted or the work is stopped. Between passes it pauses only inside waitForNetwork.
        while ((UnityBridge._progressCount < UnityBridge._totalRequestCount)) {
            // If the run is stopped or no longer owns workId, it interrupts the tasks in flight
            // and shuts the pool down. Downloads restart only when UnityBridge asks for it and
            // this id is still the recorded one.
            if (isStopped() || UnityBridge.workId == null || !currentWorkId.toString().equals(UnityBridge.workId.toString())) {
                UnityBridge._futures.forEach(future -> future.cancel(true));
                _executorService.shutdownNow();
                Log.d("DWorker", "4) executorService shutdown: currentWorkId / UnityBridge.workId (" + currentWorkId + " / " + UnityBridge.workId + ")");
                if (UnityBridge.needsRestart()) {
                    if(currentWorkId.toString().equals(UnityBridge.workId.toString())) {
                        UnityBridge.restartDownloads();
                    }
                }
                return Result.failure();
            }

            // Blocks here so that no new task is submitted while neither Wi-Fi nor cellular
            // transport is reported.
            waitForNetwork();

            // Submitted items are removed from _allDownloads so they cannot be submitted twice. A
            // failed item comes back only through _toRetry, and a completed one leaves the list
            // for good.
            Iterator<DownloadInfo> iterator = UnityBridge._allDownloads.iterator();
            // Example: with 3 futures still outstanding, at most 2 more items are submitted on
            // this pass. Items in other states are skipped and stay in the list.
            while (iterator.hasNext() && (UnityBridge._futures.size() < MAX_CONCURRENT_DOWNLOADS)) {
                DownloadInfo downloadInfo = iterator.next();
                if (downloadInfo.getStatus() == FileDownloadStatus.WAITING || downloadInfo.getStatus() == FileDownloadStatus.FAILED) {
                    downloadInfo.setStatus(FileDownloadStatus.IN_PROGRESS);
                    Future<DownloadInfo> future = _executorService.submit(downloadTask(downloadInfo));
                    UnityBridge._futures.add(future);
                    iterator.remove();
                }
            }
            // Every finished future is removed, while unfinished ones stay for the next pass.
            // Returning true from this lambda drops the future no matter how it was handled.
            UnityBridge._futures.removeIf(future -> {
                if (future.isDone()) {
                    try {
                        DownloadInfo downloadInfo = future.get();
                        if (downloadInfo.getStatus() == FileDownloadStatus.FAILED) {
                            downloadInfo.setStatus(FileDownloadStatus.WAITING);
                            UnityBridge._toRetry.add(downloadInfo);
                        } else {
                            // The new count is only committed after both files are saved. If
                            // either write fails, the item goes back to WAITING and its file is
                            // downloaded again on a later pass.
                            int newProgressCount = UnityBridge._progressCount + 1;

                            if(!saveCompleteBundleInfo(downloadInfo.getBundleInfo())) {
                                downloadInfo.setStatus(FileDownloadStatus.WAITING);
                                UnityBridge._toRetry.add(downloadInfo);
                                return true;
                            }

                            if(!updateDownloadStatusInfo(newProgressCount, downloadInfo.getBundleInfo())) {
                                downloadInfo.setStatus(FileDownloadStatus.WAITING);
                                UnityBridge._toRetry.add(downloadInfo);
                                return true;
                            }

                            // Example: with _progressCount at 4 and both files written, it becomes
                            // 5. _completeDownloadSize grows by the bundle's recorded size, not by
                            // the bytes streamed.
                            UnityBridge._progressCount = newProgressCount;
                            UnityBridge._completeDownloadSize += downloadInfo.getBundleInfo().getSize();
                        }
                    } catch (Exception e) {
                        // If future.get or the save steps throw, the exception is only logged and
                        // the future is still dropped. The item is then neither counted nor put
                        // back in _toRetry.
                        Log.d("DWorker","[Error] ......");
                    }
                    return true;
                }
                return false;
            });

            // The 1.5-second throttle in updateProgress limits how often this call, made on every
            // pass, actually posts.
            updateProgress(UnityBridge._accumDownloadBytes.get(), UnityBridge._maxDownloadSize);

            // Failures rejoin _allDownloads only after collection is done, so they can be
            // submitted again on the next pass.
            UnityBridge._allDownloads.addAll(UnityBridge._toRetry);
            UnityBridge._toRetry.clear();
        }

        Log.d("DWorker",">> WorkCompleted...");
        // Setting this static flag makes any later doWork call take the first early exit.
        UnityBridge._isWorkCompleted = true;
        completeProgress();

        Log.d("DWorker","executorService.shutdown()");
        // shutdown lets running tasks finish. If they have not ended within 30 seconds, or the
        // wait is interrupted, shutdownNow interrupts them.
        _executorService.shutdown();

        try {
            if (!_executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                _executorService.shutdownNow();
                Log.d("DWorker","executorService.shutdownNow() ----- 1");
            }
        } catch (InterruptedException e) {
            _executorService.shutdownNow();
            Log.d("DWorker","executorService.shutdownNow() ----- 2");
        }

        return Result.success();
    }

    /**
     * Returns false if the JSON cannot be built or the file cannot be written. The path comes from
     * UnityBridge, keyed by the asset bundle name.
     */
    private  boolean saveCompleteBundleInfo(CompleteBundleInfo info) {
        JSONObject bundleInfoJson = bundleInfoToJson(info);
        if (bundleInfoJson == null) return false;

        String filePath = UnityBridge.getCompleteInfoFilePath(info.getAssetBundleName());
        return saveJsonToFileWithOkio(bundleInfoJson, filePath);
    }

    /**
     * Any exception from the getters or from put makes this return null, which the caller treats
     * as a failed save.
     */
    private  JSONObject bundleInfoToJson(CompleteBundleInfo bundleInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BundleType", bundleInfo.getBundleType());
            jsonObject.put("SavedPath", bundleInfo.getSavedPath());
            jsonObject.put("AssetBundleName", bundleInfo.getAssetBundleName());
            jsonObject.put("BundleVersion", bundleInfo.getBundleVersion());
            jsonObject.put("Size", bundleInfo.getSize());
            jsonObject.put("Hash", bundleInfo.getHash());

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when no status object is loaded. The size written is the current
     * _accumDownloadBytes value, not _completeDownloadSize.
     */
    private boolean updateDownloadStatusInfo(int completeDownloadCount, CompleteBundleInfo lastDownloadedBundle) {
        if(UnityBridge._downloadStatusInfo == null) return false;

        UnityBridge._downloadStatusInfo.setCompleteDownloadCount(completeDownloadCount);
        UnityBridge._downloadStatusInfo.setCompleteDownloadSize(UnityBridge._accumDownloadBytes.get());
        return saveDownloadStatusInfo();
    }

    /**
     * Rewrites the whole status file each time, with only the count and size fields.
     */
    private boolean saveDownloadStatusInfo() {
        JSONObject downloadStatusInfoJson = downloadStatusInfoToJson(UnityBridge._downloadStatusInfo);
        if(downloadStatusInfoJson == null) return false;

        return saveJsonToFileWithOkio(downloadStatusInfoJson, UnityBridge._downloadStatusFilePath);
    }

    private JSONObject downloadStatusInfoToJson(DownloadStatusInfo downloadStatusInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("completeDownloadCount", downloadStatusInfo.getCompleteDownloadCount());
            jsonObject.put("completeDownloadSize", downloadStatusInfo.getCompleteDownloadSize());

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing parent directories are created first. Okio.sink on a File opens it without append,
     * so an existing file is overwritten, not added to.
     */
    private boolean saveJsonToFileWithOkio(JSONObject jsonObject, String filePath) {
        File file = new File(filePath);

        // 디렉토리가 존재하지 않으면 생성
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                return false;
            }
        }

        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeUtf8(jsonObject.toString());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a completion file back and logs its fields. Keys that are missing are logged as N/A or
     * -1, and nothing is returned.
     */
    public void parseBundleInfoJson(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e("DWorker", "File does not exist: " + filePath);
            return;
        }

        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            String jsonString = source.readUtf8();
            JSONObject jsonObject = new JSONObject(jsonString);

            Log.d("DWorker", "[CompleteBundleInfo]" + filePath);
            Log.d("DWorker", "-Bundle Type: " + jsonObject.optString("BundleType", "N/A"));
            Log.d("DWorker", "-Saved Path: " + jsonObject.optString("SavedPath", "N/A"));
            Log.d("DWorker", "-Bundle Name: " + jsonObject.optString("AssetBundleName", "N/A"));
            Log.d("DWorker", "-Bundle Version: " + jsonObject.optInt("BundleVersion", -1));
            Log.d("DWorker", "-Size: " + jsonObject.optInt("Size", -1));
            Log.d("DWorker", "-Hash: " + jsonObject.optString("Hash", "N/A"));

        } catch (IOException e) {
            Log.e("DWorker", "Error reading file", e);
        } catch (Exception e) {
            Log.e("DWorker", "Error parsing JSON", e);
        }
    }

    public void parseDownloadStatusInfoJson() {
        File file = new File(UnityBridge._downloadStatusFilePath);
        if (!file.exists()) {
            Log.e("DWorker", "File does not exist: " + UnityBridge._downloadStatusFilePath);
            return;
        }

        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            String jsonString = source.readUtf8();
            JSONObject jsonObject = new JSONObject(jsonString);

            // optString gives the string form of a numeric count, so the count is logged as
            // written.
            Log.d("DWorker", "[DownloadStatusInfo] Download Count: " + jsonObject.optString("completeDownloadCount", "N/A"));
            Log.d("DWorker", "[DownloadStatusInfo] Download Size: " + jsonObject.optLong("completeDownloadSize", -1));

        } catch (IOException e) {
            Log.e("DWorker", "Error reading file", e);
        } catch (Exception e) {
            Log.e("DWorker", "Error parsing JSON", e);
        }
    }

    /**
     * Checks every 200 ms and returns once connected or once the work is stopped.
     */
    private void waitForNetwork() {
        while (!isStopped() && !isNetworkConnected()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e("DWorker", "waitForNetwork thread interrupted: " + e.getMessage());
                // Sets the interrupt flag again so that code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Only Wi-Fi or cellular transport counts as connected. Null capabilities, such as
            // when there is no active network, also read as disconnected.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
        return false;
    }

    /**
     * Each task gets a client derived from httpClient. Its network interceptor wraps the body in
     * ProgressResponseBody, so bytes read are reported to _downloadListener. A non-2xx response or
     * any exception, an invalid URL included, marks the item FAILED, so that it is retried.
     */
    private Callable<DownloadInfo> downloadTask(DownloadInfo downloadInfo) {
        // Runs on a pool thread and returns the same DownloadInfo with its status set. The
        // collection loop reads that status through future.get.
        return () -> {
            String destinationPath = downloadInfo.getDestinationPath(); // 다운로드 파일 목적지 경로
            OkHttpClient downloadHttpClient = httpClient.newBuilder()
                    .addNetworkInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        ResponseBody originalBody = originalResponse.body();
                        ResponseBody progressBody = new ProgressResponseBody(originalBody, UnityBridge._downloadListener);
                        return originalResponse.newBuilder().body(progressBody).build();
                    })
                    .build();
            // The try-with-resources closes the response, and its body, on every path.
            try (Response response = downloadHttpClient.newCall(new Request.Builder().url(downloadInfo.getUrl()).build()).execute()) {
                if (response.isSuccessful()) {
                    File destFile = new File(destinationPath);
                    File destDir = destFile.getParentFile();
                    if (destDir != null && !destDir.exists()) {
                        // The result of mkdirs is ignored. If the directory cannot be made,
                        // opening the sink throws, and the catch below marks the item FAILED.
                        destDir.mkdirs();
                    }
                    // 파일 쓰기 시작: OkIO 사용
                    try (BufferedSink sink = Okio.buffer(Okio.sink(destFile))) {
                        // The body is drained through ProgressResponseBody, so the listener sees
                        // byte progress while the file is written.
                        sink.writeAll(response.body().source());
                    }
                    // 파일 쓰기 완료 후 완료 처리
                    downloadInfo.setStatus(FileDownloadStatus.COMPLETED);
                } else {
                    downloadInfo.setStatus(FileDownloadStatus.FAILED);
                }
            } catch (Exception e) {
                downloadInfo.setStatus(FileDownloadStatus.FAILED);
            }
            return downloadInfo;
        };
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks up the platform download icons by reflection and falls back to the app's own drawable
     * if a lookup throws.
     */
    private void initNotificationResourceID() {
        try {
            Field field = android.R.drawable.class.getField("stat_sys_download");
            this._notificationDownloadIconID = field.getInt(null);
        } catch (Exception e) {
            this._notificationDownloadIconID = R.drawable.ic_mynotification;
        }

        try {
            Field field = android.R.drawable.class.getField("stat_sys_download_done");
            this._notificationCompleteIconID = field.getInt(null);
        } catch (Exception e) {
            this._notificationCompleteIconID = R.drawable.ic_mynotification;
        }
    }

    private void completeProgress() {
        Log.d("DWorker", "## download complete");
        NotificationManager manager = getNotificationManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses the same ID as the progress notification. Creating a channel again
            // with an ID that already exists does not make a second channel.
            manager.createNotificationChannel(new NotificationChannel(UnityBridge.NOTIFICATION_CHANNEL_ID, UnityPlayer.currentActivity.getTitle(), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Tapping the notification opens the app's launch activity. Using the same notification ID
        // replaces the progress notification.
        Intent intent = _context.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        notifyBuilder = new NotificationCompat.Builder(_context, UnityBridge.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(UnityBridge._ntcCompleteTitle)
                .setContentText(UnityBridge._ntcCompleteText)
                .setSmallIcon(this._notificationCompleteIconID)
                .setProgress(1,1, false)
                .setContentIntent(pIntent)
                .setOngoing(false);

        manager.notify(UnityBridge.NOTIFICATION_CHANNEL_INDEX, notifyBuilder.build());
    }

    /**
     * Throttle example: if the last post was at 10,000 ms, a call at 11,200 ms is skipped (1,200
     * is under 1,500) and a call at 11,600 ms posts.
     */
    private void updateProgress(long currentDownloadedSize, long totalSize) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastProgressUpdateTime < 1500) return;
        lastProgressUpdateTime = currentTime;

        NotificationManager manager = getNotificationManager();
        int progress    = 0;
        int progressMax = 0;

        if (totalSize > 0) {
            // Long byte counts are scaled to fit the int progress API. For example, 50 MB of 200
            // MB gives 0.25 × 2,147,483,647 ≈ 536,870,911. When totalSize is 0 or less, both
            // values stay 0 and no determinate bar is shown.
            progress = (int) (((double) currentDownloadedSize / totalSize ) * Integer.MAX_VALUE);
            progressMax = Integer.MAX_VALUE;
        }

        // The builder is set up once. Low channel importance with no vibration or sound keeps the
        // frequent updates silent, and setOngoing(true) stops the user from dismissing it.
        if (notifyBuilder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(UnityBridge.NOTIFICATION_CHANNEL_ID, UnityPlayer.currentActivity.getTitle(), NotificationManager.IMPORTANCE_LOW));
            }
            Intent intent = _context.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notifyBuilder = new NotificationCompat.Builder(_context, UnityBridge.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(UnityBridge._ntcDownloadingTitle)
                    .setContentText(UnityBridge.makeNotificationDownloadingText(currentDownloadedSize, totalSize))
                    .setSmallIcon(_notificationDownloadIconID)
                    .setProgress(progressMax, progress, false)
                    .setVibrate(null)
                    .setSound(null)
                    .setContentIntent(pIntent)
                    .setOngoing(true);
        }

        // These two lines run on every call that gets past the throttle, including the first, so
        // the posted text and bar always match the arguments.
        notifyBuilder.setContentText(UnityBridge.makeNotificationDownloadingText(currentDownloadedSize, totalSize));
        notifyBuilder.setProgress(progressMax, progress, false);
        manager.notify(UnityBridge.NOTIFICATION_CHANNEL_INDEX, notifyBuilder.build());
    }


}
