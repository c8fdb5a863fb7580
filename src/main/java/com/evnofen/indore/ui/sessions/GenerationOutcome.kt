package com.evnofen.indore.ui.sessions

/** Result of a workout generation request. */
internal sealed interface GenerationOutcome {
    /** A workout has been produced and is ready for review. */
    data class Preview(val data: PreviewData) : GenerationOutcome

    /** The request needs clarification; carries a refined prompt. */
    data class Clarify(val refinedPrompt: String) : GenerationOutcome

    /** Generation failed with the given message. */
    data class Failed(val message: String) : GenerationOutcome
}
