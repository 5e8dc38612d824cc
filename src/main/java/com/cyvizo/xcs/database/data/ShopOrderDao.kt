/*
 * Room queries over t_shop_order, where each lookup and change is scoped to a storeId and an
 * orderId within that store. The listing queries (by page, count, by status and by upload flag)
 * skip archived rows, while the single-order reads, updates and deletes also reach archived rows.
 * Updates and deletes return the number of rows changed, so 0 means no such order. The entity
 * declares no unique key besides id, so insert conflicts only on id, and a row with a null id
 * always becomes a new row.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvizo.xcs.database.dao.ShopOrderInfo

@Dao
interface ShopOrderDao {

    /**
     * 插入订单
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(shopOrderInfo: ShopOrderInfo): Long

    /**
     * 分页查询订单
     */
    @Query(
        "SELECT * FROM t_shop_order WHERE storeId = :storeId AND isArchived = 0 ORDER BY createTime DESC LIMIT :pageSize OFFSET :page * :pageSize"
    )
    /**
     * Pages are zero-based, newest createTime first. With 45 live orders and pageSize 20, pages 0
     * and 1 are full and page 2 returns 5.
     */
    fun queryOrderByPage(storeId: String, page: Int, pageSize: Int): List<ShopOrderInfo>

    @Query(
        "SELECT COUNT(*) FROM t_shop_order WHERE storeId = :storeId AND isArchived = 0"
    )
    /**
     * Counts the same rows that queryOrderByPage pages through, so it gives the number of pages.
     */
    fun queryOrderCount(storeId: String): Int

    /**
     * 根据订单状态分页查询订单
     */
    @Query(
        "SELECT * FROM t_shop_order WHERE storeId = :storeId AND orderStatus = :orderStatus AND isArchived = 0 ORDER BY createTime DESC LIMIT :pageSize OFFSET :page * :pageSize"
    )
    /**
     * Same paging as queryOrderByPage, newest first, limited to one orderStatus.
     */
    fun queryOrderByStatus(storeId: String, orderStatus: Int, page: Int, pageSize: Int): List<ShopOrderInfo>

    /**
     * 根据上传状态查询订单
     * isUploaded = 0，未上传
     * isUploaded = 1，已上传
     */
    @Query(
        "SELECT * FROM t_shop_order WHERE storeId = :storeId AND isUploaded = :isUploaded AND isArchived = 0"
    )
    /**
     * Not paged, so every matching non-archived order of the store is loaded at once.
     */
    fun queryOrderByUploadStatus(storeId: String, isUploaded: Int): List<ShopOrderInfo>

    /**
     * 根据订单状态更新订单状态
     * 更新时间
     */
    @Query("UPDATE t_shop_order SET orderStatus = :orderStatus, updateTime = :updateTime WHERE storeId = :storeId AND orderId = :orderId")
    fun updateOrderStatus(storeId: String, orderId: String, orderStatus: Int, updateTime: Long): Int

    /**
     * 获取订单信息
     */
    @Query("SELECT * FROM t_shop_order WHERE storeId = :storeId AND orderId = :orderId")
    fun queryOrderInfo(storeId: String, orderId: String): ShopOrderInfo?

    /**
     * 根据订单ID查询订单JSON数据
     */
    @Query("SELECT orderJsonData FROM t_shop_order WHERE storeId = :storeId AND orderId = :orderId")
    fun queryOrderJsonData(storeId: String, orderId: String): String?

    /**
     * 根据订单上传状态更新订单上传状态
     * 更新时间
     * 0: 未上传
     * 1: 已上传
     */
    @Query("UPDATE t_shop_order SET isUploaded = :isUploaded, updateTime = :updateTime WHERE storeId = :storeId AND orderId = :orderId")
    fun updateOrderUploadStatus(storeId: String, orderId: String, isUploaded: Int, updateTime: Long): Int

    /**
     * Re-keys an order, so later lookups must use newOrderId. It returns 0 when no row has the old
     * orderId.
     */
    @Query("UPDATE t_shop_order SET orderId = :newOrderId, updateTime = :updateTime WHERE storeId = :storeId AND orderId = :orderId")
    fun updateOrderId(storeId: String, orderId: String, newOrderId: String, updateTime: Long): Int

    /**
     * 根据订单ID更新订单Json数据
     * 更新时间
     */
    @Query("UPDATE t_shop_order SET orderJsonData = :orderJsonData, updateTime = :updateTime WHERE storeId = :storeId AND orderId = :orderId")
    fun updateOrderJsonData(storeId: String, orderId: String, orderJsonData: String, updateTime: Long): Int


    /**
     * 更新订单归档状态
     * 更新时间
     * 0: 未归档
     * 1: 已归档
     */
    @Query("UPDATE t_shop_order SET isArchived = :isArchived, updateTime = :updateTime WHERE storeId = :storeId AND orderId = :orderId")
    fun updateOrderArchiveStatus(storeId: String, orderId: String, isArchived: Int, updateTime: Long): Int

    /**
     * 删除订单
     */
    @Query("DELETE FROM t_shop_order WHERE storeId = :storeId AND orderId = :orderId")
    fun deleteOrder(storeId: String, orderId: String): Int

    /**
     * Removes every order of the store, archived ones included, unlike the listing queries.
     */
    @Query("DELETE FROM t_shop_order WHERE storeId = :storeId")
    fun cleanOrders(storeId: String): Int
}
