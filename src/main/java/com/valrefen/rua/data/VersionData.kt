/*
 * Parses version records from JSON with Android's streaming JsonReader into VersionData values,
 * whose fields are all nullable strings. readVersionDataList reads a JSON array and hands each
 * element to readVersionData. readVersionData reads one object key by key, keeps the string found
 * for each known key and skips any other key. The reader must therefore sit at the start of an
 * array or an object, respectively, when each method is called.
 */
package com.valrefen.rua.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException

data class VersionData(
    val compatibility_matrix: String?,
    val customer_id: String?,
    val day: String?,
    val depend_ver: String?,
    val file_level: String?,
    val file_sn: String?,
    val file_type: String?,
    val maintainer_id: String?,
    val month: String?,
    val platform: String?,
    val subplatform: String?,
    val verflag: String?,
    val version: String?,
    val year: String?
) {
	companion object {

		@Throws(IOException::class)
		fun readVersionDataList(jr: JsonReader): List<VersionData> {
			// Elements are added in the order they appear in the array; an empty array yields an
			// empty list.
			return mutableListOf<VersionData>().apply {
				jr.beginArray()
				while (jr.hasNext()) {
					add(readVersionData(jr))
				}
				jr.endArray()
			}
		}

		/**
		 * Each constant's name matches its JSON key exactly, and toString() on an enum constant
		 * returns that name, so the when below compares incoming keys against these names.
		 */
		private enum class Keys {
			compatibility_matrix,
			customer_id,
			day,
			depend_ver,
			file_level,
			file_sn,
			file_type,
			maintainer_id,
			month,
			platform,
			subplatform,
			verflag,
			version,
			year
		}

		@Throws(IOException::class)
		fun readVersionData(jr: JsonReader): VersionData {
			var compatibility_matrix: String? = null
			var customer_id: String? = null
			var day: String? = null
			var depend_ver: String? = null
			var file_level: String? = null
			var file_sn: String? = null
			var file_type: String? = null
			var maintainer_id: String? = null
			var month: String? = null
			var platform: String? = null
			var subplatform: String? = null
			var verflag: String? = null
			var version: String? = null
			var year: String? = null

			jr.beginObject()
			while (jr.hasNext()) {
				// A null name becomes the empty string, which matches no constant and so reaches
				// skipValue.
				val key = jr.nextName() ?: ""
				val jt = jr.peek()

				// An explicit JSON null is consumed here and leaves the field null; calling
				// nextString on a NULL token would throw instead.
				if (jt == JsonToken.NULL) {
					jr.nextNull()
				} else {
					when (key) {
                        // nextString also accepts a number and returns its text, so a numeric
                        // value 7 becomes "7"; a nested object or array under a known key makes it
                        // throw. If a key repeats, the later value overwrites the earlier one.
                        Keys.compatibility_matrix.toString() -> compatibility_matrix = jr.nextString()
                        Keys.customer_id.toString() -> customer_id = jr.nextString()
                        Keys.day.toString() -> day = jr.nextString()
                        Keys.depend_ver.toString() -> depend_ver = jr.nextString()
                        Keys.file_level.toString() -> file_level = jr.nextString()
                        Keys.file_sn.toString() -> file_sn = jr.nextString()
                        Keys.file_type.toString() -> file_type = jr.nextString()
                        Keys.maintainer_id.toString() -> maintainer_id = jr.nextString()
						Keys.month.toString() -> month = jr.nextString()
						Keys.platform.toString() -> platform = jr.nextString()
						Keys.subplatform.toString() -> subplatform = jr.nextString()
						Keys.verflag.toString() -> verflag = jr.nextString()
						Keys.version.toString() -> version = jr.nextString()
						Keys.year.toString() -> year = jr.nextString()
						else -> jr.skipValue()
					}
				}
			}
			// endObject fails if the object was not fully consumed, which the loop above
			// guarantees by consuming or skipping every value.
			jr.endObject()

			return VersionData(
				compatibility_matrix,
				customer_id,
				day,
				depend_ver,
				file_level,
				file_sn,
				file_type,
				maintainer_id,
				month,
				platform,
				subplatform,
				verflag,
				version,
				year
			)
		}
	}
}
