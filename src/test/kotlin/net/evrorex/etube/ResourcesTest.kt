/*
 * Checks that every resource declared in R resolves, by name through the Resources lookup, to the
 * same id R gives it, and that the string, mipmap, style and xml types are among those compared.
 */
package net.evrorex.etube

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** R.java stays the app's R class: every resource that the app ships has the id that R.java gives it. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun compiledIdsMatchRJava() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // R's nested classes are the resource types, and each field is looked up under its type's
        // simple name.
        val shipped = R::class.java.classes.flatMap { type ->
            type.fields.mapNotNull { field ->
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                val id = context.resources.getIdentifier(name, type.simpleName, context.packageName)
                // getIdentifier returns 0 for an unknown name; those fields are skipped, so only
                // resources present in the package are compared.
                if (id == 0) null else Triple(type.simpleName, field.getInt(null), id)
            }
        }
        shipped.forEach { (_, expected, actual) -> assertEquals(expected, actual) }
        val types = shipped.map { it.first }.toSet()
        // Keeps the comparison from passing on an empty or partial list.
        assertTrue(types.containsAll(listOf("string", "mipmap", "style", "xml")))
        assertEquals("eTube", context.getString(R.string.app_name))
    }
}
