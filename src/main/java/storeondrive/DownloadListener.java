package storeondrive;

/**
 * Follows a download started by StoreOnDrive.downloadFile.
 */
public interface DownloadListener {

    public void downloadCompleted();

    public void progress(float f);

    public void notStarted();
}
