package win.nextbit.anynetgo.ui.theme

import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.solar_add_circle
import torsatix.ui.generated.resources.solar_alt_arrow_left
import torsatix.ui.generated.resources.solar_alt_arrow_right
import torsatix.ui.generated.resources.solar_arrow_down
import torsatix.ui.generated.resources.solar_arrow_right
import torsatix.ui.generated.resources.solar_arrow_right_up
import torsatix.ui.generated.resources.solar_arrow_up
import torsatix.ui.generated.resources.solar_bell
import torsatix.ui.generated.resources.solar_bell_outline
import torsatix.ui.generated.resources.solar_bolt
import torsatix.ui.generated.resources.solar_bolt_circle
import torsatix.ui.generated.resources.solar_box
import torsatix.ui.generated.resources.solar_branching_paths_up
import torsatix.ui.generated.resources.solar_chat_round
import torsatix.ui.generated.resources.solar_check_circle
import torsatix.ui.generated.resources.solar_check_read
import torsatix.ui.generated.resources.solar_close_circle
import torsatix.ui.generated.resources.solar_code_square
import torsatix.ui.generated.resources.solar_compass
import torsatix.ui.generated.resources.solar_copy
import torsatix.ui.generated.resources.solar_cpu
import torsatix.ui.generated.resources.solar_dialog
import torsatix.ui.generated.resources.solar_danger_triangle
import torsatix.ui.generated.resources.solar_document_text
import torsatix.ui.generated.resources.solar_download
import torsatix.ui.generated.resources.solar_eye
import torsatix.ui.generated.resources.solar_eye_closed
import torsatix.ui.generated.resources.solar_forbidden_circle
import torsatix.ui.generated.resources.solar_gift
import torsatix.ui.generated.resources.solar_global
import torsatix.ui.generated.resources.solar_hand_stars
import torsatix.ui.generated.resources.solar_hashtag
import torsatix.ui.generated.resources.solar_home_smile_angle
import torsatix.ui.generated.resources.solar_info_circle
import torsatix.ui.generated.resources.solar_letter
import torsatix.ui.generated.resources.solar_link
import torsatix.ui.generated.resources.solar_lock_keyhole
import torsatix.ui.generated.resources.solar_magnifer
import torsatix.ui.generated.resources.solar_map_arrow_square
import torsatix.ui.generated.resources.solar_map_point
import torsatix.ui.generated.resources.solar_notes
import torsatix.ui.generated.resources.solar_pie_chart
import torsatix.ui.generated.resources.solar_pie_chart_3
import torsatix.ui.generated.resources.solar_plug_circle
import torsatix.ui.generated.resources.solar_power
import torsatix.ui.generated.resources.solar_qr_code
import torsatix.ui.generated.resources.solar_refresh
import torsatix.ui.generated.resources.solar_refresh_circle
import torsatix.ui.generated.resources.solar_restart_circle
import torsatix.ui.generated.resources.solar_routing
import torsatix.ui.generated.resources.solar_scanner
import torsatix.ui.generated.resources.solar_server
import torsatix.ui.generated.resources.solar_server_line
import torsatix.ui.generated.resources.solar_settings
import torsatix.ui.generated.resources.solar_settings_minimalistic
import torsatix.ui.generated.resources.solar_shield_check
import torsatix.ui.generated.resources.solar_shield_cross
import torsatix.ui.generated.resources.solar_shield_keyhole
import torsatix.ui.generated.resources.solar_shield_keyhole_minimalistic
import torsatix.ui.generated.resources.solar_shield_user
import torsatix.ui.generated.resources.solar_shield_warning
import torsatix.ui.generated.resources.solar_socket
import torsatix.ui.generated.resources.solar_square_arrow_right_up
import torsatix.ui.generated.resources.solar_star_fall_minimalistic
import torsatix.ui.generated.resources.solar_tuning
import torsatix.ui.generated.resources.solar_ufo_2
import torsatix.ui.generated.resources.solar_upload
import torsatix.ui.generated.resources.solar_user
import torsatix.ui.generated.resources.solar_verified_check
import torsatix.ui.generated.resources.solar_wi_fi_router
import org.jetbrains.compose.resources.DrawableResource

/**
 * Resolves an icon name to its generated DrawableResource.
 * Unknown names fall back to the close-circle icon.
 */
fun solarRes(name: String): DrawableResource = when (name) {
    "solar.check-circle" -> Res.drawable.solar_check_circle
    "solar.home-smile-angle" -> Res.drawable.solar_home_smile_angle
    "solar.refresh-circle" -> Res.drawable.solar_refresh_circle
    "solar.eye-closed" -> Res.drawable.solar_eye_closed
    "solar.restart-circle" -> Res.drawable.solar_restart_circle
    "solar.notes" -> Res.drawable.solar_notes
    "solar.power" -> Res.drawable.solar_power
    "solar.ufo-2" -> Res.drawable.solar_ufo_2
    "solar.code-square" -> Res.drawable.solar_code_square
    "solar.shield-keyhole" -> Res.drawable.solar_shield_keyhole
    "solar.box" -> Res.drawable.solar_box
    "solar.cpu" -> Res.drawable.solar_cpu
    "solar.eye" -> Res.drawable.solar_eye
    "solar.bolt-circle" -> Res.drawable.solar_bolt_circle
    "solar.bell" -> Res.drawable.solar_bell
    "solar.bolt" -> Res.drawable.solar_bolt
    "solar.copy" -> Res.drawable.solar_copy
    "solar.gift" -> Res.drawable.solar_gift
    "solar.link" -> Res.drawable.solar_link
    "solar.user" -> Res.drawable.solar_user
    "solar.qr-code" -> Res.drawable.solar_qr_code
    "solar.arrow-up" -> Res.drawable.solar_arrow_up
    "solar.pie-chart" -> Res.drawable.solar_pie_chart
    "solar.dialog" -> Res.drawable.solar_dialog
    "solar.hashtag" -> Res.drawable.solar_hashtag
    "solar.arrow-down" -> Res.drawable.solar_arrow_down
    "solar.global" -> Res.drawable.solar_global
    "solar.alt-arrow-right" -> Res.drawable.solar_alt_arrow_right
    "solar.letter" -> Res.drawable.solar_letter
    "solar.alt-arrow-left" -> Res.drawable.solar_alt_arrow_left
    "solar.compass" -> Res.drawable.solar_compass
    "solar.refresh" -> Res.drawable.solar_refresh
    "solar.server" -> Res.drawable.solar_server
    "solar.socket" -> Res.drawable.solar_socket
    "solar.tuning" -> Res.drawable.solar_tuning
    "solar.upload" -> Res.drawable.solar_upload
    "solar.plug-circle" -> Res.drawable.solar_plug_circle
    "solar.routing" -> Res.drawable.solar_routing
    "solar.server-line" -> Res.drawable.solar_server_line
    "solar.magnifer" -> Res.drawable.solar_magnifer
    "solar.scanner" -> Res.drawable.solar_scanner
    "solar.danger-triangle" -> Res.drawable.solar_danger_triangle
    "solar.map-point" -> Res.drawable.solar_map_point
    "solar.check-read" -> Res.drawable.solar_check_read
    "solar.settings-minimalistic" -> Res.drawable.solar_settings_minimalistic
    "solar.shield-user" -> Res.drawable.solar_shield_user
    "solar.shield-keyhole-minimalistic" -> Res.drawable.solar_shield_keyhole_minimalistic
    "solar.shield-warning" -> Res.drawable.solar_shield_warning
    "solar.map-arrow-square" -> Res.drawable.solar_map_arrow_square
    "solar.document-text" -> Res.drawable.solar_document_text
    "solar.verified-check" -> Res.drawable.solar_verified_check
    "solar.forbidden-circle" -> Res.drawable.solar_forbidden_circle
    "solar.square-arrow-right-up" -> Res.drawable.solar_square_arrow_right_up
    "solar.add-circle" -> Res.drawable.solar_add_circle
    "solar.hand-stars" -> Res.drawable.solar_hand_stars
    "solar.close-circle" -> Res.drawable.solar_close_circle
    "solar.bell-outline" -> Res.drawable.solar_bell_outline
    "solar.lock-keyhole" -> Res.drawable.solar_lock_keyhole
    "solar.info-circle" -> Res.drawable.solar_info_circle
    "solar.branching-paths-up" -> Res.drawable.solar_branching_paths_up
    "solar.wi-fi-router" -> Res.drawable.solar_wi_fi_router
    "solar.download" -> Res.drawable.solar_download
    "solar.settings" -> Res.drawable.solar_settings
    "solar.arrow-right" -> Res.drawable.solar_arrow_right
    "solar.star-fall-minimalistic" -> Res.drawable.solar_star_fall_minimalistic
    "solar.shield-check" -> Res.drawable.solar_shield_check
    "solar.shield-cross" -> Res.drawable.solar_shield_cross
    "solar.arrow-right-up" -> Res.drawable.solar_arrow_right_up
    "solar.pie-chart-3" -> Res.drawable.solar_pie_chart_3
    "solar.chat-round" -> Res.drawable.solar_chat_round
    else -> Res.drawable.solar_close_circle
}
