/*
 * Serves the test routes, which the adapter maps to GET only, by calling FileController.test with
 * the request. The String it returns is wrapped in an ObjectView for the framework to write.
 * Nothing from the query, path or body is extracted here; the controller reads whatever it needs
 * from the request itself. The handler keeps no state of its own beyond the host it was built
 * with, so repeated calls differ only through the controller and the request.
 */
package com.cyvizo.xcs.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

@SuppressWarnings({"RedundantSuppression", "UnnecessaryLocalVariable"})
public final class FileControllerTestHandler extends MappingHandler {

    // The same controller instance the adapter gives to the save and read handlers, cast to
    // FileController on each call.
    private Object mHost;

    public FileControllerTestHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        this.mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        @SuppressWarnings("ConstantConditions")
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();


        Object attribute = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        if (attribute != null && attribute instanceof MessageConverter) {
            messageConverter = (MessageConverter) attribute;
        }

        MultipartRequest multipart = null;
        if (request instanceof MultipartRequest) {
            multipart = (MultipartRequest) request;
        }

        RequestBody body = null;
        if (method.allowBody()) {
            body = request.getBody();
        }

        getPathVariable(path);
        // Only the request is passed; the response is not handed to the controller on this route.
        String returnValue = ((FileController) mHost).test(request);
        //noinspection ConstantConditions
        return new ObjectView(true, returnValue);
    }
}
