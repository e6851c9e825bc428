/*
 * Overlays one native single-line EditText on the activity's content view, positions and styles it
 * from JSON commands, and reports typing, completion and keyboard avoidance through EventTracker
 * events. handleCommand runs on the UI thread and sends "show" to showEditor and every other op to
 * hideEditor. showEditor stores the field's unshifted geometry in shared fields. On Android 11+,
 * the insets listener supplies keyboardHeight, and applyKeyboardShift combines it with that
 * geometry to lift the field. The visible flag gates every event and lets a delayed hide notice
 * that a new field was shown meanwhile.
 */
package vip.ifishnow.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject

object ImeEditor {

    private val handler = Handler(Looper.getMainLooper())
    private var editText: ShellEditText? = null
    private var visible = false
    /**
     * True only while showEditor fills the field from code, so TextChangeWatcher does not report
     * that text as user input.
     */
    private var settingText = false

    // 键盘避让：输入框原始顶部 + 上下视区与键盘高度，用于推算触底键盘上滑量。
    private var fieldTop = 0
    private var fieldBottom = 0
    private var viewHeight = 0
    private var rootTop = 0  // content 根视区 locationOnScreen.y
    private var keyboardHeight = 0
    /**
     * Set once the keyboard has been seen open for the current field, so a later close ends
     * editing. A close seen before that is ignored.
     */
    private var shifted = false
    /**
     * Last reported shift in pixels, used to drop repeated editShift events.
     */
    private var lastShift = 0

    // 延迟收起键盘的任务
    private var pendingHide: Runnable? = null

    /**
     * Cancels any delayed hide first, so the keyboard stays up when one field replaces another.
     */
    private fun showEditor(activity: Activity, obj: JSONObject) {
        pendingHide?.let { handler.removeCallbacks(it) }
        pendingHide = null
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // 取第一个有真实尺寸的子视区作为坐标基准，控件按比例在此视区内定位。
        var base: View = root
        // The editor itself is skipped so it never becomes the coordinate base.
        for (i in 0 until root.childCount) {
            val c = root.getChildAt(i)
            if (c === editText) continue
            if (c.width > 0 && c.height > 0) {
                base = c
                break
            }
        }
        val vw = base.width
        val vh = base.height
        if (vw <= 0 || vh <= 0) {
            // 布局未就绪：丢弃本次显示
            Log.w("IFNShell", "IFNEDIT show skipped: view not laid out")
            return
        }
        // 基准视区相对 root 的偏移
        val baseLoc = IntArray(2)
        val rootLoc = IntArray(2)
        base.getLocationOnScreen(baseLoc)
        root.getLocationOnScreen(rootLoc)
        val offX = baseLoc[0] - rootLoc[0]
        val offY = baseLoc[1] - rootLoc[1]
        viewHeight = vh
        rootTop = rootLoc[1]
        // Coordinates are fractions of the base view, e.g. x=0.1 with vw=1080 and offX=0 gives
        // px=108. The defaults w=0.5 and h=0.05 are floored at 40 and 24 px.
        val px = offX + (obj.optDouble("x", 0.0) * vw).toInt()
        val py = offY + (obj.optDouble("y", 0.0) * vh).toInt()
        val pw = (obj.optDouble("w", 0.5) * vw).toInt().coerceAtLeast(40)
        val ph = (obj.optDouble("h", 0.05) * vh).toInt().coerceAtLeast(24)

        var et = editText
        // A new view is built when none exists or the old one belongs to another root, e.g. after
        // a different activity becomes current.
        if (et == null || et.parent !== root) {
            et = ShellEditText(activity).apply {
                background = null
                setPadding(0, 0, 0, 0)
                includeFontPadding = false   // 去掉字体自带留白，文字才能真正上下居中
                gravity = Gravity.CENTER_VERTICAL or Gravity.START  // 单行：垂直居中 + 左对齐
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1                 // 单行输入框
                isSingleLine = true
                addTextChangedListener(TextChangeWatcher())
                setOnEditorActionListener { v, _, event -> onEditorAction(v, event) }
                elevation = 100f
            }
            // The 10x10 size is temporary; real size and margins are set below.
            root.addView(et, FrameLayout.LayoutParams(10, 10))
            editText = et
            // 监听键盘高度变化：弹起后把输入框顶到键盘上方（Android 11+）
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> onImeInsetsChanged(v, insets); insets }
        }
        // Android 11+ 由 insets 回调自行避让，窗口不做调整；更早的系统由窗口平移避让键盘。
        activity.window.setSoftInputMode(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        et.layoutParams = FrameLayout.LayoutParams(pw, ph).apply {
            leftMargin = px
            topMargin = py
        }
        // These are the unshifted edges; applyShift always measures from fieldTop, so repeated
        // shifts do not accumulate.
        fieldTop = py
        fieldBottom = py + ph
        et.bringToFront()

        val password = obj.optBoolean("password", false)
        // The guard stays set until after setText and setSelection below.
        settingText = true
        // 密码模式或无建议模式
        et.inputType = InputType.TYPE_CLASS_TEXT or
            if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        et.typeface = Typeface.DEFAULT_BOLD
        // Maximum length defaults to 60 and is clamped to 1..2000.
        et.filters = arrayOf(InputFilter.LengthFilter(obj.optInt("max", 60).coerceIn(1, 2000)))
        et.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
            if (obj.optBoolean("next", false)) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        // Text size is a fraction of view height, e.g. 0.02 of 2000 px gives 40 px, never below 10
        // px.
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (obj.optDouble("size", 0.02) * vh).toFloat().coerceAtLeast(10f))
        et.setTextColor(parseColorOr(obj.optString("color"), Color.WHITE))
        et.setHintTextColor(parseColorOr(obj.optString("hintColor"), Color.LTGRAY))
        et.hint = obj.optString("hint")
        et.setText(obj.optString("text"))
        et.setSelection(et.text.length)
        settingText = false
        et.visibility = View.VISIBLE
        visible = true
        // Each new field must see the keyboard open again before a close can finish it.
        shifted = false

        et.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.restartInput(et)
        imm.showSoftInput(et, 0)
        ViewCompat.requestApplyInsets(root)   // 触发一次 inset 派发，若键盘已可见立即避让
        // When the keyboard is already up from a previous field, the field is shifted at once
        // using the stored height. Below Android 11 keyboardHeight stays 0, so this does not run.
        if (keyboardHeight > 0) { shifted = true; applyKeyboardShift(root) }

        Log.i("IFNShell", "IFNEDIT show x=$px y=$py w=$pw h=$ph pw=$password view=${vw}x$vh " +
            "at $offX,$offY from x=${obj.opt("x")} y=${obj.opt("y")} w=${obj.opt("w")} h=${obj.opt("h")}")
    }

    /**
     * Does nothing when already hidden. The view disappears at once, but keyboard dismissal and
     * shift reset are delayed.
     */
    private fun hideEditor(activity: Activity, animated: Boolean = true) {
        if (!visible && editText?.visibility != View.VISIBLE) return
        visible = false
        val et = editText ?: return
        et.visibility = View.GONE
        // 先撤掉软键盘，再把视区移位还原
        val hide = Runnable {
            pendingHide = null
            if (visible) return@Runnable   // 期间又显示了新输入框：不能收键盘
            try {
                et.clearFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(et.windowToken, 0)
                // A shift of 0 restores the original top margin and reports 0.
                applyShift(activity.findViewById(android.R.id.content), 0)
            } catch (_: Throwable) {}
        }
        // 延后收键盘；animated 为假时立即执行
        pendingHide = hide
        // The default animated=true waits 140 ms before dismissing the keyboard.
        handler.postDelayed(hide, if (animated) 140L else 0L)
    }

    // 键盘 insets 变化（Android 11+）：弹起→把输入框顶到键盘顶上方一点；收起→结束输入。
    private fun onImeInsetsChanged(root: View, compat: WindowInsetsCompat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val imeInsets = compat.getInsets(WindowInsetsCompat.Type.ime())
        val imeBottom = imeInsets.bottom
        // The keyboard counts as open only when it is visible and has a nonzero bottom inset.
        val open = compat.isVisible(WindowInsetsCompat.Type.ime()) && imeBottom > 0
        keyboardHeight = if (open) imeBottom else 0
        // With no field shown, any leftover shift is cleared.
        if (!visible) {
            applyShift(root, 0)
            return
        }
        if (open) shifted = true
        if (open) applyKeyboardShift(root)
        // A close that follows an open ends editing without submitting.
        if (!open && shifted) finishEditing(false)   // 收起：结束输入
    }

    // 结束输入：上报 editDone 与当前文本；非提交结束时收起输入框。
    private fun finishEditing(select: Boolean) {
        if (!visible) return
        // action is true for a submit and false for a cancel; text falls back to an empty string.
        EventTracker.emit("editDone", JSONObject().put("action", select).put("text", editText?.text?.toString() ?: ""))
        // A submit leaves the field visible; a cancel hides it unless there is no current
        // activity.
        if (!select) hideEditor(EventTracker.currentActivity() ?: return)
    }

    // 通知 JS 视图上移量（视口高度的比例）。相同值不重复上报。
    private fun applyShift(root: View, shift: Int) {
        // 原生直接移动输入框：顶边 = 原始顶部 - shift；键盘收起归零
        editText?.let { et ->
            val lp = et.layoutParams as? FrameLayout.LayoutParams
            // Layout params are reassigned only when the margin actually changes.
            if (lp != null && lp.topMargin != fieldTop - shift) {
                lp.topMargin = fieldTop - shift
                et.layoutParams = lp
            }
        }
        if (shift == lastShift) return
        lastShift = shift
        // Reported as a fraction of view height, e.g. 300 px of 2000 gives 0.15.
        EventTracker.emit("editShift", JSONObject().put("shift", if (viewHeight > 0) shift.toDouble() / viewHeight else 0.0))
    }

    // 把输入框底边（加留白）避让到键盘上沿之上，上移量不超过输入框原始顶部。
    // 基于固定的 fieldTop/fieldBottom 与 rootTop 推算（与当前上移量无关），结果稳定、幂等。
    private fun applyKeyboardShift(root: View) {
        // 距键盘顶留一小截空隙
        val lingerDp = 12
        val d = root.resources.displayMetrics.density
        val lingerPx = (lingerDp * d).toInt()
        // Bottom of the area the keyboard leaves visible, in root coordinates, e.g. 2400 - 900 -
        // 80 = 1420.
        val visibleBottom = root.rootView.height - keyboardHeight - rootTop
        val desired = fieldBottom + lingerPx - visibleBottom     // 输入框底边 + 留白超出可视底部的量
        val maxUp = fieldTop.coerceAtLeast(0)                    // 最多上移到顶部
        // Example: fieldBottom 1500 plus 36 px (12 dp at density 3) minus 1420 gives 116, within
        // 0..fieldTop. A field already above the keyboard gets 0.
        val shift = desired.coerceIn(0, maxUp)
        Log.i("IFNShell", "IFNEDIT keyboard=$keyboardHeight shift=$shift")
        applyShift(root, shift)
    }

    // IME 动作键或回车：提交并结束输入
    private fun onEditorAction(tv: TextView, event: KeyEvent?): Boolean {
        // A null event (IME action key) or a key release submits. A key press is consumed without
        // action, so Enter submits once.
        if (event == null || event.action == KeyEvent.ACTION_UP) finishEditing(true)
        return true
    }

    // 返回键松开时结束输入（不提交）
    private class ShellEditText(ctx: Context) : EditText(ctx) {
        /**
         * Only the Back release is consumed and cancels editing; the press and other keys go to
         * the default handling.
         */
        override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                finishEditing(false)
                return true
            }
            return super.onKeyPreIme(keyCode, event)
        }
    }

    // 用户键入才上报；setText 回填时 settingText 为真，不触发
    private class TextChangeWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Input that arrives after the field is hidden is not reported.
            if (settingText || !visible) return
            EventTracker.emit("editText", JSONObject().put("text", s?.toString() ?: ""))
        }
    }

    /**
     * The command is dropped when there is no current activity; any failure is logged, not thrown.
     */
    fun handleCommand(obj: JSONObject) {
        val activity = EventTracker.currentActivity() ?: return
        activity.runOnUiThread {
            try {
                if (obj.optString("op") == "show") showEditor(activity, obj) else hideEditor(activity)
            } catch (t: Throwable) {
                Log.e("IFNShell", "IFNEDIT failed", t)
            }
        }
    }

    /**
     * Can be called from any thread; it finishes without submitting only if a field is still
     * visible when the posted task runs.
     */
    fun postFinish() {
        handler.post { finishEditingDeferred() }
    }

    private fun finishEditingDeferred() {
        if (visible) finishEditing(false)
    }

    private fun parseColorOr(value: String, fallback: Int): Int {
        // An empty or unknown color string makes parseColor throw, which yields the fallback.
        return try { Color.parseColor(value) } catch (_: Exception) { fallback }
    }
}
