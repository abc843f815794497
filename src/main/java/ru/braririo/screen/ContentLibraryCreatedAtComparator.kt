/*
 * Orders items newest first by swapping operands on createdAt, where a missing createdAt counts as
 * 0.
 */
package ru.braririo.screen

import java.util.Comparator

import org.json.JSONObject

internal class ContentLibraryCreatedAtComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(b.optLong("createdAt"), a.optLong("createdAt"))
}
