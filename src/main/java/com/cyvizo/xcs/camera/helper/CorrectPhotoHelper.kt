/*
 * Builds a text prompt that ends in a tappable info icon, and runs a single-choice grid of text
 * options. appendTextViewImage adds a placeholder character to a localized string and swaps it for
 * an icon that also opens a dialog when tapped. bindData stores the list and callback, records the
 * first preselected index and installs the grid adapter. Taps in the adapter clear every item's
 * flag, mark the tapped item and update the index that getSelectIndex and getSelectData read.
 * Until bindData runs, those getters return -1 and null.
 */
package com.cyvizo.xcs.camera.helper

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.extend.showCommonDialogV1

class CorrectPhotoHelper {
    /**A B C*/
    private var localList: List<ItemData>? = null
    /**
     * Set by bindData. Each tap calls it with the tapped adapter position, before that item is
     * marked selected.
     */
    private var onClickCallback: (Int) -> Unit = {}

    /**单选，选中的下标。默认未选中*/
    private var currentSelectIndex = -1

    /**
     * isSelect is var because the adapter rewrites it in place on every tap, so the caller's own
     * list reflects the selection.
     */
    data class ItemData(var isSelect: Boolean, val content: String)


    /**给标题最后的A改成图标*/
    fun appendTextViewImage(view: TextView?) {
        if (view == null) return

        var allString: String = LanguageUtil.getLanguageString("app_v2_2.following_buttons_starts")
        /**
         * The appended letter is only a placeholder. Both spans cover just this last character
         * (start = length - 1, end = length), so it is drawn as the icon instead of the letter.
         */
        allString += "A"

        val spannableString = SpannableString(allString)

        val start: Int = spannableString.length - 1
        val end: Int = spannableString.length
        val imageDrawable =
            ContextCompat.getDrawable(view.context, R.mipmap.icon_infomation)
        /**
         * One dimension is used for both sides, so the icon is drawn square.
         */
        val imageWidth = view.context.resources.getDimension(R.dimen.dp_16).toInt()
        imageDrawable?.setBounds(0, 0, imageWidth, imageWidth)

        // 添加 ImageSpan 到最后一个字符（图标）
        val imageSpan = ImageSpan(imageDrawable!!, ImageSpan.ALIGN_BOTTOM)
        /**
         * EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
         */
        spannableString.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 给图标添加 ClickableSpan
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (view.context as? ComponentActivity)?.showCommonDialogV1 {
                    //仅作信息提示,关闭Dialog
                }
            }

            // Removes the default underline and background so the icon looks like a plain image,
            // and keeps the link color for the paint.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.bgColor = Color.TRANSPARENT
                ds.isUnderlineText = false
                ds.color = ds.linkColor
            }
        }
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        // 设置文本
        view.text = spannableString
        /**
         * Without LinkMovementMethod the ClickableSpan receives no touches. The transparent
         * highlight avoids a colored flash when the icon is pressed.
         */
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = Color.TRANSPARENT
    }


    fun bindData(
        recyclerView: RecyclerView?,
        dataList: List<ItemData>,
        onClickCallback: (Int) -> Unit = {}
    ) {
        recyclerView ?: return
        this.onClickCallback = onClickCallback
        this.localList = dataList
        // indexOfFirst gives -1 when nothing is preselected, which getSelectData treats as no
        // selection. If several items are preselected, only the first is recorded.
        currentSelectIndex = dataList.indexOfFirst { it.isSelect }
        // The column count is the list size capped at 3. For example, 2 items give 2 columns, and
        // 5 items give 3 columns over two rows.
        recyclerView.layoutManager = GridLayoutManager(
            recyclerView.context, if (dataList.size < 3) dataList.size else 3
        )
        val mAdapter = RVAdapter(dataList = dataList)
        recyclerView.adapter = mAdapter
    }

    private inner class RVAdapter(
        private val dataList: List<ItemData>
    ) : RecyclerView.Adapter<RVAdapter.RVViewHolder>() {
        /**
         * Parsed once per adapter, on first use.
         */
        val colorUnSelected by lazy { Color.parseColor("#F7F9FB") }
        val colorSelected by lazy { Color.parseColor("#1FB53B") }

        inner class RVViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RVViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_item_rv_correct, parent, false
            )
            return RVViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RVViewHolder, position: Int) {
            val data = dataList[position]
            holder.tvContent.text = data.content
            if (!data.isSelect) {
                holder.tvContent.setBackgroundResource(R.drawable.shape_correct_unselected)
                holder.tvContent.setTextColor(colorUnSelected)
            } else {
                holder.tvContent.setBackgroundResource(R.drawable.shape_correct_selected)
                holder.tvContent.setTextColor(colorSelected)
            }

            // Clearing every flag and then marking this item leaves at most one item selected.
            // notifyDataSetChanged rebinds every cell, so the old and the new selection both
            // redraw. The position is the one captured when this cell was bound.
            holder.tvContent.setOnClickListener {

                dataList.forEach { it.isSelect = false }
                onClickCallback.invoke(position)
                data.isSelect = true
                notifyDataSetChanged()
                currentSelectIndex = position
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }
    }


    fun getSelectIndex(): Int {
        return currentSelectIndex
    }

    fun getSelectData(): ItemData? {
        return if (currentSelectIndex == -1) {
            null
        } else {
            // Reads from the same list objects the adapter mutates, so after a tap the returned
            // item has isSelect true.
            localList?.get(currentSelectIndex)
        }
    }


}
