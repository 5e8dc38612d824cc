/*
 * Exposes login as a middleware service with a single method, openLogin. Construction registers
 * Google and Apple with the shared LoginHelper, whose callbacks answer and clear every queued
 * request. openLogin queues a callback for the request, validates its params, picks a LoginType
 * from the type name and starts that login. The host must forward activity results through
 * onActivityResult so the providers can finish.
 */
package com.cyvizo.mbservice.login

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.runOnUIThread

internal class MBServiceLogin(override val delegate: MBResponseDelegate) : MBService,
    IActivityResult {

    /**
     * Each openLogin call adds an entry; a result answers every waiting request once and then
     * empties the list.
     */
    private val openLoginCallbackCache = arrayListOf<(success: SuccessResult?, fail: ErrorResult?) -> Unit>()

    /**
     * Registers on the shared LoginHelper singleton, so a later instance replaces these callbacks
     * for GOOGLE and APPLE.
     */
    init {
        LoginHelper.instance.registerLogin(
            arrayOf(
                LoginType.GOOGLE,
                LoginType.APPLE
            ),
            onLoginSuccess = { successResult ->
                openLoginCallbackCache.forEach { it.invoke(successResult, null) }
                openLoginCallbackCache.clear()
            },
            onLoginFail = { errorResult ->
                openLoginCallbackCache.forEach { it.invoke(null, errorResult) }
                openLoginCallbackCache.clear()
            })
    }

    /**
     * An unknown method name throws NoMatchMethodException instead of answering the callback.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.header.method) {
            "openLogin" -> {
                openLogin(activity, request, callback)
            }
            else -> {
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    private fun openLogin(activity: Activity, request: Request, callback: (Response) -> Unit) {
        runOnUIThread {
            // The callback is queued before the params are validated, so a request that fails
            // validation still leaves an entry for the next login result to answer.
            openLoginCallbackCache.add { success, fail ->
                success?.let {
                    callback(Response(request.header, success))
                }
                fail?.let {
                    callback(Response(request.header, fail))
                }
            }

            request.params.let { param ->
                if (param == null) {
                    throw ParamsException("Params is null")
                } else {
                    // Params must be a non-empty map: missing params and an empty map raise
                    // ParamsException, and any other shape raises RuntimeException.
                    if (param !is Map<*,*>) {
                        throw RuntimeException("params is not a obj, can not use this function")
                    }
                    if (param.isNullOrEmpty()) {
                        throw ParamsException("Params is empty")
                    }

                    var typeName = ""
                    try {
                        typeName = param["type"] as String
                    } catch (npe: NullPointerException) {
                        throw ParamsException("There is no param named type!")
                    } catch (e: ClassCastException) {
                        // A type value of any other type is serialized to JSON with Gson and read
                        // back as a String.
                        typeName = Gson().fromJson(Gson().toJson(param["type"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    // Any typeName other than "google" or "apple" selects FACEBOOK.
                    val type = when (typeName) {
                        "google" -> {
                            LoginType.GOOGLE
                        }
                        "apple" -> {
                            LoginType.APPLE
                        }
                        else -> {
                            LoginType.FACEBOOK
                        }
                    }

                    // The cast makes a plain Activity throw ClassCastException, and FACEBOOK,
                    // which init never registers, makes LoginHelper throw.
                    LoginHelper.instance.startLogin(type, activity as AppCompatActivity)
                }
            }
        }
    }

    /**
     * Hands every activity result to LoginHelper, which lets the registered providers pick out
     * their own request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LoginHelper.instance.onActivityResult(requestCode, resultCode, data)
    }
}
