/*
 * Carries List<String> as a runtime type for Gson, which generic erasure would lose.
 */
package com.cyvizo.xcs.rpc

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>() {
}
