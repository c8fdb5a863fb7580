package com.evnofen.indore.ui.settings

/**
 * Single source of truth for the settings-commit rules. Every field drops invalid input;
 * blank is treated as 0.
 *
 * Pure: each `parse` returns the value to write, or an `Ignore` signal when the text change
 * should be ignored.
 */
internal object SettingsValidation {
    internal const val FTP_MIN: Int = 1
    internal const val FTP_MAX: Int = 500
    internal const val FTHR_MIN: Int = 1
    internal const val FTHR_MAX: Int = 250
    internal const val WEIGHT_MIN: Double = 0.0
    internal const val WEIGHT_MAX: Double = 300.0
    internal const val DISPLAY_NAME_MAX: Int = 30

    /** `ftp`: ints from 1 to 500 only. 0 or negative is ignored; blank = 0 (cleared). */
    fun parseFtp(text: String): IntCommit = parseBoundedInt(text, FTP_MIN, FTP_MAX)

    /** `fthr`: same as ftp but capped at 250 bpm. */
    fun parseFthr(text: String): IntCommit = parseBoundedInt(text, FTHR_MIN, FTHR_MAX)

    /** `weight`: 0 to 300; comma or dot accepted. Blank = 0 (cleared). */
    fun parseWeight(text: String): DoubleCommit {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return DoubleCommit.Value(0.0)
        val normalized = trimmed.replace(',', '.')
        return when (val value = normalized.toDoubleOrNull()) {
            null -> DoubleCommit.Ignore
            else ->
                // Range check written so that NaN is ignored as well
                if (value in WEIGHT_MIN..WEIGHT_MAX) {
                    DoubleCommit.Value(value)
                } else {
                    DoubleCommit.Ignore
                }
        }
    }

    /**
     * `displayName`: <= 30 trimmed chars, only written when changed; an unchanged value (or a
     * too long one) is a no-op. Returns the name to write, or null for a no-op.
     */
    fun parseDisplayName(text: String, current: String?): String? {
        val trimmed = text.trim()
        // A too-long name returns null just like an unchanged one, so callers cannot tell the two
        // apart.
        if (trimmed.length > DISPLAY_NAME_MAX) return null
        // A null current counts as empty, so blank input with no stored name is a no-op.
        if (trimmed == current?.trim().orEmpty()) return null
        return trimmed
    }

    private fun parseBoundedInt(
        text: String,
        min: Int,
        max: Int,
    ): IntCommit {
        val trimmed = text.trim()
        // Blank commits 0 even though 0 is below min, so clearing a field works while a typed "0"
        // is ignored.
        if (trimmed.isEmpty()) return IntCommit.Value(0)
        // toIntOrNull also returns null on overflow, so "99999999999" is ignored rather than
        // wrapped.
        return when (val value = trimmed.toIntOrNull()) {
            null -> IntCommit.Ignore
            else -> if (value < min || value > max) IntCommit.Ignore else IntCommit.Value(value)
        }
    }

    internal sealed interface IntCommit {
        data class Value(
            val value: Int,
        ) : IntCommit

        data object Ignore : IntCommit
    }

    internal sealed interface DoubleCommit {
        data class Value(
            val value: Double,
        ) : DoubleCommit

        data object Ignore : DoubleCommit
    }
}
