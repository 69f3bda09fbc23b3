package com.galtanix.app

import androidx.compose.runtime.Composable

// Composables that host the interview flow for the profile and onboarding screens.

@Composable
fun ProfileOnboardingScreen(vm: AppModel) = InterviewFlow(vm.onboarding)

/**
 * Hosts the same vm.onboarding flow as ProfileOnboardingScreen does.
 */
@Composable
fun OnboardingScreen(vm: AppModel) = InterviewFlow(vm.onboarding)
