// Stand-in for the PhotoView library's matrix change callback (see PhotoView).
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
