/*
 * An activity that runs the base class's onCreate setup and then attaches ResizeHelper to itself,
 * adding no other behaviour.
 */
package cn.fenvatec.common;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dalritec.core.base.BaseActivity;

import unnamed.CommonApi;
import unnamed.ResizeHelper;

public class ResizeActivity extends BaseActivity<CommonApi> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResizeHelper.attach(this);
    }

}
