package com.galtanix.app

internal class BackAction(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    com.galtanix.app.AppModel::class.java,
    "back",
    "back()V",
    0
), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Throws ClassCastException here if the receiver is not an AppModel.
     */
    override fun invoke() {
        (receiver as AppModel).back()
    }
}
