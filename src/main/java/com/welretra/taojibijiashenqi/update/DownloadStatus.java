package com.welretra.taojibijiashenqi.update;

/**
 * 下载状态
 */
public enum DownloadStatus {
    WAIT_DOWNLOAD, // 等待下载
    DOWNLOADING, // 下载中
    DOWNLOAD_VALID, // 下载完成且大小正确
    DOWNLOAD_FAILED // 下载失败
}
