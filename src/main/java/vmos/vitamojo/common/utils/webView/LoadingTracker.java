/*
 * Holds three flags that CustomWebViewClient's callbacks share: whether the page loaded, whether a
 * retry reload is pending, and whether the current load failed.
 */
package vmos.vitamojo.common.utils.webView;

public class LoadingTracker {
    /**
     * Once set by setLoaded, nothing in this class resets it.
     */
    public boolean successfullyLoaded = false;

    private boolean isScheduled = false;
    private boolean loadingFailed = false;

    public void setScheduled(boolean value) {
        this.isScheduled = value;
    }

    /**
     * Allows a retry only when no reload is pending and no page has loaded yet.
     */
    public boolean shouldRetry() {
        return !isScheduled && !successfullyLoaded;
    }

    public void setLoaded(){
        successfullyLoaded = true;
    }

    public void setLoadingFailed(boolean value){
        loadingFailed = value;
    }

    public boolean isLoadingFailed(){
        return loadingFailed;
    }
}
