/*
 * Callback for a transaction's start, progress text and final result, plus its Context.
 */
package com.talnero.account;

import android.content.Context;

public interface IAccountCallback {
    void onTransStart();

    void onTransProcessing(String info);

    void onTransComplete(String result);

    Context getContext();
}
