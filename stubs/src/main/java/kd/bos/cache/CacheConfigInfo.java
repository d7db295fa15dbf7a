package kd.bos.cache;

/**
 * Stand-in for the Kingdee platform's cache settings (the stand-in cache keeps them only).
 */
public class CacheConfigInfo {

    private int maxItemSize;
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
