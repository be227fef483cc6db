package com.iainconnor.objectcache;

/**
 * Stand-in for the ObjectCache library's store callback (not served).
 */
public interface PutCallback {
    void onSuccess();

    void onFailure(Exception e);
}
