package com.caldevik.guokereader.data;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.network.RequestManager;

/** Takes the one answer of a data-layer call, on whatever thread it comes. */
class Answer implements PageManager.RequestCallback, RequestManager.RequestCallback, PageManager.IRequest {
    volatile boolean done;
    volatile Object task;
    volatile long result = -1;
    volatile Object extend;

    @Override
    public void onResult(Object task, long result, Object extend) {
        this.task = task;
        this.result = result;
        this.extend = extend;
        done = true;
    }

    @Override
    public void onLoadStarted(RequestBaseParam param) {
    }

    @Override
    public void onLoadFinished(int result, RequestBaseParam param, IPageData data) {
        onResult(param, result, data);
    }

    /** Collects garbage for about a second while the main looper stands, then waits as await does. */
    Answer awaitAfterGc() throws Exception {
        for (int i = 0; i < 20; i++) {
            System.gc();
            Thread.sleep(50);
        }
        return await();
    }

    Answer await() throws Exception {
        AppTest.waitFor(() -> done);
        return this;
    }

    /** The ids of the answered summaries, in order. */
    String ids() {
        StringBuilder ids = new StringBuilder();
        for (Object s : (java.util.List<?>) extend) ids.append(((Summary) s).id).append(' ');
        return ids.toString().trim();
    }
}
