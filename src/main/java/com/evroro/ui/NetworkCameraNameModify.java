/*
 * Sub-content with an empty bind, adding nothing beyond the SubContent constructor.
 */
package com.evroro.ui;

import android.content.Context;
import android.view.View;

public class NetworkCameraNameModify extends SubContent{

    public NetworkCameraNameModify(Context context, View mView) {
        super(context, mView);
    }

    @Override
    public void bind() {

    }

}
