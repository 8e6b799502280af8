/*
 * Shows a draggable window over other apps that lists the users of our channel with their talk
 * icons. show adds the view and starts a main-thread scope that follows the current session. Each
 * change of that session's model or talk states refills the list. hide cancels that scope and
 * removes the view. Whether the scope exists is what marks the window as shown, so a second show
 * or hide in a row does nothing.
 */
package koeln.becker.nomla.service

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import androidx.core.view.isVisible
import koeln.becker.nomla.databinding.OverlayBinding
import koeln.becker.nomla.databinding.OverlayUserRowBinding
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.UserStatus
import koeln.becker.nomla.util.stateIconRes
import koeln.becker.nomla.util.talkStateDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * A window over other apps with the users of our channel, who talks, and a push-to-talk button.
 * It is moved by its drag handle and closed by its close button. The caller checks the permission
 * to draw over other apps.
 */
class NomlaOverlay(private val context: Context, private val sessions: SessionManager) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val binding = OverlayBinding.inflate(LayoutInflater.from(context))
    /**
     * The window is not focusable, so key events and the keyboard stay with the app behind it. x
     * and y start at 0 from the top-left corner, and onDragTouch moves them.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).also { it.gravity = Gravity.TOP or Gravity.START }

    /**
     * Talk states by user session id. They are replaced before the list is refilled, so getView
     * always reads the latest ones.
     */
    private var talkStates: Map<Int, TalkState> = emptyMap()
    private val users = object : ArrayAdapter<UserState>(context, 0) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView?.let(OverlayUserRowBinding::bind) ?: OverlayUserRowBinding.inflate(LayoutInflater.from(context), parent, false)
            val user = getItem(position)!!
            val status = UserStatus.of(user)
            row.userRowName.text = user.name
            row.userRowState.setImageResource(stateIconRes(status, talkStates[user.session]))
            row.userRowState.contentDescription = talkStateDescription(context, status, talkStates[user.session])
            return row.root
        }
    }

    /**
     * Non-null exactly while the window is added; cancelling it stops the collection below.
     */
    private var scope: CoroutineScope? = null

    val isShown: Boolean
        get() = scope != null

    var pushToTalkShown: Boolean = false
        set(value) {
            field = value
            binding.overlayTalk.isVisible = value
        }

    init {
        binding.overlayList.adapter = users
        binding.overlayClose.setOnClickListener { hide() }
        binding.overlayTalk.setOnTouchListener(::onTalkTouch)
        binding.overlayDrag.setOnTouchListener(::onDragTouch)
    }

    fun show() {
        if (isShown) return
        // Decided once per show: the button appears only if the connected session uses
        // push-to-talk, and is hidden when nothing is connected.
        pushToTalkShown = sessions.connected?.audio?.transmitMode == TransmitMode.PUSH_TO_TALK
        windowManager.addView(binding.root, params)
        // SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate
        // runs the collection on the main thread, where the views may be touched.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope ->
            scope.launch {
                // collectLatest drops the collection of the previous session when a new one
                // replaces it. A null session leaves the list as it was.
                sessions.session.collectLatest { session ->
                    session ?: return@collectLatest
                    // combine emits when either the model or the talk states change, so even a
                    // talk state change refills the whole list.
                    combine(session.model, session.talkStates) { model, talking -> model to talking }.collect { (model, talking) ->
                        talkStates = talking
                        binding.overlayTitle.text = model?.selfChannel?.name
                        // With no model or no own channel, the list stays empty and the title is
                        // cleared.
                        users.clear()
                        model?.selfChannel?.let { users.addAll(model.usersIn(it.id)) }
                    }
                }
            }
        }
    }

    fun hide() {
        scope?.cancel() ?: return
        scope = null
        windowManager.removeView(binding.root)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onTalkTouch(view: View, event: MotionEvent): Boolean {
        // Returns false when nothing is connected, so the touch is not consumed.
        val audio = sessions.connected?.audio ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> audio.isTalking = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> audio.isTalking = false
        }
        return true
    }

    /**
     * The finger's offset from the window's origin at ACTION_DOWN; null until the first down.
     */
    private var dragStart: Pair<Float, Float>? = null

    @SuppressLint("ClickableViewAccessibility")
    private fun onDragTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Say the window is at x=100 and the finger goes down at rawX=150: the offset is 50.
            // Moving the finger to rawX=300 then places the window at x=250, so the window keeps
            // its spot under the finger.
            MotionEvent.ACTION_DOWN -> dragStart = event.rawX - params.x to event.rawY - params.y
            MotionEvent.ACTION_MOVE -> dragStart?.let { (x, y) ->
                params.x = (event.rawX - x).toInt()
                params.y = (event.rawY - y).toInt()
                windowManager.updateViewLayout(binding.root, params)
            }
        }
        return true
    }
}
