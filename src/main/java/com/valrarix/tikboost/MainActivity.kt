/*
 * Hosts the app's Compose UI inside the theme and navigation graph, and picks the first screen
 * from the injected Firebase auth session: a signed-in user starts at Home, and anyone else starts
 * at Onboarding.
 */
package com.valrarix.tikboost

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.google.firebase.auth.FirebaseAuth
import com.valrarix.tikboost.ui.TikBoostNavGraph
import com.valrarix.tikboost.ui.Screen
import com.valrarix.tikboost.ui.theme.TikBoostTheme
import dagger.hilt.android.AndroidEntryPoint
import androidx.navigation.compose.rememberNavController
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt fills this during super.onCreate, so it cannot be read before that call.
     */
    @Inject lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TikBoostTheme {
                val navController = rememberNavController()
                // remember keeps the first choice across recompositions, so signing in or out
                // later does not reset the graph's start destination.
                val startDestination = remember {
                    if (auth.currentUser != null) Screen.Home.route
                    else Screen.Onboarding.route
                }
                TikBoostNavGraph(
                    navController = navController,
                    startDestination = startDestination,
                )
            }
        }
    }
}
