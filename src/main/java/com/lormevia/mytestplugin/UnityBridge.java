/*
 * Shared static state and entry points that let a Unity caller drive a background WorkManager
 * download job and read its progress. The constructor stores the Context that every WorkManager
 * and notification call uses, so it must run first. startDownloads records the JSON input path and
 * enqueues a one-time DownloadWorker, keeping its id. prepareDownloads reads that stored path,
 * rebuilds the request list and seeds the counters, so it must run after startDownloads. Progress
 * flows through the listener into one byte counter, which getDownloadedBytes and the notification
 * text read, and stopDownloads cancels the work and clears the notification.
 */
package com.lormevia.mytestplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge {

  public static String NOTIFICATION_CHANNEL_ID = "Astra";
  /**
   * Used as the notification id when stopDownloads cancels the download notification.
   */
  public static int NOTIFICATION_CHANNEL_INDEX = 1;

  // Unity Device 정보
  public static String _persistentDataPath;
  public static long _maxDownloadSize;
  public static String _downloadStatusFilePath;

  // Notification 정보
  public static String _ntcDownloadingTitle = "";
  public static String _ntcDownloadingText = "";
  public static String _ntcCompleteTitle = "";
  public static String _ntcCompleteText = "";

  // 다운로드 리스트
  public static List<DownloadInfo> _allDownloads = new ArrayList<>();
  public static List<DownloadInfo> _toRetry = new ArrayList<>();
  public static List<Future<DownloadInfo>> _futures = new ArrayList<>();

  // 다운로드 상태
  public static AtomicLong _accumDownloadBytes = new AtomicLong(0);
  public static DownloadStatusInfo _downloadStatusInfo = new DownloadStatusInfo();
  public static int _totalRequestCount;
  public static int _progressCount;
  public static long _completeDownloadSize;

  // Worker 상태
  public static boolean _isStarted;
  public static boolean _isWorkerRunning;
  public static boolean _isWorkCompleted;
  /**
   * Set only by the constructor; the WorkManager and notification calls dereference it.
   */
  private static Context _context;
  /**
   * totalBytes and isFinished are ignored and downloadedBytes is added as it is, so callers must
   * report per-chunk increments, not running totals.
   */
  public static DownloadProgressListener _downloadListener =
      (downloadedBytes, totalBytes, isFinished) -> _accumDownloadBytes.addAndGet(downloadedBytes);

  public static UUID workId;

  public static String _inputDataPath;
  /**
   * One buffer reused by both string builders, cleared at the start of each call.
   */
  private static StringBuilder _sb = new StringBuilder();

  public UnityBridge(Context context) {
    _context = context;
  }

  /**
   * Leaves workId untouched; needsRestart stays false until startDownloads sets _isStarted again.
   */
  public static void init() {
    _isWorkCompleted = false;
    _isStarted = false;
    Log.d("DWorker", "init");
  }

  /*
   * 각 인자는 Notification(알림)에 출력되기 위한 정보입니다.
   */
  public static void initNotification(String ntcDownloadingTitle, String ntcDownloadingText,
      String ntcCompleteTitle, String ntcCompleteText) {
    _ntcDownloadingTitle = ntcDownloadingTitle;
    _ntcDownloadingText = ntcDownloadingText;
    _ntcCompleteTitle = ntcCompleteTitle;
    _ntcCompleteText = ntcCompleteText;
    Log.d("DWorker", "initNotification");
  }

  // WorkManager를 시작
  public static void startDownloads(String dataPath) {

    _isStarted = true;
    _inputDataPath = dataPath;

		// The request carries no input data or constraints, so the worker can only reach its input
		// through static fields such as _inputDataPath.
		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).build();
		workId = workRequest.getId();

		WorkManager.getInstance(_context).enqueue(workRequest);

    // Set as soon as the request is enqueued, not when the worker actually begins running.
    _isWorkerRunning = true;
    Log.d("DWorker", "startDownloadWorker : " + workId);
  }

  // WorkManager를 재시작
  public static void restartDownloads() {
    Log.d("DWorker", ">>> restartDownloads()");
    // Reuses the last stored path, which is null if startDownloads was never called.
    startDownloads(_inputDataPath);
  }

  // WorkManager를 시작하기 위한 사전 준비
  public static void prepareDownloads() {
    Log.d("DWorker", ">>> prepareDownloads ");

    // Resetting first keeps a repeated call from appending duplicate entries or double-counting
    // sizes.
    _allDownloads.clear();
    _toRetry.clear();
    _futures.clear();
    _downloadStatusInfo.reset();

    _progressCount = 0;
    _maxDownloadSize = 0;
    _completeDownloadSize = 0;
    _accumDownloadBytes.set(0);

    // 다운로드 타겟 정보를 읽음
    String jsonStr = ReadJsonExample.readJsonFromFile(_context, _inputDataPath);
    if (jsonStr == null) {
      Log.d("DWorker", "prepareDownloads err: jsonStr is null.");
      throw new NullPointerException("jsonStr is null: " + _inputDataPath);
    }

    Log.d("DWorker", "-dataPath: " + _inputDataPath);
    Log.d("DWorker", "-jsonStr: " + jsonStr);

    JSONObject jsonObject;
    JSONArray jsonArray;
    try {
      jsonObject = new JSONObject(jsonStr);
      // Numeric values arrive as strings. "1048576" parses to 1048576, while a non-numeric value
      // throws NumberFormatException, which the JSONException handler does not catch.
      _persistentDataPath = jsonObject.getString("PersistentDataPath");
      String maxSize = jsonObject.getString("MaxDownloadSize");
      _maxDownloadSize = Long.parseLong(maxSize);
      _downloadStatusFilePath = _persistentDataPath + "/bg-download-status.json";
    } catch (JSONException e) {
      Log.d("DWorker", "prepareDownloads exception-1:" + e.getMessage());
      throw new RuntimeException(e);
    }

    try {
      jsonArray = jsonObject.getJSONArray("Requests");
    } catch (JSONException e) {
      Log.d("DWorker", "prepareDownloads exception-2:" + e.getMessage());
      throw new RuntimeException(e);
    }

    // 변환을 위한 유틸 변수입니다.
    int bundleType;
    String assetBundleName;
    int bundleVersion;
    int bundleSize;
    String bundleHash;
    String downloadUrl;
    String savePath;

    int length = jsonArray.length();
    // Any malformed entry aborts the whole preparation, leaving the entries already added in
    // _allDownloads.
    for (int i = 0; i < length; i++) {
      JSONObject obj;
      try {
        obj = jsonArray.getJSONObject(i);
        bundleType = Integer.parseInt(obj.getString("BundleType"));
        downloadUrl = obj.getString("Url");
        savePath = obj.getString("SavePath");
        // obj is rebound to the nested VersionItem, so the remaining fields are read from it.
        obj = obj.getJSONObject("VersionItem");
        assetBundleName = obj.getString("AssetBundleName");
        bundleVersion = Integer.parseInt(obj.getString("BundleVersion"));
        // Parsed as an int, so a single bundle size cannot exceed Integer.MAX_VALUE.
        bundleSize = Integer.parseInt(obj.getString("Size"));
        bundleHash = obj.getString("Hash");

        CompleteBundleInfo completeBundleInfo = new CompleteBundleInfo(bundleType, savePath,
            assetBundleName, bundleVersion, bundleSize, bundleHash);

        // 완료 정보 파일이 있으면 이미 다운로드된 번들로 간주
        DownloadInfo downloadInfo = new DownloadInfo(completeBundleInfo, downloadUrl, savePath,
            doesFileExist(getCompleteInfoFilePath(completeBundleInfo.getAssetBundleName())) ? FileDownloadStatus.COMPLETED
                : FileDownloadStatus.WAITING);

        _allDownloads.add(downloadInfo);

        // Example: with three requests where one completed bundle has size 500, the counts become
        // 1 of 3 and _completeDownloadSize becomes 500.
        if (downloadInfo.getStatus() == FileDownloadStatus.COMPLETED) {
          _progressCount++;
          _completeDownloadSize += completeBundleInfo.getSize();
        }
      } catch (Exception e) {
        Log.d("DWorker", "prepareDownloads exception-3:" + e.getMessage());
        throw new RuntimeException(e);
      }
    }

    _totalRequestCount = _allDownloads.size();
    // Starting the counter at the completed size makes progress resume from the bytes already on
    // disk instead of from zero.
    _accumDownloadBytes.set(_completeDownloadSize);

    Log.d(
        "DWorker",
        "[_progressCount/_totalRequestCount]:" + _progressCount + " / " + _totalRequestCount);
    Log.d("DWorker",
        "[_accumDownloadBytes/_maxDownloadSize]:"
            + _accumDownloadBytes
            + " / "
            + _maxDownloadSize);
    Log.d("DWorker", "[_allDownloads.Size]: " + _allDownloads.size());
    Log.d("DWorker", "[_toRetry.Size]: " + _toRetry.size());

    Log.d("DWorker", ">>");
  }

  // 다운로드가 시작되었으나 완료되지 않은 경우 재시작이 필요합니다.
  public static boolean needsRestart() {
    // True only after startDownloads has set _isStarted and a work id exists, while
    // _isWorkCompleted is still false.
    return _isStarted && !_isWorkCompleted && workId != null;
  }

  // 다운받은 사이즈를 리턴합니다.
  public static String getDownloadedBytes() {
    return String.valueOf(_accumDownloadBytes.get());
  }

  private static boolean doesFileExist(String filePath) {
    File file = new File(filePath);
    return file.exists();
  }

  public static String getCompleteInfoFilePath(String assetBundleName) {
    // Example: a persistent path "/data/x" and the name "ui" give "/data/x/tmp/ui.json".
    _sb.setLength(0);
    return _sb.append(_persistentDataPath)
        .append("/tmp/")
        .append(assetBundleName)
        .append(".json")
        .toString();
  }

  public static String makeNotificationDownloadingText(long downloadedSize, long totalSize) {
    // Example: 250 of 1000 bytes gives 25.0, shown as "text(25.00%)". A totalSize of 0 yields NaN
    // or Infinity, and the format follows the default locale's decimal separator.
    double downloadedSizePercentage = (double) downloadedSize / totalSize * 100;

    _sb.setLength(0);
    return _sb.append(_ntcDownloadingText)
        .append("(")
        .append(String.format("%.2f", downloadedSizePercentage))
        .append("%)")
        .toString();
  }

  public static void stopDownloads() {
    _isStarted = false;
    Log.d("DWorker", "stopDownloadWorker");
    // The cancel-by-id runs later on the main thread, but cancelAllWork below runs immediately and
    // cancels every unit of work the app has enqueued.
    Handler handler = new Handler(Looper.getMainLooper()); // Main Looper 사용
    handler.post(
        () -> {
          // 현재 작업 취소
          if (workId != null) {
            WorkManager.getInstance(_context).cancelWorkById(workId);
          }
        });
  	WorkManager.getInstance(_context).cancelAllWork();

    // 다운로드 노티피케이션 제거
    NotificationManager notificationManager = (NotificationManager) _context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_CHANNEL_INDEX);
  }



  public static void cancelAllWorkManagerTasks() {
    stopDownloads();
    // Repeats the cancelAllWork call that stopDownloads has already made.
    WorkManager.getInstance(_context).cancelAllWork();
  }
}
