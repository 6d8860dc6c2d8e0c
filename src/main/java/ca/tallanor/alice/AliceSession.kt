package ca.tallanor.alice

private const val HOME_CAPTURE_MAX_ACCURACY_M = 100f
/**
 * 60,000 ms is one minute.
 */
private const val PRESENTATION_EXPRESSION_TTL_MS = 60_000L
