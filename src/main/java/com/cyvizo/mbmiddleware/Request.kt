/*
 * Holds one decoded request and the helpers that services use to check it and read its parameters.
 * header bundles id, service, method and client, and validate rejects an unusable header. getParam
 * and getParamOrNull read named entries only when params is a Map.
 */
package com.cyvizo.mbmiddleware

import com.google.gson.Gson

data class Request(
    val id: Int,
    val client: String?,
    val service: String,
    val method: String,
    val params: Any? = null
) {
    /**
     * A new Header is built on every access.
     */
    val header: Header
        get() {
            return Header(id, service, method, client)
        }

    /**
     * Checks run in the order id, method, service, so a request with id -1 and an empty method
     * reports only ParseModelException; returns true when all checks pass.
     */
    fun validate(): Boolean {
        if (header.id == -1) {
            throw ParseModelException()
        }
        if (header.method.isEmpty()) {
            throw ParseMethodException()
        }
        if (header.service.isEmpty()) {
            throw ParseServiceException()
        }
        return true
    }

    inline fun <reified T> getParam(paramName: String): T {
        if (params == null) throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            val paramMap = params as Map<String, Any?>
            if (paramMap.isEmpty()) throw ParamsException("Params is empty")
            // For a non-null T, a missing key or a null value makes this cast throw
            // NullPointerException, which is reported as ParamsException.
            try {
                return paramMap[paramName] as T
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named $paramName!")
            } catch (e: ClassCastException) {
                val jsonStr = Gson().toJson(paramMap[paramName])
                return Gson().fromJson(jsonStr, T::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message?:"")
            }
        } else throw RuntimeException("params is not a obj, can not use this function")
    }

    inline fun <reified T> getParamOrNull(paramName: String): T? {
        if (params == null) return null
        if (params is Map<*, *>) {
            val paramMap = params as Map<String, Any?>
            // Null params, an empty map and a missing or null entry all yield null instead of an
            // exception, but params that is not a Map still throws.
            if (paramMap.isEmpty() || paramMap[paramName] == null) return null
            try {
                return paramMap[paramName] as T
            } catch (e: ClassCastException) {
                val jsonStr = Gson().toJson(paramMap[paramName])
                return Gson().fromJson(jsonStr, T::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else throw RuntimeException("params is not a obj, can not use this function")
        return null
    }
}
