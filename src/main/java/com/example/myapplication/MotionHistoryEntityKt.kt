/*
 * Converts between stored rows and in-memory MotionCycle values, widening Float positions to
 * Double when saving and narrowing them back to Float when loading.
 */
@file:JvmName("MotionHistoryEntityKt")

package com.example.myapplication

/**
 * The row's id, leg and recordedAt are dropped, so the resulting cycle carries only positions and
 * duration.
 */
fun MotionHistoryEntity.toMotionCycle(): MotionDataManager.MotionCycle =
    MotionDataManager.MotionCycle(
        startPos = startPos.toFloat(),
        stopPos = stopPos.toFloat(),
        duration = duration
    )

/**
 * The leg is stored by its enum name, which MotionLeg.fromName reads back.
 */
fun MotionDataManager.MotionCycle.toEntity(
    leg: MotionLeg,
    recordedAt: Long
): MotionHistoryEntity =
    MotionHistoryEntity(
        leg = leg.name,
        startPos = startPos.toDouble(),
        stopPos = stopPos.toDouble(),
        duration = duration,
        recordedAt = recordedAt
    )
