/*
 * Stand-in for the pen maker's SDK (no registry serves it): what the SDK tells the app about the
 * pen. E is the form that offline data takes after RenraDorAdapter.convert.
 */
package cn.renrador.pen.adapter;

public interface OnPenConnectListener<E> {
    void onPenServiceStarted();

    void onConnected(int deviceType);

    void onConnectFailed(int reasonCode);

    void onDisconnected();

    void onMemoryFillLevel(int percent);

    void onRemainBattery(int percent);

    void onOfflineDataReceived(E event, boolean completed);

    void onOfflineSyncStart(String head);

    void onOfflienSyncProgress(String key, int total, int progress);

    void onOffLineNoteSyncFinished(String json, byte[] data);

    void onReportPageNumberAndOther(int pageNumber, int category);

    void onSetSyncPwdCallback(int code);

    void onStartUploadDataCallback(int code);

    void onCloseUploadDataCallBack(int code);

    void onCleanDataCallback(int code);

    void onStartSyncNoteWithPassWord(int code);

    void onReceiveDot(long timestamp, int x, int y, int pressure, int state);
}
