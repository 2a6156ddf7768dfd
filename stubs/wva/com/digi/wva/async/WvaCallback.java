// Stand-in for the Digi WVA library's request callback (see com.digi.wva.WVA).
package com.digi.wva.async;

public abstract class WvaCallback<T> {

    public abstract void onResponse(Throwable error, T response);

    public boolean runsOnUiThread() {
        return true;
    }
}
