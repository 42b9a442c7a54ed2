/*
 * Limits a Material date picker to dates inside an inclusive window, and parcels both bounds so
 * the constraint survives being recreated.
 */
package com.zalsavel.ui.components.datepicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

/**
 * Accepts dates between [minDate] and [maxDate], both inclusive.
 */
class RangeValidator(
  private var minDate: Long = 0,
  private var maxDate: Long = 0
) : CalendarConstraints.DateValidator {

  override fun isValid(date: Long): Boolean {
    // With bounds 100 and 200, 200 passes but 201 fails; if minDate exceeds maxDate, no date
    // passes.
    return (minDate <= date && date <= maxDate)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeLong(minDate)
    out.writeLong(maxDate)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<RangeValidator> = object : Parcelable.Creator<RangeValidator> {
      override fun createFromParcel(parcel: Parcel): RangeValidator {
        // Arguments are evaluated left to right, so the first long read becomes minDate, matching
        // the write order.
        return RangeValidator(parcel.readLong(), parcel.readLong())
      }

      override fun newArray(size: Int): Array<RangeValidator?> {
        return arrayOfNulls(size)
      }
    }
  }
}
