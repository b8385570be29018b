package com.velnomex.connect.ui.components

/**
 * A moment a medication can be taken relative to; [token] is the stored form.
 */
internal enum class ActTrigger(val label: String, val token: String) {
    /**
     * Tokens are the stored form, so renaming one changes how saved values read back.
     */
    AfterWaking("after waking", "after_waking"),
    BeforeSleep("before sleep", "before_sleep"),
    BeforeActivity("before activity", "before_activity"),
    AfterActivity("after activity", "after_activity"),
}
