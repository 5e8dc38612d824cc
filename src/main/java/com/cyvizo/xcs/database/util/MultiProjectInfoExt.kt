package com.cyvizo.xcs.database.util

import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.repository.MultiProjectInfoExtra
import com.cyvizo.xcs.util.GsonGetHelper

/**
 * The power setting kept in extraInfo (MultiProjectInfoExtra json); null when there is none.
 */
fun MultiProjectInfo.getPowerInfo(): String? =
    GsonGetHelper.safeFromJson(extraInfo, MultiProjectInfoExtra::class.java)?.power

/**
 * Returns extraInfo with its power set to powerInfo, keeping the other fields.
 */
fun MultiProjectInfo.savePowerInfo(powerInfo: String): String {
    val extra = GsonGetHelper.safeFromJson(extraInfo, MultiProjectInfoExtra::class.java)
        ?: MultiProjectInfoExtra()
    extra.power = powerInfo
    return GsonGetHelper.gson.toJson(extra)
}
