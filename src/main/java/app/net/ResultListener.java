/*
 * Callback that receives a ThreadHolderBase through its single onResult method.
 */
package app.net;

import app.util.ThreadHolderBase;

public interface ResultListener {
    void onResult(ThreadHolderBase tH);
}
