/*
 * Sets up the activity's Compose content inside YikoTheme and hosts one navigation graph whose
 * destinations are plain string routes. Every screen gets the same AppViewModel plus callbacks
 * that move between routes. The start route is chosen once, from sign-in and setup state. A
 * LaunchedEffect keyed on signedIn later resets the whole back stack to auth. Result, wordbook and
 * library return to the existing capture entry by popping to it rather than pushing a new one.
 */
package com.brararia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brararia.app.ui.AuthScreen
import com.brararia.app.ui.CaptureScreen
import com.brararia.app.ui.LibraryScreen
import com.brararia.app.ui.OnboardingScreen
import com.brararia.app.ui.ResultScreen
import com.brararia.app.ui.WordCardScreen
import com.brararia.app.ui.WordbookScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { YikoTheme { YikoApp() } }
    }
}

@Composable
fun YikoApp() {
    // viewModel() is called here, outside the NavHost, so the owner is the activity and every
    // destination receives this same instance and its shared state.
    val vm: AppViewModel = viewModel()
    val nav = rememberNavController()
    val p = LocalPalette.current

    // Sign-in is checked before setup, so a signed-out user always sees auth first. The start stays
    // for the activity: signing in goes on from auth itself, and signing out is handled below.
    val start = remember {
        // For example, a signed-in user whose store has not recorded setup starts at "onboarding";
        // one who is signed in and set up starts at "capture".
        when {
            !vm.signedIn -> "auth"          // 账号登录优先
            !vm.store.didSetup() -> "onboarding"
            else -> "capture"
        }
    }
    // Signing out (in settings) shows the sign-in screen again, with nothing to go back to.
    LaunchedEffect(vm.signedIn) {
        // The route check skips navigating when auth is already showing, such as a launch that
        // starts at auth. Popping up to the graph id inclusively clears every entry, so back
        // cannot reach a signed-in screen.
        if (!vm.signedIn && nav.currentDestination?.route != "auth")
            nav.navigate("auth") { popUpTo(nav.graph.id) { inclusive = true } }
    }

    Box(Modifier.fillMaxSize().background(p.paper)) {
        NavHost(nav, start) {
            composable("auth") {
                AuthScreen(vm, onDone = {
                    nav.navigate("onboarding") {
                        // Removing auth from the stack means back from onboarding leaves the app
                        // instead of returning to sign-in.
                        popUpTo("auth") { inclusive = true }
                    }
                })
            }
            composable("onboarding") {
                // Setup is recorded before navigating, so the start route on a later launch skips
                // onboarding.
                OnboardingScreen(vm, isFirstRun = true, onDone = {
                    vm.store.setDidSetup()
                    nav.navigate("capture") { popUpTo("onboarding") { inclusive = true } }
                })
            }
            composable("settings") {
                // The same screen is reused with isFirstRun false, and finishing simply pops back
                // to whichever screen opened settings.
                OnboardingScreen(vm, isFirstRun = false, onDone = { nav.popBackStack() })
            }
            composable("capture") {
                // Capture is the hub: each callback pushes its destination on top of capture,
                // which stays on the stack for the pop-backs below.
                CaptureScreen(
                    vm,
                    onResult = { nav.navigate("result") },
                    onLibrary = { nav.navigate("library") },
                    onWordbook = { nav.navigate("wordbook") },
                    onSettings = { nav.navigate("settings") },
                )
            }
            composable("result") {
                // onNext pops to the existing capture entry instead of pushing a new one.
                ResultScreen(
                    vm,
                    onBack = { nav.popBackStack() },
                    onNext = { nav.popBackStack("capture", inclusive = false) },
                    onWordbook = { nav.navigate("wordbook") },
                )
            }
            composable("wordbook") {
                WordbookScreen(
                    vm,
                    onBack = { nav.popBackStack() },
                    onWord = { id -> nav.navigate("wordcard/$id") },
                    onHome = { nav.popBackStack("capture", inclusive = false) },
                )
            }
            composable("wordcard/{id}") { backStack ->
                val id = backStack.arguments?.getString("id") ?: ""
                WordCardScreen(vm, id, onBack = { nav.popBackStack() })
            }
            composable("library") {
                LibraryScreen(
                    vm,
                    onBack = { nav.popBackStack() },
                    onOpen = { id ->
                        vm.openEntry(id)
                        nav.navigate("result")
                    },
                    onCapture = { nav.popBackStack("capture", inclusive = false) },
                )
            }
        }
    }
}
