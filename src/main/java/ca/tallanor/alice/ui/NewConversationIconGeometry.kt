/*
 * Lays out the plus and the ring on a 32-unit grid scaled by the smaller canvas side, centered in
 * the full area.
 */
package ca.tallanor.alice.ui

internal data class NewConversationIconGeometry(
    val centerX: Float,
    val centerY: Float,
    val halfArm: Float,
    val plusStroke: Float,
    val ringRadius: Float,
    val ringStroke: Float,
)

internal fun newConversationIconGeometry(width: Float, height: Float): NewConversationIconGeometry {
    require(width.isFinite() && height.isFinite() && width >= 0f && height >= 0f)
    /**
     * For example, a 64×96 canvas gives unit 2, halfArm 16 and ringRadius 28.
     */
    val unit = minOf(width, height) / 32f
    return NewConversationIconGeometry(
        centerX = width / 2f,
        centerY = height / 2f,
        halfArm = 8f * unit,
        plusStroke = 1.8f * unit,
        ringRadius = 14f * unit,
        ringStroke = unit,
    )
}
