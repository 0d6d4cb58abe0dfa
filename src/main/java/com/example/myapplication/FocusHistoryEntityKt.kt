/*
 * Converts between stored rows and FocusActionRecord. Floats widen to doubles for storage and
 * narrow back on read, and leg round-trips through its enum name. Any id that is not positive
 * becomes 0, so Room assigns a new key on insert.
 */
@file:JvmName("FocusHistoryEntityKt")

package com.example.myapplication

fun FocusHistoryEntity.toRecord(): FocusActionRecord = FocusActionRecord(
    id = dbId,
    leg = FocusLeg.fromName(leg),
    targetAngle = targetAngle.toFloat(),
    durationMs = durationMs,
    completionRate = completionRate.toFloat(),
    achieved = achieved,
    recordedAt = recordedAt
)

fun FocusActionRecord.toEntity(): FocusHistoryEntity = FocusHistoryEntity(
    dbId = if (id > 0L) id else 0L,
    leg = leg.name,
    targetAngle = targetAngle.toDouble(),
    durationMs = durationMs,
    completionRate = completionRate.toDouble(),
    achieved = achieved,
    recordedAt = recordedAt
)
