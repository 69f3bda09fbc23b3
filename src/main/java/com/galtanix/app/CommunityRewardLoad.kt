/*
 * Lets suspending code trigger loadCommunity on a given SupportController.
 */
package com.galtanix.app

internal suspend fun loadCommunityReward(controller: SupportController) {
    controller.loadCommunity()
}
