/*
 * Store-scoped wrapper over ShopOrderDao. Every method except insertOrder passes its arguments
 * through and returns the DAO's result unchanged. insertOrder first looks the order up by storeId
 * and orderId, so saving an order again overwrites its row instead of adding a second one.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.data.ShopOrderDao

class ShopOrderRepository(private val shopOrderDao: ShopOrderDao) {

    /**
     * Page is zero-based, so page 1 with pageSize 10 skips 10 rows.
     */
    fun getOrderByPage(storeId: String, page: Int, pageSize: Int): List<ShopOrderInfo> {
        return shopOrderDao.queryOrderByPage(storeId, page, pageSize)
    }

    fun getOrderByStatus(storeId: String, orderStatus:Int,page: Int, pageSize: Int): List<ShopOrderInfo> {
        return shopOrderDao.queryOrderByStatus(storeId, orderStatus,page, pageSize)
    }

    /**
     * Returns the row id. An order already stored for the store keeps its row, which is replaced.
     */
    fun insertOrder(shopOrderInfo: ShopOrderInfo): Long {
        // This lookup also finds archived orders, so re-inserting one of them reuses its row.
        val stored = shopOrderDao.queryOrderInfo(shopOrderInfo.storeId, shopOrderInfo.orderId)
        // Example: row 7 holds order A1 of store S; inserting A1 with id null copies id 7, and
        // REPLACE overwrites row 7 and returns 7. Every column, isArchived and isUploaded
        // included, then takes the argument's value. With no stored row the given id is kept, and
        // a null id gets a fresh one.
        return shopOrderDao.insert(shopOrderInfo.copy(id = stored?.id ?: shopOrderInfo.id))
    }

    fun updateOrderId(storeId: String, orderId: String, newOrderId: String, updateTime: Long): Int{
        return shopOrderDao.updateOrderId(storeId, orderId, newOrderId, updateTime)
    }

    fun updateOrderStatus(storeId: String, orderId: String, orderStatus: Int, updateTime: Long): Int {
        return shopOrderDao.updateOrderStatus(storeId, orderId, orderStatus, updateTime)
    }

    fun updateOrderUploadStatus(storeId: String, orderId: String, isUploaded: Int, updateTime: Long): Int {
        return shopOrderDao.updateOrderUploadStatus(storeId, orderId, isUploaded, updateTime)
    }

    fun queryOrderByUploadStatus(storeId: String, isUploaded: Int): List<ShopOrderInfo> {
        return shopOrderDao.queryOrderByUploadStatus(storeId, isUploaded)
    }

    fun queryOrderInfo(storeId: String, orderId:String): ShopOrderInfo?{
        return shopOrderDao.queryOrderInfo(storeId, orderId)
    }


    fun queryOrderJsonData(storeId: String, orderId:String):String?{
        return shopOrderDao.queryOrderJsonData(storeId, orderId)
    }

    fun updateOrderJsonData(storeId: String,orderId:String, orderJsonData: String, updateTime:Long):Int{
        return shopOrderDao.updateOrderJsonData(storeId,orderId, orderJsonData, updateTime)
    }

    fun updateOrderArchiveStatus(storeId: String, orderId:String, isArchived: Int, updateTime:Long):Int{
        return shopOrderDao.updateOrderArchiveStatus(storeId, orderId, isArchived,updateTime)
    }

    fun deleteOrder(storeId: String, orderId:String):Int{
        return shopOrderDao.deleteOrder(storeId, orderId)
    }

    /**
     * Also deletes the store's archived orders.
     */
    fun cleanOrder(storeId: String):Int{
        return shopOrderDao.cleanOrders(storeId)
    }

    fun getOrderCount(storeId: String):Int{
        return shopOrderDao.queryOrderCount(storeId)
    }
}
