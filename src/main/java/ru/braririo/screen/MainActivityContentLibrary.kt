package ru.braririo.screen

import android.widget.Button
import kotlin.jvm.internal.Ref

internal fun MainActivity.showContentLibrary() {}

internal fun updateUndo(undoExpiresAt: Ref.LongRef, undoButton: Button, undoToken: Ref.ObjectRef<String>) {}
