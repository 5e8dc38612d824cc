package com.cyvizo.xcs.web;

import android.content.Context;

import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.AssetsWebsite;

import java.io.File;

/**
 * Configures the AndServer web server: static pages plus the limits that apply to multipart
 * uploads.
 */
public class AppConfig implements WebConfig {

    @Override
    public void onConfig(Context context, Delegate delegate) {
        // Static pages are served from the app's assets under "/pathkit".
        delegate.addWebsite(new AssetsWebsite(context, "/pathkit"));

        // Change Multipart.
        Multipart multipart = Multipart.newBuilder()
                .allFileMaxSize(40 * 1024 * 1024L)// Maximum 40M size of all files, in bytes.
                .fileMaxSize(10 * 1024 * 1024L)// Maximum 10M size of each file, in bytes.
                .maxInMemorySize(20 * 1024)// Set the maximum amount of memory that should be cached, in bytes. 20K
                .uploadTempDir(new File(context.getCacheDir(), "_server_upload_cache_"))// Upload the file temporary directory.
                .build();
        // Each request may carry 40 MiB of files in total and 10 MiB per file. Parts above 20 KiB
        // are buffered in the cache directory.
        delegate.setMultipart(multipart);
    }
}
