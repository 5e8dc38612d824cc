package com.cyvizo.xcs.database.repository

/**
 * 多项目扩展信息
 */
data class MultiProjectInfoExtra(
    var power:String?=""
)
