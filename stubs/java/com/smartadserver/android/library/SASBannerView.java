// Stand-in for SmartAdServer's banner view: there is no ad service here, so it shows nothing.
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SASBannerView extends View {

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
