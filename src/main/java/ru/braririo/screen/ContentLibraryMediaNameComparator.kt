/*
 * Orders by name ascending, ignoring case through lowercase; getString throws if a name is
 * missing.
 */
package ru.braririo.screen

import java.util.Comparator

import org.json.JSONObject

internal class ContentLibraryMediaNameComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(
        a.getString("name").lowercase(),
        b.getString("name").lowercase(),
    )
}
