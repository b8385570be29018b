/*
 * Saves a custom form through FormStore, then checks FormRegistry lookups. byId finds the saved
 * form, and forEvent maps form.peak_flow to it even though its id is peak. Built-in forms answer
 * the measurement, profile and symptom types.
 */
package com.velnomex.connect.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormRegistryTest {
    @Test fun formsAreFoundByIdAndByEventType() {
        val ctx = RuntimeEnvironment.getApplication()
        FormStore.save(ctx, FormSpec("peak", "Peak flow", FormEntryKind.MEASUREMENT, listOf(FormField("Flow", "flow", FieldKind.Real))))
        assertEquals("Peak flow", FormRegistry.byId(ctx, "peak")?.name)
        assertEquals("peak", FormRegistry.forEvent(ctx, "form.peak_flow")?.id)
        assertEquals("glucose", FormRegistry.forEvent(ctx, "measurement.glucose")?.id)
        assertEquals("diagnosis", FormRegistry.forEvent(ctx, "profile.condition")?.id)
        assertEquals("Sore throat", FormRegistry.forEvent(ctx, "symptom.sore_throat")?.name)
    }
}
