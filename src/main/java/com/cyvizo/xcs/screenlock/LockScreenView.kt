/*
 * A full-screen numeric lock view that gathers a six-digit code from its own on-screen keypad and
 * hands each complete code to the host through LockScreenListener. Keypad buttons append digits to
 * an invisible EditText, and that field's TextWatcher redraws the six dots and dispatches the code
 * when the length hits six. Dispatch goes to first-time setup, unlock verification or a three-step
 * change-password flow, chosen by isChangePasswordMode and by LockScreenPreferences. Lockout
 * countdowns run as a self-reposting Runnable on a main-looper Handler and are removed on detach.
 * setListener must be called before the first six-digit entry, because listener is lateinit.
 */
package com.cyvizo.xcs.screenlock

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * preferences is a constructor property, so it is already set when the init block runs initView.
 */
class LockScreenView(context: Context, private val preferences: LockScreenPreferences) : LinearLayout(context) {
    
    // 解锁界面控件
    private lateinit var titleText: TextView
    private lateinit var dotsLayout: LinearLayout
    private lateinit var dots: List<TextView>
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var changePasswordButton: TextView
    
    /**
     * Only assigned by setListener; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: LockScreenListener
    /**
     * Main-looper handler shared by the lock countdown and the delayed clearing of the success
     * message, so both run on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Holds the current countdown so a new one can cancel it and onDetachedFromWindow can remove
     * it.
     */
    private var lockTimeUpdateRunnable: Runnable? = null
    
    // 修改密码相关
    private var isChangePasswordMode = false
    /**
     * Meaningful only while isChangePasswordMode is true; both entering and exiting reset it to
     * VERIFY_OLD.
     */
    private var changePasswordStep = ChangePasswordStep.VERIFY_OLD
    /**
     * Kept after VERIFY_OLD so INPUT_NEW can reject an unchanged code and CONFIRM_NEW can pass it
     * to onPasswordChanged; cleared on exit.
     */
    private var tempOldPassword = ""
    private var tempNewPassword = ""
    
    /**
     * Order of the change-password flow: a mismatch in CONFIRM_NEW goes back to INPUT_NEW, not to
     * VERIFY_OLD.
     */
    enum class ChangePasswordStep {
        VERIFY_OLD,    // 验证旧密码
        INPUT_NEW,     // 输入新密码
        CONFIRM_NEW    // 确认新密码
    }
    
    init {
        initView()
    }
    
    /**
     * Child order is title, dots, hidden input, error text, keypad, change button;
     * updateKeyboardForChangePasswordMode relies on the keypad being second to last.
     */
    private fun initView() {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#1A1A1A"))
        setPadding(50, 100, 50, 100)
        
        // 标题
        titleText = TextView(context).apply {
            text = "Enter Password"
            setTextColor(Color.WHITE)
            textSize = 24f
            gravity = Gravity.CENTER
        }
        addView(titleText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        
        // 密码点容器
        dotsLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
        }
        val dotsParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 50
        }
        addView(dotsLayout, dotsParams)
        
        // 创建6个密码点
        dots = List(6) { index ->
            TextView(context).apply {
                text = "○"
                setTextColor(Color.WHITE)
                textSize = 40f
                val dotParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = 15
                    rightMargin = 15
                }
                dotsLayout.addView(this, dotParams)
            }
        }
        
        // 隐藏的密码输入框
        passwordInput = EditText(context).apply {
            // Holds the typed digits; the keypad writes into it and the TextWatcher reads its
            // length, so it only needs to exist, not to be shown.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Caps the text at six characters even if something other than the keypad buttons
            // writes to it.
            filters = arrayOf(InputFilter.LengthFilter(6))
            visibility = View.INVISIBLE
            height = 0
        }
        addView(passwordInput)
        
        // 错误提示
        errorText = TextView(context).apply {
            setTextColor(Color.RED)
            textSize = 16f
            gravity = Gravity.CENTER
        }
        val errorParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 30
        }
        addView(errorText, errorParams)
        
        // 创建数字键盘
        val keyboard = createKeyboard()
        val keyboardParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 50
        }
        addView(keyboard, keyboardParams)
        
        // 修改密码按钮
        changePasswordButton = TextView(context).apply {
            text = "Change Password"
            setAllCaps(false)
            setTextColor(Color.WHITE)
            textSize = 16f
            setOnClickListener { enterChangePasswordMode() }
        }
        val changeButtonParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 100
        }
        addView(changePasswordButton, changeButtonParams)
        
        // 设置输入监听
        passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Also fires for every setText("") reset; length 0 only clears the dots and never
            // triggers a check.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateDots(s.length)
                // Dispatch happens exactly when the sixth digit lands; shorter input only updates
                // the dots.
                if (s.length == 6) {
                    if (isChangePasswordMode) {
                        handleChangePasswordInput(s.toString())
                    } else {
                        handlePasswordInput(s.toString())
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 自动聚焦
        post { passwordInput.requestFocus() }
        
        // 初始更新按钮显示状态
        updateChangePasswordButtonVisibility()
    }
    
    /**
     * Builds four rows of three 200-pixel keys: digits 1 to 9 in rows 0 to 2, then Cancel, 0 and
     * delete in row 3.
     */
    private fun createKeyboard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            
            // 创建4行按钮
            for (row in 0..3) {
                val rowLayout = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER
                }
                
                for (col in 0..2) {
                    when {
                        row == 3 && col == 0 -> {
                            // Cancel按钮（仅在修改密码模式显示）
                            val cancelButton = createKeyButton("Cancel").apply {
                                setOnClickListener {
                                    if (isChangePasswordMode) {
                                        exitChangePasswordMode()
                                    }
                                }
                                // Created INVISIBLE rather than GONE so it keeps its cell and 0
                                // stays in the middle column; isChangePasswordMode is false at
                                // construction.
                                visibility = if (isChangePasswordMode) View.VISIBLE else View.INVISIBLE
                            }
                            rowLayout.addView(cancelButton)
                        }
                        row == 3 && col == 1 -> {
                            // 数字 0
                            val button = createKeyButton("0")
                            button.setOnClickListener {
                                // Same six-digit guard as the 1 to 9 keys, so presses after the
                                // sixth digit do nothing.
                                if (passwordInput.text.length < 6) {
                                    passwordInput.append("0")
                                }
                            }
                            rowLayout.addView(button)
                        }
                        row == 3 && col == 2 -> {
                            // 删除按钮
                            val deleteButton = createKeyButton("⌫")
                            deleteButton.setOnClickListener {
                                val currentText = passwordInput.text.toString()
                                if (currentText.isNotEmpty()) {
                                    // Drops the last digit by replacing the text, which fires
                                    // onTextChanged and re-renders the dots.
                                    passwordInput.setText(currentText.substring(0, currentText.length - 1))
                                    // Puts the cursor back at the end, so later append calls keep
                                    // adding after the remaining digits.
                                    passwordInput.setSelection(passwordInput.text.length)
                                }
                            }
                            rowLayout.addView(deleteButton)
                        }
                        else -> {
                            // 数字 1-9
                            val number = row * 3 + col + 1
                            val button = createKeyButton(number.toString())
                            button.setOnClickListener {
                                if (passwordInput.text.length < 6) {
                                    passwordInput.append(number.toString())
                                }
                            }
                            rowLayout.addView(button)
                        }
                    }
                }
                
                addView(rowLayout)
            }
        }
    }
    
    private fun createKeyButton(text: String): Button {
        return Button(context).apply {
            this.text = text
            textSize = 24f
            setAllCaps(false)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#2A2A2A"))
            val params = LayoutParams(200, 200).apply {
                setMargins(10, 10, 10, 10)
            }
            layoutParams = params
        }
    }
    
    /**
     * Fills dots left to right; with length 3, dots 0 to 2 show filled and dots 3 to 5 hollow.
     */
    private fun updateDots(length: Int) {
        for (i in dots.indices) {
            if (i < length) {
                dots[i].text = "●"
            } else {
                dots[i].text = "○"
            }
        }
    }
    
    private fun handlePasswordInput(password: String) {
        // 检查锁定状态
        if (preferences.isLocked()) {
            showLockMessage()
            passwordInput.setText("")
            return
        }
        
        // 第一次设置密码
        if (!preferences.hasPassword()) {
            listener.onPasswordSet(password)
            passwordInput.setText("")
            return
        }
        
        // 验证密码
        if (preferences.verifyPassword(password)) {
            errorText.text = ""
            listener.onPasswordCorrect()
        } else {
            // Read after verifyPassword returns false; a value of 2 shows "Wrong password (2/5)".
            val failedAttempts = preferences.getFailedAttempts()
            // Checked again so an attempt that triggers the lockout shows the countdown instead of
            // the attempt count.
            if (preferences.isLocked()) {
                showLockMessage()
            } else {
                errorText.text = "Wrong password ($failedAttempts/5)"
            }
            passwordInput.setText("")
            
            // 震动效果
            dotsLayout.animate()
                .translationX(-20f)
                .setDuration(50)
                .withEndAction {
                    dotsLayout.animate()
                        .translationX(20f)
                        .setDuration(50)
                        .withEndAction {
                            dotsLayout.animate()
                                .translationX(0f)
                                .setDuration(50)
                        }
                }
        }
    }
    
    private fun showLockMessage() {
        // Cancels any running countdown so repeated lock hits never leave two chains updating
        // errorText.
        lockTimeUpdateRunnable?.let { handler.removeCallbacks(it) }
        lockTimeUpdateRunnable = object : Runnable {
            override fun run() {
                val remainingTime = preferences.getRemainingLockTime()
                // Reposts itself every second until the time runs out. Integer division of the
                // milliseconds truncates, so 29500 shows 29 seconds and the final under-one-second
                // stretch shows 0.
                if (remainingTime > 0) {
                    errorText.text = "Too many wrong attempts, please wait ${remainingTime / 1000} seconds"
                    handler.postDelayed(this, 1000)
                } else {
                    errorText.text = ""
                }
            }
        }
        handler.post(lockTimeUpdateRunnable!!)
    }
    
    /**
     * Each branch clears the input after handling, so the next six digits feed the step that is
     * now current.
     */
    private fun handleChangePasswordInput(password: String) {
        when (changePasswordStep) {
            ChangePasswordStep.VERIFY_OLD -> {
                // Only the old-code step checks the lock, because only that step calls
                // verifyPassword.
                if (preferences.isLocked()) {
                    showLockMessage()
                    passwordInput.setText("")
                    return
                }
                if (preferences.verifyPassword(password)) {
                    tempOldPassword = password
                    changePasswordStep = ChangePasswordStep.INPUT_NEW
                    titleText.text = "Enter New Password"
                    errorText.text = ""
                    passwordInput.setText("")
                } else {
                    errorText.text = "Wrong old password"
                    passwordInput.setText("")
                    shakeAnimation()
                }
            }
            ChangePasswordStep.INPUT_NEW -> {
                // Compares with the old code verified in VERIFY_OLD; an identical new code keeps
                // the flow in INPUT_NEW.
                if (password == tempOldPassword) {
                    errorText.text = "New password cannot be the same as old password"
                    passwordInput.setText("")
                    shakeAnimation()
                } else {
                    tempNewPassword = password
                    changePasswordStep = ChangePasswordStep.CONFIRM_NEW
                    titleText.text = "Confirm New Password"
                    errorText.text = ""
                    passwordInput.setText("")
                }
            }
            ChangePasswordStep.CONFIRM_NEW -> {
                if (password == tempNewPassword) {
                    // 密码修改成功
                    listener.onPasswordChanged(tempOldPassword, tempNewPassword)
                    exitChangePasswordMode()
                    // Set after exitChangePasswordMode, which clears errorText, so the message
                    // survives; it is blanked 2 seconds later.
                    errorText.text = "Password changed successfully"
                    handler.postDelayed({ errorText.text = "" }, 2000)
                } else {
                    errorText.text = "Passwords do not match"
                    // Throws away tempNewPassword's role: the next six digits overwrite it as a
                    // fresh new code, and tempOldPassword is kept.
                    changePasswordStep = ChangePasswordStep.INPUT_NEW
                    titleText.text = "Enter New Password"
                    passwordInput.setText("")
                    shakeAnimation()
                }
            }
        }
    }
    
    private fun enterChangePasswordMode() {
        isChangePasswordMode = true
        changePasswordStep = ChangePasswordStep.VERIFY_OLD
        titleText.text = "Enter Current Password"
        errorText.text = ""
        passwordInput.setText("")
        // Hidden for the whole flow; exitChangePasswordMode restores it through
        // updateChangePasswordButtonVisibility.
        changePasswordButton.visibility = View.GONE
        
        // 更新键盘，显示 Cancel 按钮
        updateKeyboardForChangePasswordMode()
    }
    
    private fun exitChangePasswordMode() {
        isChangePasswordMode = false
        changePasswordStep = ChangePasswordStep.VERIFY_OLD
        titleText.text = "Enter Password"
        errorText.text = ""
        passwordInput.setText("")
        tempOldPassword = ""
        tempNewPassword = ""
        updateChangePasswordButtonVisibility()
        updateKeyboardForChangePasswordMode()
    }
    
    /**
     * Finds the Cancel key by position: the keypad is childCount - 2 (index 4 of 6), its row 3,
     * first cell. Adding or reordering children in initView or createKeyboard breaks these casts.
     */
    private fun updateKeyboardForChangePasswordMode() {
        // 找到键盘布局并更新Cancel按钮的可见性
        val keyboard = getChildAt(childCount - 2) as LinearLayout // 键盘在倒数第二个位置
        val lastRow = keyboard.getChildAt(3) as LinearLayout
        val cancelButton = lastRow.getChildAt(0) as Button
        cancelButton.visibility = if (isChangePasswordMode) View.VISIBLE else View.INVISIBLE
    }
    
    private fun updateChangePasswordButtonVisibility() {
        // Shown only when a code exists and no change flow is running; otherwise GONE, so it takes
        // no space.
        changePasswordButton.visibility = if (preferences.hasPassword() && !isChangePasswordMode) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    
    private fun shakeAnimation() {
        dotsLayout.animate()
            .translationX(-20f)
            .setDuration(50)
            .withEndAction {
                dotsLayout.animate()
                    .translationX(20f)
                    .setDuration(50)
                    .withEndAction {
                        dotsLayout.animate()
                            .translationX(0f)
                            .setDuration(50)
                    }
            }
    }
    
    /**
     * In setup mode the change button is hidden no matter what is stored; normal mode applies the
     * usual visibility rule.
     */
    fun setMode(isSetupMode: Boolean) {
        if (isSetupMode) {
            titleText.text = "Set 6-digit Password"
            errorText.text = ""
            changePasswordButton.visibility = View.GONE
        } else {
            titleText.text = "Enter Password"
            updateChangePasswordButtonVisibility()
        }
    }
    
    fun setListener(listener: LockScreenListener) {
        this.listener = listener
    }
    
    /**
     * Callbacks run on the UI thread from the TextWatcher dispatch; onPasswordCorrect leaves the
     * entered digits in the field.
     */
    interface LockScreenListener {
        fun onPasswordSet(password: String)
        fun onPasswordCorrect()
        fun onPasswordChanged(oldPassword: String, newPassword: String)
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the one-second countdown from reposting after the view leaves the window.
        lockTimeUpdateRunnable?.let { handler.removeCallbacks(it) }
    }
}
