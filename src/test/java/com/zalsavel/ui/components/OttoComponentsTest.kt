/*
 * Tests several UI components under Robolectric by building them from attribute sets made in the
 * test and checking the state of their child views. Every component gets a context wrapped in a
 * Material Components theme. attrs turns pairs of resource id and value into an AttributeSet, as a
 * layout file would supply. The tests cover the message banner, the bottom-sheet modal's height
 * ratio, and text fields: sandbox text, saved error state, password toggle and disabled state.
 * They also cover the select-option adapter, bound by hand and inside a laid-out RecyclerView, and
 * date-range preselection.
 */
package com.zalsavel.ui.components

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Parcelable
import android.text.InputType
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import com.google.android.material.R as MaterialR
import com.torlatro.internallibgenerator.R
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.ui.components.datepicker.OttoDatePickerBuilder
import com.zalsavel.ui.components.datepicker.OttoDatePickerComponent
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.zalsavel.ui.components.modal.ModalTypes
import com.zalsavel.ui.components.modal.OttoModalComponent
import com.zalsavel.ui.components.select.OttoSelectOption
import com.zalsavel.ui.components.select.OttoSelectOptionAdapter
import com.zalsavel.ui.components.select.OttoSelectOptionState
import com.zalsavel.ui.components.select.OttoSelectType
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.textfield.OttoTextField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OttoComponentsTest {

    /**
     * Material views check for a Material Components theme, so the application context is wrapped
     * in one.
     */
    private val context = ContextThemeWrapper(
        RuntimeEnvironment.getApplication(), MaterialR.style.Theme_MaterialComponents_Light_NoActionBar
    )

    /**
     * Each pair is an attribute id and its value as text.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun messageReadsItsStyledAttributesAndDismissesItself() {
        val message = OttoMessageComponent(
            context,
            attrs(R.attr.msg_style to "4", R.attr.msg_titleText to "Reader offline", R.attr.msg_dismissible to "true")
        )

        assertEquals(View.VISIBLE, message.messageTitleView.visibility)
        assertEquals("Reader offline", message.messageTitleView.text.toString())
        // No description and no link text: both stay out of the layout.
        assertEquals(View.GONE, message.messageDescriptionView.visibility)
        assertEquals(View.GONE, message.messageLinkButton.visibility)
        // ERROR style brings its own leading icon.
        assertEquals(View.VISIBLE, message.leadingMessageIconView.visibility)

        // With msg_dismissible true, a click on the trailing icon hides the whole message.
        message.trailingMessageIconView.performClick()
        assertEquals(View.GONE, message.visibility)
    }

    @Test
    fun messageTrailingIconShowsTheGivenDrawable() {
        val message = OttoMessageComponent(context, attrs(R.attr.msg_style to "4"))

        // A colour resource is a drawable too, and its colour shows which image is set.
        message.setTrailingMessageIconDrawable(android.R.color.black)
        // as? gives null for any other drawable type, so a wrong image fails the comparison rather
        // than throwing.
        assertEquals(Color.BLACK, (message.trailingMessageIconView.drawable as? ColorDrawable)?.color)
    }

    /**
     * The smallest subclass that makes the modal a bottom sheet.
     */
    class SheetModal : OttoModalComponent() {
        override val modalType = ModalTypes.MODAL_BOTTOM_SHEET
    }

    @Test
    fun bottomSheetWithNothingToMeasureKeepsItsHalfExpandedRatio() {
        // The theme is set before setup, which runs onCreate, so the activity's views are built
        // with it.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java)
            .also { it.get().setTheme(MaterialR.style.Theme_MaterialComponents_Light_NoActionBar) }.setup().get()
        // showNow adds the modal at once rather than after a later pass of the main looper.
        val modal = SheetModal().apply { showNow(activity.supportFragmentManager, null) }
        // The toolbar is gone and the content measures 0 px in a 1000 px root.
        val content = View(context)
        val root = FrameLayout(context).apply {
            addView(AppBarLayout(context).apply { id = R.id.mc_toolbar_container; visibility = View.GONE })
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0))
            // Measured directly with exact specs because no window lays out this tree: the root is
            // 400 by 1000 px and the content is 0 px tall.
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        }

        modal.adjustModalHeight(root, content)
        // Fires the root's global-layout listeners by hand, running whatever adjustModalHeight
        // left there.
        root.viewTreeObserver.dispatchOnGlobalLayout()
        // The ratio keeps its 0.5 when there is no height to compute a new one from.
        assertEquals(0.5f, modal.bottomSheetBehavior!!.halfExpandedRatio)
    }

    @Test
    fun sandboxTextFieldFollowsTheTypedWords() {
        val field = OttoTextField(context, attrs(R.attr.tfc_sandbox to "true", R.attr.tfc_label to "Amount"))

        field.editTextView.setText("an error")
        assertEquals(context.getString(R.string.text_field_error_text), field.textInputLayoutView.error?.toString())

        // "success" wins over "error"; then plain text returns the field to its default state.
        field.editTextView.setText("error success")
        assertNull(field.textInputLayoutView.error)
        field.editTextView.setText("12")
        assertNull(field.textInputLayoutView.error)
    }

    @Test
    fun errorStateSurvivesSaveAndRestore() {
        // Hierarchy state is stored under the view id, and a view without one is not saved, so
        // both fields get id 1.
        val field = OttoTextField(context, attrs(R.attr.tfc_label to "Amount")).apply { id = 1 }
        field.setErrorState("Too high")
        val saved = SparseArray<Parcelable>().also { field.saveHierarchyState(it) }

        val restored = OttoTextField(context, attrs(R.attr.tfc_label to "Amount")).apply { id = 1 }
        restored.restoreHierarchyState(saved)
        assertEquals("Too high", restored.textInputLayoutView.error?.toString())
    }

    @Test
    fun passwordToggleAnswersOnlyTheEndIconAndShowsPlainText() {
        // 129 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128), a hidden
        // password.
        val field = TextFieldComponent(context, attrs(R.attr.tfc_inputType to "129"))
        val editText = field.editTextView.apply { layout(0, 0, 400, 60) }
        // MotionEvent.obtain sets both the raw x and the local x to screenX. offsetLocation then
        // moves only the local x, as if the field started fieldLeft pixels from the screen edge.
        fun tapUp(screenX: Float, fieldLeft: Float) = editText.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, screenX, 30f, 0).apply { offsetLocation(-fieldLeft, 0f) }
        )

        // With the field 300 px from the screen edge, a tap on the text leaves the password hidden.
        tapUp(395f, 300f)
        // Raw x 395 with local x 95 lies far from the right edge of the 400 px field, so the input
        // type stays as set.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, editText.inputType)
        // Now the local x is also 395, within the last few pixels, and the tap switches to a
        // visible password. The result follows the local x, since the raw x was the same both
        // times.
        tapUp(395f, 0f)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, editText.inputType)
    }

    @Test
    fun disabledAttributeDisablesTheField() {
        val field = OttoTextField(context, attrs(R.attr.tfc_disabled to "true"))

        assertFalse(field.editTextView.isEnabled)
    }

    @Test
    fun selectRowsKeepOneChoiceOrToggleByType() {
        // Called once for each adapter, so each adapter starts with A unselected and B selected.
        fun options() = listOf(
            OttoSelectOption("A", null, null),
            OttoSelectOption("B", "second", null, OttoSelectOptionState.SELECTED)
        )
        // Builds and binds one view holder per position by hand, without a RecyclerView, and
        // returns each row view so it can be clicked.
        fun rows(adapter: OttoSelectOptionAdapter) = (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(FrameLayout(context), 0).also { adapter.onBindViewHolder(it, position) }
                .let { (it as OttoSelectOptionAdapter.SelectOptionViewHolder).listItemView }
        }

        val single = OttoSelectOptionAdapter(context, options(), OttoSelectType.SINGLE_RADIO_BUTTON)
        // Choosing A in single-radio mode drops B's preset selection.
        rows(single)[0].performClick()
        assertEquals(listOf("A"), single.getSelectedItems().map { it.name })

        val multiple = OttoSelectOptionAdapter(context, options(), OttoSelectType.MULTIPLE)
        val multipleRows = rows(multiple)
        // Multiple mode adds A alongside the preset B; clicking B then removes it alone.
        multipleRows[0].performClick()
        assertEquals(listOf("A", "B"), multiple.getSelectedItems().map { it.name })
        multipleRows[1].performClick()
        assertEquals(listOf("A"), multiple.getSelectedItems().map { it.name })
    }

    @Test
    fun singleChoiceRowsShowTheClickedOptionOnly() {
        fun list(type: OttoSelectType) = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = OttoSelectOptionAdapter(
                context,
                listOf(OttoSelectOption("A", null, null), OttoSelectOption("B", null, null, OttoSelectOptionState.SELECTED)),
                type
            )
        }
        // No window holds the list, so it is laid out here; a layout rebinds only the rows the adapter reported.
        fun RecyclerView.row(position: Int): OttoListItemComponent {
            // Every row fits in the 2000 px height, so the child index equals the adapter
            // position.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
            return getChildAt(position) as OttoListItemComponent
        }
        // The leading custom view of a radio row is its select control.
        fun OttoListItemComponent.checked() = (leadingPrimaryCustomView as SelectControlComponent).isChecked

        val single = list(OttoSelectType.SINGLE)
        single.row(0).performClick()
        // In plain single mode the selection shows as the trailing icon: only the clicked row A
        // keeps it, and B's preset is cleared.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(0, 1).map { single.row(it).trailingIconView.visibility })

        val radio = list(OttoSelectType.SINGLE_RADIO_BUTTON)
        radio.row(0).performClick()
        assertEquals(listOf(true, false), listOf(0, 1).map { radio.row(it).checked() })
        // A second tap keeps the radio checked, as its option stays selected.
        assertTrue(radio.row(0).apply { performClick() }.checked())
    }

    @Test
    fun recycledSingleRowDropsTheIconOfItsLastOption() {
        // The two-argument constructor leaves the select type at its default.
        val adapter = OttoSelectOptionAdapter(
            context,
            listOf(OttoSelectOption("A", null, R.drawable.otto_icon_simpleandarrows_tick_m), OttoSelectOption("B", null, null))
        )
        // One holder is bound to two positions in turn, as a recycled holder would be.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0) as OttoSelectOptionAdapter.SelectOptionViewHolder
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.listItemView.leadingIconView.visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.listItemView.leadingIconView.visibility)
    }

    @Test
    fun rangePickerPreselectsTheTypedRangeOnlyInsideTheBounds() {
        // One day in milliseconds, 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val picker = OttoDatePickerComponent(context, attrs(R.attr.dp_type to "1"))
        // 1970-01-03 and 1970-01-05 lie 2 and 4 days after the epoch, giving the 2 * day and 4 *
        // day expected below.
        picker.dueDateText = "1970-01-03"
        picker.deliverDateText = "1970-01-05"
        fun selection(minDate: Long, maxDate: Long) = OttoDatePickerBuilder()
            .setDatePickerComponent(picker)
            .setMinMaxDate(minDate, maxDate)
            .build(context)
            .selection

        // Both dates fall inside the bounds of 1 to 10 days, so the range is preselected.
        assertEquals(androidx.core.util.Pair(2 * day, 4 * day), selection(day, 10 * day))
        // The end date lies after maxDate, so nothing is preselected.
        assertEquals(androidx.core.util.Pair<Long?, Long?>(null, null), selection(day, 3 * day))
    }
}
