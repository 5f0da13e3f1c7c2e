// Stand-in for the update SDK (not served): the listener the app passes to UmengUpdateAgent.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
