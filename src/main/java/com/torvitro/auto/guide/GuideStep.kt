package com.torvitro.auto.guide

import android.content.Context

/** One screenshot of a guide step: its instruction and, where there is one, its picture. */
data class GuideShot(val text: Int, val image: Int? = null)

/**
 * One page of the setup guide. [autoDone] checks the step live where that is possible; without it
 * the user's own confirmation counts (see [GuideSteps.isDone]). [visible] hides a step on devices
 * it does not apply to.
 */
data class GuideStep(
    val id: String,
    val title: Int,
    val intro: Int,
    val steps: List<GuideShot>,
    val action: GuideAction,
    val actionLabel: Int? = null,
    val autoDone: ((Context) -> Boolean)? = null,
    val visible: (Context) -> Boolean = { true },
)
