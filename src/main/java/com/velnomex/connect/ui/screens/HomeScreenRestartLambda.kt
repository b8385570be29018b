package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

/**
 * Holds the captured home-screen arguments and forwards them, together with the
 * composer and its flags, when invoked.
 */
public class HomeScreenRestartLambda(
    public final val paddingValues: PaddingValues,
    public final val action1: () -> Unit,
    public final val action2: () -> Unit,
    public final val action3: () -> Unit,
    public final val action4: () -> Unit,
    public final val action5: () -> Unit,
    public final val action6: () -> Unit,
    public final val action7: () -> Unit,
    public final val action8: () -> Unit,
    public final val action9: () -> Unit,
    public final val action10: () -> Unit,
    public final val action11: () -> Unit,
    public final val action12: () -> Unit,
    public final val action13: () -> Unit,
    public final val content: (Composer, Int) -> Unit,
    public final val changed: Int,
    public final val changed1: Int,
    public final val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * The composer and force come from each call; every other argument is fixed at construction,
     * so each call replays the same captured values.
     */
    public override operator fun invoke(composer: Composer, force: Int) {
        // Thirteen actions share the type () -> Unit, so a swapped pair would still compile. Keep
        // this order matched to the parameter order, with the live composer and force last.
        restartHomeScreen(
            paddingValues,
            action1,
            action2,
            action3,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            action10,
            action11,
            action12,
            action13,
            content,
            changed,
            changed1,
            changed2,
            composer,
            force,
        )
    }
}
