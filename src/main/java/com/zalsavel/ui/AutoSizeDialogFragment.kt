/*
 * Base dialog fragment that wraps a subclass-supplied layout in a shared auto-size container and
 * picks theme and window animation from the screen_size_large boolean resource. Large screens get
 * a floating theme with a fade animation, and others get a fullscreen theme with a
 * slide-from-bottom animation. Subclasses only supply getMergeLayoutRes, whose views are inflated
 * into contentViewGroup.
 */
package com.zalsavel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.torlatro.internallibgenerator.R

abstract class AutoSizeDialogFragment : DialogFragment() {

    /**
     * Read on first use and cached; requireContext throws if that first use comes before the
     * fragment is attached.
     */
    private val largeScreen by lazy {
          requireContext().resources.getBoolean(R.bool.screen_size_large)
    }

    fun isLargeScreen(): Boolean{
        return largeScreen
    }

    init {
        // Theme 0 leaves the theme choice to the getTheme override below.
        setStyle(STYLE_NO_FRAME, 0)
    }

    override fun getTheme(): Int {
        return if (isLargeScreen()){
            R.style.DialogComponent_Otto_Floating_Light
        }else{
            R.style.DialogComponent_Otto_Fullscreen
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Resizes the dialog window when the soft keyboard opens; with no dialog the safe calls
        // skip this.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val autoSizeDialogView = inflater.inflate(R.layout.dialog_auto_size, container, false) ?: return null
        val mergeLayoutRes = getMergeLayoutRes()
        val contentViewGroup = autoSizeDialogView.findViewById<View>(R.id.contentViewGroup) as ViewGroup
        // attachToRoot true places the subclass views directly under contentViewGroup, which a
        // layout with a merge root requires.
        inflater.inflate(mergeLayoutRes, contentViewGroup, true)
        return autoSizeDialogView
    }

    protected abstract fun getMergeLayoutRes(): Int

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialogWindowAttributes = dialog?.window?.attributes

        if (isLargeScreen()){
            dialogWindowAttributes?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        }else{
            dialogWindowAttributes?.windowAnimations = R.style.DialogComponent_Otto_Slide_Bottom_Animation
        }
    }
}
