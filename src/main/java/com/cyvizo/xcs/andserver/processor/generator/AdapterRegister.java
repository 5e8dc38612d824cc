package com.cyvizo.xcs.andserver.processor.generator;

import android.content.Context;

import com.cyvizo.xcs.controller.FileControllerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

/**
 * Found by AndServer's ComponentRegister through the asset marker "com.cyvizo.xcs.andserver":
 * adds the committed FileControllerAdapter to every server group.
 */
public final class AdapterRegister implements OnRegister {

    @Override
    public void onRegister(Context context, String group, Register register) {
        register.addAdapter(new FileControllerAdapter());
    }
}
