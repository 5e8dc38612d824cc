/*
 * Bridges AppConfig to the register: AppConfig reports its settings through a WebConfig.Delegate,
 * and the anonymous delegate forwards each one straight to the register of the group being set up.
 */
package com.cyvizo.xcs.andserver.processor.generator;

import android.content.Context;

import com.cyvizo.xcs.web.AppConfig;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

/**
 * Found by AndServer's ComponentRegister through the asset marker "com.cyvizo.xcs.andserver":
 * applies AppConfig (static website, multipart limits) to every server group.
 */
public final class ConfigRegister implements OnRegister {

    @Override
    public void onRegister(Context context, String group, final Register register) {
        // A new AppConfig is made for each group; register is final so the anonymous delegate can
        // capture it.
        new AppConfig().onConfig(context, new WebConfig.Delegate() {
            @Override
            public void setMultipart(Multipart multipart) {
                register.setMultipart(multipart);
            }

            @Override
            public void addWebsite(Website website) {
                // A Website goes in through the same addAdapter call that AdapterRegister uses for
                // FileControllerAdapter.
                register.addAdapter(website);
            }
        });
    }
}
