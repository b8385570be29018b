/*
 * Drives the food screens under Robolectric through the app's own navigation host, and checks both
 * what the screens show and what lands in the on-device store. Each test launches MainActivity so
 * the store is open. start() then replaces the activity's content with OhdNavHost, wires its toast
 * callback into toasts and navigates to one route. Screen work posts back to the main looper, so
 * every wait idles that looper while polling the Compose tree. Assertions then compare the toasts
 * in order and read events, custom foods or goals straight from their stores.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.CustomFoodStore
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.NutritionGoalsStore
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.Sex
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.nav.OhdNavHost
import com.velnomex.connect.ui.nav.OhdRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Food: the dashboard, search, create and detail screens and the nutrition goals, as the app's routes join them. */
@RunWith(RobolectricTestRunner::class)
class FoodTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Holds the toasts in the order the screens raise them; tests compare the whole list, so one
     * extra or missing toast fails them.
     */
    private val toasts = mutableListOf<String>()
    private lateinit var app: ActivityScenario<MainActivity>
    private lateinit var nav: NavHostController

    // The app's start opens the store; the test then hosts the app's routes itself, so that it can
    // navigate and read the toasts.
    @Before fun launch() {
        // Runs before launch so that any WorkManager call made while the activity starts finds a
        // test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() = app.close()

    /**
     * Must follow launch(); it replaces the activity's content, and nav is only assigned once this
     * content composes.
     */
    private fun start(route: String) = app.onActivity {
        it.setContent {
            nav = rememberNavController()
            OhdNavHost(nav, PaddingValues(), toast = { msg -> toasts += msg })
            // A LaunchedEffect runs after the first composition, by which time OhdNavHost has set
            // the graph; keyed on Unit, it navigates once and not again on recomposition.
            LaunchedEffect(Unit) { nav.navigate(route) }
        }
    }

    // What the screens hand to Dispatchers.Main, and dialogs, wait in the main looper.
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Waits for the [n]th toast and for the screen it leads to. */
    private fun toasted(n: Int) {
        // Counts toasts rather than matching their text, so toasted(2) returns after the second
        // toast of any wording; each test's final assertEquals checks the exact texts.
        waitFor { toasts.size >= n }
        compose.waitForIdle()
    }

    /**
     * With substring true, any node containing the text counts, e.g. "200 / " matches a ring label
     * that goes on to name its goal.
     */
    private fun showing(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes once no node carries exactly this text.
     */
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) {
        // Waits first because onNodeWithText fails at once when the node is absent, and also when
        // more than one node matches.
        showing(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Picks an editable field by its label, which is part of the field's text semantics, rather
     * than by the value typed into it.
     */
    private fun input(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Reads events of one type straight from the store, bypassing the screens; getOrThrow fails
     * the test on a query error.
     */
    private fun events(type: String) =
        StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf(type), visibility = EventVisibility.All)).getOrThrow()

    @Test fun aCustomFoodIsCreatedFoundLoggedAndShownWithItsMacros() {
        start(OhdRoute.LogFood.route)
        click("Search foods")
        input("Name or barcode").performTextInput("Oat bar")
        click("Create \"Oat bar\"")
        input("Energy (kcal)").performTextInput("400")
        input("Protein (g)").performTextInput("10")
        input("Carbohydrates (g)").performTextInput("60")
        input("Fat (g)").performTextInput("12")
        click("Save")
        toasted(1)
        click("Oat bar")
        // 50 g of a food at 400 kcal per 100 g gives 400 × 50 / 100 = 200 kcal, the figure awaited
        // next and quoted in the second toast.
        input("Grams").performTextReplacement("50")
        showing("200 kcal")
        click("Log")
        toasted(2)
        showing("200 kcal")
        // After logging, the dashboard shows the entry's 200 kcal and a ring reading 200 against
        // its goal.
        showing("200 / ", substring = true)
        assertEquals(listOf("Saved \"Oat bar\"", "Logged 50 g Oat bar — 200 kcal"), toasts)
        // 10 g protein per 100 g at 50 g yields a single nutrition.protein_g event of 5.0.
        assertEquals(listOf(5.0), events("nutrition.protein_g").map { it.valueReal() })
        // The saved food keeps its per-100 g energy, not that of the logged portion.
        assertEquals(400.0, CustomFoodStore.list(ctx).single().kcalPer100g, 0.0)
    }

    @Test fun aFoodStartedIsFinished() {
        // Seeded in the store before the screen opens: 50 kcal per 100 g, with one 300 g bowl
        // serving.
        CustomFoodStore.add(ctx, FoodItem("Soup", kcalPer100g = 50.0, servings = listOf("Bowl" to 300.0)))
        start(OhdRoute.LogFood.route)
        click("Search foods")
        click("Soup")
        click("Start eating")
        toasted(1)
        showing("IN PROGRESS")
        click("Finish")
        toasted(2)
        gone("IN PROGRESS")
        // 150 kcal is one 300 g bowl at 50 kcal per 100 g.
        showing("150 kcal")
        assertEquals(listOf("Started Soup. Tap 'Finish' on Food when done.", "Finished Soup."), toasts)
        // The started food and its finish event share one correlation id, which is what ties the
        // finish to that food.
        assertEquals(events("ohd.food").single().correlationId, events("food.consumption_finished").single().correlationId)
    }

    @Test fun removingAnEntryLeavesTheOthers() {
        // Apple at 100 g and 52 kcal per 100 g gives 52 kcal; bread at 40 g and 250 kcal per 100 g
        // gives 100 kcal.
        logFood(FoodItem("Apple", kcalPer100g = 52.0), 100.0, FoodItem("Apple", kcalPer100g = 52.0).macrosFor(100.0))
        logFood(FoodItem("Bread", kcalPer100g = 250.0), 40.0, FoodItem("Bread", kcalPer100g = 250.0).macrosFor(40.0))
        val apple = events("ohd.food").single { it.payloadJson!!.contains("Apple") }
        // A reading taken at the same millisecond stays.
        StorageRepository.putEvent(EventInput(apple.timestampMs, eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(61.0)))))
        start(OhdRoute.LogFood.route)
        showing("Apple")
        // Removal is offered from a long press on the entry, so the test sends the long-click
        // semantics action rather than a click.
        compose.onNodeWithText("Apple").performSemanticsAction(SemanticsActions.OnLongClick)
        showing("Remove")
        compose.onNodeWithText("Remove").performClick()
        gone("Apple")
        showing("Bread")
        assertEquals(listOf("Removed Apple"), toasts)
        // Only bread's 100 kcal is left, so the apple's nutrition events were removed with it.
        assertEquals(listOf(100.0), events("nutrition.energy_kcal").map { it.valueReal() })
        // The heart rate reading survives even though it shares the apple's timestamp.
        assertEquals(1, events("heart.rate").size)
    }

    @Test fun goalsAreSavedReadBackAndFeedTheRings() {
        start(OhdRoute.NutritionGoals.route)
        click("Male")
        input("Weight (kg)").performTextReplacement("80")
        input("Energy (kcal)").performTextReplacement("1800")
        click("Save")
        toasted(1)
        assertEquals(listOf("Saved"), toasts)
        val goals = NutritionGoalsStore.goals(ctx)
        // 1800 is what was typed; the 64 g protein goal was not typed, so it comes from the
        // profile entered, male at 80 kg.
        assertEquals(listOf(1800.0, 64.0), listOf(goals.kcal, goals.proteinG))
        assertEquals(Sex.Male, NutritionGoalsStore.profile(ctx).sex)
        // Navigation has to run on the main thread; the dashboard then reads the goals just saved.
        compose.runOnUiThread { nav.navigate(OhdRoute.LogFood.route) }
        // Nothing is logged yet, so both rings start at 0 against the saved goals.
        showing("0 / 1800 kcal")
        showing("0 / 64 g")
    }

    @Test fun aNameAlreadyTakenShowsItsMessageAndStoresNothing() {
        CustomFoodStore.add(ctx, FoodItem("Apple", kcalPer100g = 52.0))
        // withPrefill opens the create form with the name already filled, skipping the search.
        start(OhdRoute.LogFoodCreate.withPrefill("Apple"))
        input("Energy (kcal)").performTextInput("60")
        click("Save")
        toasted(1)
        assertEquals(listOf("Couldn't save: a food named \"Apple\" already exists"), toasts)
        // The existing Apple still has its 52 kcal and no second food was added.
        assertEquals(listOf(52.0), CustomFoodStore.list(ctx).map { it.kcalPer100g })
        // The create form stays open after the failed save.
        assertTrue(compose.onAllNodesWithText("New food").fetchSemanticsNodes().isNotEmpty())
    }
}
