/*
 * Builds the route table that the framework uses to dispatch HTTP requests to a single
 * FileController instance. Each of the three blocks pairs a path with and without a trailing
 * slash, a set of accepted methods, and a CORS configuration, then stores a handler that forwards
 * to the shared host. The framework reads the table through getMappingMap and the controller
 * through getHost. Because all handlers share one controller, any state it keeps is shared across
 * the save, read and test routes.
 */
package com.cyvizo.xcs.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"RedundantSuppression", "UnnecessaryLocalVariable"})
public final class FileControllerAdapter extends MappingAdapter {

    // Created once here and passed to every handler, so all routes call the same controller
    // object.
    private FileController mHost;
    // Insertion-ordered, so iterating it yields the save, read and test routes in the order they
    // are registered.
    private Map<Mapping, RequestHandler> mMappingMap;

    public FileControllerAdapter() {
        mHost = new FileController();
        mMappingMap = new LinkedHashMap<>();
        {
            Mapping mapping = new Mapping();
            Path path = new Path();
            // Both spellings are registered so that a request matches with or without the trailing
            // slash.
            path.addRule("/savefile/");
            path.addRule("/savefile");
            mapping.setPath(path);
            Method method = new Method();
            method.addRule("POST");
            method.addRule("GET");
            method.addRule("OPTIONS");
            mapping.setMethod(method);
            Addition addition = new Addition();
            CrossOrigin crossOrigin = new CrossOrigin();
            crossOrigin.setOrigins(new String[] {});
            crossOrigin.setAllowedHeaders(new String[] {});
            crossOrigin.setExposedHeaders(new String[] {});
            crossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS});
            // Credentials are allowed, and preflight results may be cached for 1800 seconds, which
            // is 30 minutes.
            crossOrigin.setAllowCredentials(true);
            crossOrigin.setMaxAge(1800);
            // The handler receives the same mapping, addition and CORS objects that key and
            // describe this entry.
            mMappingMap.put(mapping, new FileControllerSaveXCSFileHandler(mHost, mapping, addition, crossOrigin));
        }

        {
            Mapping mapping = new Mapping();
            Path path = new Path();
            // Paths are taken as written: this route is in camel case, while the save route is all
            // lower case.
            path.addRule("/readFile");
            path.addRule("/readFile/");
            mapping.setPath(path);
            Method method = new Method();
            method.addRule("POST");
            method.addRule("GET");
            method.addRule("OPTIONS");
            mapping.setMethod(method);
            Addition addition = new Addition();
            CrossOrigin crossOrigin = new CrossOrigin();
            crossOrigin.setOrigins(new String[] {});
            crossOrigin.setAllowedHeaders(new String[] {});
            crossOrigin.setExposedHeaders(new String[] {});
            crossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS});
            crossOrigin.setAllowCredentials(true);
            crossOrigin.setMaxAge(1800);
            mMappingMap.put(mapping, new FileControllerReadFileHandler(mHost, mapping, addition, crossOrigin));
        }

        {
            Mapping mapping = new Mapping();
            Path path = new Path();
            path.addRule("/test/");
            path.addRule("/test");
            mapping.setPath(path);
            Method method = new Method();
            // This mapping matches GET only, while its CORS settings below list POST, GET and
            // OPTIONS, as the other routes do.
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            CrossOrigin crossOrigin = new CrossOrigin();
            crossOrigin.setOrigins(new String[] {});
            crossOrigin.setAllowedHeaders(new String[] {});
            crossOrigin.setExposedHeaders(new String[] {});
            crossOrigin.setMethods(new HttpMethod[]{HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS});
            crossOrigin.setAllowCredentials(true);
            crossOrigin.setMaxAge(1800);
            mMappingMap.put(mapping, new FileControllerTestHandler(mHost, mapping, addition, crossOrigin));
        }

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the live map built in the constructor, not a copy.
        return mMappingMap;
    }

    @Override
    protected FileController getHost() {
        return mHost;
    }
}
