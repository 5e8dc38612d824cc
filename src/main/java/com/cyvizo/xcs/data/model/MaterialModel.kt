package com.cyvizo.xcs.data.model

/**
 * One entry of the local material list (JSON): its name in Chinese and English, its thickness (mm)
 * and its id.
 */
data class MaterialModel(val name: MaterialName?, val thickness: String? = null, val id: Int? = null)

data class MaterialName(val zh: String?, val en: String?)
