/*
 * Stand-in for the marker base class that the R8 build tool gives records when it desugars them.
 * No registry serves it as a library; DialogueDrafts.CorrectionStep extends it, and it needs nothing.
 */
package com.android.tools.r8;

public abstract class RecordTag { }
