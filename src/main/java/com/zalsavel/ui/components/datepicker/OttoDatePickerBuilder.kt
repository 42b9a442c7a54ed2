/*
 * Builds a MaterialDatePicker for an OttoDatePickerComponent, pre-selecting dates parsed from the
 * component's text and writing the confirmed dates back as formatted text. The fluent setters
 * store listeners, format and constraints that build reads later, so they must run before build;
 * setDatePickerComponent is required. build picks a single or range picker from the component's
 * type, seeds the selection only if it passes the constraints' validator, and attaches a
 * positive-button listener. On confirmation the timestamps are formatted with dateFormat into the
 * component's text fields, then passed to the matching listener.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.text.Editable
import androidx.annotation.StyleRes
import androidx.core.util.Pair
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.internallibgenerator.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OttoDatePickerBuilder {

    /**
     * Being lateinit, any call to build or to the text-parsing helpers before
     * setDatePickerComponent throws UninitializedPropertyAccessException.
     */
    private lateinit var datePickerComponent: OttoDatePickerComponent
    var singleDatePickerListener: SingleDatePickerListener? = null
    var rangeDatePickerListener: RangeDatePickerListener? = null

    // Falls back to a "yyyy-MM-dd" format in UTC when no format has been set
    var dateFormat: DateFormat? = null
        get() = field ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            // The fallback is created inside the getter, so every read while the field is null
            // yields a new formatter. Parsing and formatting therefore share the same pattern and
            // zone, and assigning null restores the fallback.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    private var calendarConstraints: CalendarConstraints? = null
    private var minDate: Long = 0
    private var maxDate: Long = 0

    fun setDatePickerComponent(
        datePickerComponent: OttoDatePickerComponent
    ): OttoDatePickerBuilder {
        this.datePickerComponent = datePickerComponent
        return this
    }

    fun setSingleDatePickerListener(
        singleDatePickerListener: SingleDatePickerListener
    ): OttoDatePickerBuilder {
        this.singleDatePickerListener = singleDatePickerListener
        return this
    }

    fun setRangeDatePickerListener(
        rangeDatePickerListener: RangeDatePickerListener
    ): OttoDatePickerBuilder {
        this.rangeDatePickerListener = rangeDatePickerListener
        return this
    }

    fun setDateFormat(dateFormat: DateFormat): OttoDatePickerBuilder {
        this.dateFormat = dateFormat
        return this
    }

    fun setCalendarConstraints(calendarConstraints: CalendarConstraints): OttoDatePickerBuilder {
        this.calendarConstraints = calendarConstraints
        return this
    }

    fun setMinMaxDate(minDate: Long, maxDate: Long): OttoDatePickerBuilder {
        this.minDate = minDate
        this.maxDate = maxDate

        // Constraints are replaced only when both bounds are nonzero and ordered. For example,
        // setMinMaxDate(0, x) or a min above the max keeps whatever constraints were set before.
        // Whichever of this and setCalendarConstraints is called last wins.
        if (minDate != 0L && maxDate != 0L && minDate <= maxDate) {
            calendarConstraints = CalendarConstraints.Builder()
                .setStart(minDate)
                .setEnd(maxDate)
                .setValidator(RangeValidator(minDate, maxDate))
                .build()
        }

        return this
    }

    /**
     * Null constraints accept any selection, null included. With constraints, a null selection is
     * rejected, a Long is checked directly, and a Pair needs both ends valid. Any other type is
     * rejected. The Pair casts assume both ends are Longs.
     */
    private fun <T> validSelectDate(
        selection: T?,
        calendarConstraints: CalendarConstraints?
    ): Boolean {
        if (calendarConstraints == null) {
            return true
        }

        if (selection == null) {
            return false
        }

        if (selection is Long) {
            return calendarConstraints.dateValidator.isValid(selection)
        }

        if (selection is Pair<*, *>) {
            return calendarConstraints.dateValidator.isValid(selection.first as Long) &&
                    calendarConstraints.dateValidator.isValid(selection.second as Long)
        }

        return false
    }

    fun build(context: Context): MaterialDatePicker<*> {
        val datePickerType = datePickerComponent.datePickerType
        val theme = getTheme(context)

        val builder = when (datePickerType) {
            OttoDatePickerType.SINGLE -> {
                val builder = MaterialDatePicker.Builder.datePicker()
                        .setTheme(theme)
                val selectDate = getSingleSelectDate()
                // Because validSelectDate returns true when there are no constraints, a null
                // selection from unparsable text can still reach setSelection here.
                if (validSelectDate(selectDate, calendarConstraints)) {
                    builder.setSelection(selectDate)
                }
                builder
            }
            OttoDatePickerType.RANGE -> {
                val builder = MaterialDatePicker.Builder.dateRangePicker()
                        .setTheme(theme)
                // This is non-null only when both the due and the delivery text parse, so one
                // missing end leaves the range unselected.
                val selectDate = getRangeSelectDate()
                if (validSelectDate(selectDate, calendarConstraints)) {
                    builder.setSelection(selectDate)
                }
                builder
            }
        }

        // These are the same constraints the selection was checked against above, so a
        // pre-selected date is never outside them.
        calendarConstraints?.let { constraints -> builder.setCalendarConstraints(constraints) }

        // Casting to Any lets one listener serve both picker kinds. Inside it, the captured
        // datePickerType decides whether the value is cast to Long or to Pair.
        @Suppress("UNCHECKED_CAST")
        val picker = builder.build() as MaterialDatePicker<Any>

        picker.addOnPositiveButtonClickListener { datePicker ->
            when (datePickerType) {
                OttoDatePickerType.SINGLE -> onSinglePositiveButtonClicked(
                    datePickerComponent,
                    datePicker as Long,
                    singleDatePickerListener
                )
                OttoDatePickerType.RANGE -> {
                    val range = datePicker as Pair<*, *>
                    onRangePositiveButtonClicked(
                        datePickerComponent,
                        range.first as Long,
                        range.second as Long,
                        rangeDatePickerListener
                    )
                }
            }
        }

        return picker
    }

    private fun onSinglePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        date: Long,
        singleDatePickerListener: SingleDatePickerListener?
    ) {
        // The dateFormat getter never returns null, so the safe call always formats here.
        val selectedDate = dateFormat?.format(Date(date))
        datePickerComponent.dueDateText = selectedDate

        singleDatePickerListener?.onSingleDatePicked(datePickerComponent, date)
    }

    private fun onRangePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        startDateTimeStamp: Long,
        endDateTimeStamp: Long,
        rangeDatePickerListener: RangeDatePickerListener?
    ) {
        val startDate = dateFormat?.format(Date(startDateTimeStamp))
        val endDate = dateFormat?.format(Date(endDateTimeStamp))
        // The start goes into the due text and the end into the delivery text. getRangeSelectDate
        // reads these same fields, so a later build pre-selects the last confirmed range.
        datePickerComponent.dueDateText = startDate
        datePickerComponent.deliverDateText = endDate

        rangeDatePickerListener?.onRangeDatePicked(
            datePickerComponent,
            startDateTimeStamp,
            endDateTimeStamp
        )
    }

    @StyleRes
    private fun getTheme(context: Context) =
        if (context.isScreenReaderOn())
            R.style.DatePickerComponent_Theme_ScreenVoiceOn
        else
            R.style.DatePickerComponent_Theme

    private fun getSingleSelectDate(): Long? = getDueDateFromText()

    private fun getRangeSelectDate(): Pair<Long, Long>? {
        val startDate = getDueDateFromText()
        val endDate = getDeliveryDateFromText()
        return if (startDate != null && endDate != null) {
            Pair(startDate, endDate)
        } else {
            null
        }
    }

    private fun getDueDateFromText(): Long? =
        getDateFromText(datePickerComponent.dueDateTextEditable)

    private fun getDeliveryDateFromText(): Long? =
        getDateFromText(datePickerComponent.deliverDateTextEditable)

    /**
     * Null or empty text gives null, as does text that throws ParseException. For example, with
     * the fallback format, text in yyyy-MM-dd form parses to that day's midnight in UTC as epoch
     * milliseconds. DateFormat.parse reads from the start of the string and does not require all
     * of it to be consumed.
     */
    private fun getDateFromText(dateString: Editable?): Long? =
        if (dateString.isNullOrEmpty()) {
            null
        } else {
            try {
                dateFormat?.parse(dateString.toString())?.time
            } catch (e: ParseException) {
                null
            }
        }

    /**
     * Called after the component's due text has been updated, with the raw epoch milliseconds the
     * picker returned.
     */
    interface SingleDatePickerListener {
        fun onSingleDatePicked(
            datePickerComponent: OttoDatePickerComponent,
            epochTimeStamp: Long
        )
    }

    /**
     * Called after both text fields have been updated, with the start and end epoch milliseconds
     * the picker returned.
     */
    interface RangeDatePickerListener {
        fun onRangeDatePicked(
            datePickerComponent: OttoDatePickerComponent,
            startEpochTimeStamp: Long,
            endEpochTimeStamp: Long
        )
    }
}
