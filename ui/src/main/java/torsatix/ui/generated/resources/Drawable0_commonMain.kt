/*
 * Declares one lazily built DrawableResource per bundled drawable file, each exposed as an
 * extension property on Res.drawable. It also declares a collector that registers them all by name
 * in a map the caller supplies. Each property joins the shared base path MD with a file name to
 * form a single ResourceItem with no qualifiers, so only the name and the file extension differ
 * between entries. No object is built when the file loads. An object is created on the first read
 * of its property, or all of them at once when the collector runs, since each put reads one
 * property.
 */
package torsatix.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

// Base path of the bundled compose resources of this module
private const val MD: String = "composeResources/torsatix.ui.generated.resources/"

/**
 * Every accessor follows this pattern. The id is "drawable:" plus the property name, and there is
 * one ResourceItem whose path is MD plus "drawable/" plus the file name. Here that resolves to
 * "composeResources/torsatix.ui.generated.resources/drawable/ap_wifi_devices.png". The empty
 * qualifier set makes this the only variant, used for every locale, theme and density. The two -1
 * values are the offset and size, which tell the reader to load the whole file rather than a byte
 * range within it. The lazy delegate builds the object on first read and returns the same instance
 * afterwards. Its default mode is synchronized, so concurrent first reads still see one instance.
 */
internal val Res.drawable.ap_wifi_devices: DrawableResource by 
    lazy { DrawableResource("drawable:ap_wifi_devices", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/ap_wifi_devices.png", -1, -1),
    )) }

/**
 * Although it is written as an extension on Res.drawable, the lazy delegate of a top-level
 * extension property is stored once for the whole program, not once per receiver. Every read
 * through any Res.drawable value therefore returns this one object.
 */
internal val Res.drawable.ap_wifi_dots: DrawableResource by 
    lazy { DrawableResource("drawable:ap_wifi_dots", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/ap_wifi_dots.png", -1, -1),
    )) }

/**
 * Like the two ap_wifi entries above, this entry points at a .png file. Compose's painterResource
 * decodes such paths as bitmaps and parses the .xml paths below as vector drawables. Moving a file
 * between the two formats therefore means changing the extension in this string as well.
 */
internal val Res.drawable.logo: DrawableResource by 
    lazy { DrawableResource("drawable:logo", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/logo.png", -1, -1),
    )) }

/**
 * This is the first of the .xml entries. The name appears three times and all three must agree: in
 * the id "drawable:solar_add_circle", in the path ".../drawable/solar_add_circle.xml" and as the
 * collector's key "solar_add_circle". Renaming the file means editing all three.
 */
internal val Res.drawable.solar_add_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_add_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_add_circle.xml", -1, -1),
    )) }

/**
 * The left and right arrows are two separate files and two separate objects. Nothing here derives
 * one from the other, so each file has to be present in the packaged drawable directory on its
 * own.
 */
internal val Res.drawable.solar_alt_arrow_left: DrawableResource by 
    lazy { DrawableResource("drawable:solar_alt_arrow_left", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_alt_arrow_left.xml", -1, -1),
    )) }

internal val Res.drawable.solar_alt_arrow_right: DrawableResource by 
    lazy { DrawableResource("drawable:solar_alt_arrow_right", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_alt_arrow_right.xml", -1, -1),
    )) }

internal val Res.drawable.solar_arrow_down: DrawableResource by 
    lazy { DrawableResource("drawable:solar_arrow_down", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_arrow_down.xml", -1, -1),
    )) }

internal val Res.drawable.solar_arrow_right: DrawableResource by 
    lazy { DrawableResource("drawable:solar_arrow_right", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_arrow_right.xml", -1, -1),
    )) }

internal val Res.drawable.solar_arrow_right_up: DrawableResource by 
    lazy { DrawableResource("drawable:solar_arrow_right_up", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_arrow_right_up.xml", -1, -1),
    )) }

internal val Res.drawable.solar_arrow_up: DrawableResource by 
    lazy { DrawableResource("drawable:solar_arrow_up", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_arrow_up.xml", -1, -1),
    )) }

/**
 * The qualifier set is empty, so nothing switches automatically between this entry and
 * solar_bell_outline below. They are distinct ids, and the calling code decides which property to
 * read.
 */
internal val Res.drawable.solar_bell: DrawableResource by 
    lazy { DrawableResource("drawable:solar_bell", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_bell.xml", -1, -1),
    )) }

internal val Res.drawable.solar_bell_outline: DrawableResource by 
    lazy { DrawableResource("drawable:solar_bell_outline", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_bell_outline.xml", -1, -1),
    )) }

internal val Res.drawable.solar_bolt: DrawableResource by 
    lazy { DrawableResource("drawable:solar_bolt", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_bolt.xml", -1, -1),
    )) }

internal val Res.drawable.solar_bolt_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_bolt_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_bolt_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_box: DrawableResource by 
    lazy { DrawableResource("drawable:solar_box", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_box.xml", -1, -1),
    )) }

/**
 * The name passes into the id and the path unchanged, underscores included, with no separators
 * added or removed. The file on disk must therefore be named exactly solar_branching_paths_up.xml.
 */
internal val Res.drawable.solar_branching_paths_up: DrawableResource by 
    lazy { DrawableResource("drawable:solar_branching_paths_up", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_branching_paths_up.xml", -1, -1),
    )) }

internal val Res.drawable.solar_chat_round: DrawableResource by 
    lazy { DrawableResource("drawable:solar_chat_round", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_chat_round.xml", -1, -1),
    )) }

internal val Res.drawable.solar_check_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_check_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_check_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_check_read: DrawableResource by 
    lazy { DrawableResource("drawable:solar_check_read", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_check_read.xml", -1, -1),
    )) }

internal val Res.drawable.solar_close_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_close_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_close_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_code_square: DrawableResource by 
    lazy { DrawableResource("drawable:solar_code_square", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_code_square.xml", -1, -1),
    )) }

internal val Res.drawable.solar_compass: DrawableResource by 
    lazy { DrawableResource("drawable:solar_compass", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_compass.xml", -1, -1),
    )) }

internal val Res.drawable.solar_copy: DrawableResource by 
    lazy { DrawableResource("drawable:solar_copy", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_copy.xml", -1, -1),
    )) }

/**
 * Reading this property initializes no neighbouring entry. Each synchronized lazy keeps its own
 * lock and its own value, so the cost of the first access is paid separately for each drawable.
 */
internal val Res.drawable.solar_cpu: DrawableResource by 
    lazy { DrawableResource("drawable:solar_cpu", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_cpu.xml", -1, -1),
    )) }

internal val Res.drawable.solar_danger_triangle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_danger_triangle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_danger_triangle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_dialog: DrawableResource by 
    lazy { DrawableResource("drawable:solar_dialog", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_dialog.xml", -1, -1),
    )) }

internal val Res.drawable.solar_document_text: DrawableResource by 
    lazy { DrawableResource("drawable:solar_document_text", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_document_text.xml", -1, -1),
    )) }

internal val Res.drawable.solar_download: DrawableResource by 
    lazy { DrawableResource("drawable:solar_download", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_download.xml", -1, -1),
    )) }

internal val Res.drawable.solar_eye: DrawableResource by 
    lazy { DrawableResource("drawable:solar_eye", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_eye.xml", -1, -1),
    )) }

/**
 * solar_eye_closed has its own file and its own id; it is not a state of solar_eye. Showing one
 * instead of the other means reading a different property.
 */
internal val Res.drawable.solar_eye_closed: DrawableResource by 
    lazy { DrawableResource("drawable:solar_eye_closed", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_eye_closed.xml", -1, -1),
    )) }

internal val Res.drawable.solar_forbidden_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_forbidden_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_forbidden_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_gift: DrawableResource by 
    lazy { DrawableResource("drawable:solar_gift", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_gift.xml", -1, -1),
    )) }

internal val Res.drawable.solar_global: DrawableResource by 
    lazy { DrawableResource("drawable:solar_global", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_global.xml", -1, -1),
    )) }

internal val Res.drawable.solar_hand_stars: DrawableResource by 
    lazy { DrawableResource("drawable:solar_hand_stars", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_hand_stars.xml", -1, -1),
    )) }

internal val Res.drawable.solar_hashtag: DrawableResource by 
    lazy { DrawableResource("drawable:solar_hashtag", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_hashtag.xml", -1, -1),
    )) }

/**
 * The path string is not checked against the packaged files when this object is built. A wrong or
 * missing file name surfaces only later, when the resource's bytes are read.
 */
internal val Res.drawable.solar_home_smile_angle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_home_smile_angle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_home_smile_angle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_info_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_info_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_info_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_letter: DrawableResource by 
    lazy { DrawableResource("drawable:solar_letter", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_letter.xml", -1, -1),
    )) }

internal val Res.drawable.solar_link: DrawableResource by 
    lazy { DrawableResource("drawable:solar_link", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_link.xml", -1, -1),
    )) }

/**
 * Building this object only stores an id string and a one-element set. The drawable's bytes are
 * not read at this point, so the cost of the first read does not depend on the size of the file.
 */
internal val Res.drawable.solar_lock_keyhole: DrawableResource by 
    lazy { DrawableResource("drawable:solar_lock_keyhole", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_lock_keyhole.xml", -1, -1),
    )) }

internal val Res.drawable.solar_magnifer: DrawableResource by 
    lazy { DrawableResource("drawable:solar_magnifer", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_magnifer.xml", -1, -1),
    )) }

internal val Res.drawable.solar_map_arrow_square: DrawableResource by 
    lazy { DrawableResource("drawable:solar_map_arrow_square", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_map_arrow_square.xml", -1, -1),
    )) }

internal val Res.drawable.solar_map_point: DrawableResource by 
    lazy { DrawableResource("drawable:solar_map_point", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_map_point.xml", -1, -1),
    )) }

internal val Res.drawable.solar_notes: DrawableResource by 
    lazy { DrawableResource("drawable:solar_notes", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_notes.xml", -1, -1),
    )) }

internal val Res.drawable.solar_pie_chart: DrawableResource by 
    lazy { DrawableResource("drawable:solar_pie_chart", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_pie_chart.xml", -1, -1),
    )) }

/**
 * The digit stays verbatim in all three places: the id "drawable:solar_pie_chart_3", the file
 * "solar_pie_chart_3.xml" and the key "solar_pie_chart_3". That key differs from the key of
 * solar_pie_chart just above, so neither entry replaces the other in the collector's map.
 */
internal val Res.drawable.solar_pie_chart_3: DrawableResource by 
    lazy { DrawableResource("drawable:solar_pie_chart_3", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_pie_chart_3.xml", -1, -1),
    )) }

internal val Res.drawable.solar_plug_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_plug_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_plug_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_power: DrawableResource by 
    lazy { DrawableResource("drawable:solar_power", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_power.xml", -1, -1),
    )) }

internal val Res.drawable.solar_qr_code: DrawableResource by 
    lazy { DrawableResource("drawable:solar_qr_code", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_qr_code.xml", -1, -1),
    )) }

internal val Res.drawable.solar_refresh: DrawableResource by 
    lazy { DrawableResource("drawable:solar_refresh", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_refresh.xml", -1, -1),
    )) }

internal val Res.drawable.solar_refresh_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_refresh_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_refresh_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_restart_circle: DrawableResource by 
    lazy { DrawableResource("drawable:solar_restart_circle", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_restart_circle.xml", -1, -1),
    )) }

internal val Res.drawable.solar_routing: DrawableResource by 
    lazy { DrawableResource("drawable:solar_routing", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_routing.xml", -1, -1),
    )) }

internal val Res.drawable.solar_scanner: DrawableResource by 
    lazy { DrawableResource("drawable:solar_scanner", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_scanner.xml", -1, -1),
    )) }

internal val Res.drawable.solar_server: DrawableResource by 
    lazy { DrawableResource("drawable:solar_server", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_server.xml", -1, -1),
    )) }

internal val Res.drawable.solar_server_line: DrawableResource by 
    lazy { DrawableResource("drawable:solar_server_line", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_server_line.xml", -1, -1),
    )) }

internal val Res.drawable.solar_settings: DrawableResource by 
    lazy { DrawableResource("drawable:solar_settings", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_settings.xml", -1, -1),
    )) }

internal val Res.drawable.solar_settings_minimalistic: DrawableResource by 
    lazy { DrawableResource("drawable:solar_settings_minimalistic", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_settings_minimalistic.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_check: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_check", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_check.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_cross: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_cross", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_cross.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_keyhole: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_keyhole", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_keyhole.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_keyhole_minimalistic: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_keyhole_minimalistic", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_keyhole_minimalistic.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_user: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_user", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_user.xml", -1, -1),
    )) }

internal val Res.drawable.solar_shield_warning: DrawableResource by 
    lazy { DrawableResource("drawable:solar_shield_warning", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_shield_warning.xml", -1, -1),
    )) }

internal val Res.drawable.solar_socket: DrawableResource by 
    lazy { DrawableResource("drawable:solar_socket", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_socket.xml", -1, -1),
    )) }

internal val Res.drawable.solar_square_arrow_right_up: DrawableResource by 
    lazy { DrawableResource("drawable:solar_square_arrow_right_up", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_square_arrow_right_up.xml", -1, -1),
    )) }

internal val Res.drawable.solar_star_fall_minimalistic: DrawableResource by 
    lazy { DrawableResource("drawable:solar_star_fall_minimalistic", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_star_fall_minimalistic.xml", -1, -1),
    )) }

/**
 * The set holds one ItemResource with no qualifiers, so the resolver has nothing to choose between
 * in any environment. Supporting a variant, for example for another theme or density, would mean
 * adding another ResourceItem carrying qualifiers to this set.
 */
internal val Res.drawable.solar_tuning: DrawableResource by 
    lazy { DrawableResource("drawable:solar_tuning", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_tuning.xml", -1, -1),
    )) }

/**
 * solar_ufo_2 keeps its numeric suffix in the id, the path and the collector key alike, just as
 * solar_pie_chart_3 does above.
 */
internal val Res.drawable.solar_ufo_2: DrawableResource by 
    lazy { DrawableResource("drawable:solar_ufo_2", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_ufo_2.xml", -1, -1),
    )) }

internal val Res.drawable.solar_upload: DrawableResource by 
    lazy { DrawableResource("drawable:solar_upload", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_upload.xml", -1, -1),
    )) }

internal val Res.drawable.solar_user: DrawableResource by 
    lazy { DrawableResource("drawable:solar_user", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_user.xml", -1, -1),
    )) }

internal val Res.drawable.solar_verified_check: DrawableResource by 
    lazy { DrawableResource("drawable:solar_verified_check", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_verified_check.xml", -1, -1),
    )) }

/**
 * This is the last accessor before the collector. A new drawable needs both a property in this
 * pattern and a put line in the function below. With only the property, name-based lookups through
 * the collected map will not find it.
 */
internal val Res.drawable.solar_wi_fi_router: DrawableResource by 
    lazy { DrawableResource("drawable:solar_wi_fi_router", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/solar_wi_fi_router.xml", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key and the id are related like this: the key "ap_wifi_devices" maps to the object whose
  // id is "drawable:ap_wifi_devices". In other words, the key is the id with its first nine
  // characters, "drawable:", removed.
  map.put("ap_wifi_devices", Res.drawable.ap_wifi_devices)
  map.put("ap_wifi_dots", Res.drawable.ap_wifi_dots)
  // The keys are plain string literals, separate from the property names. They agree only because
  // each line writes both, so renaming a property also means editing its key here by hand.
  map.put("logo", Res.drawable.logo)
  map.put("solar_add_circle", Res.drawable.solar_add_circle)
  map.put("solar_alt_arrow_left", Res.drawable.solar_alt_arrow_left)
  map.put("solar_alt_arrow_right", Res.drawable.solar_alt_arrow_right)
  map.put("solar_arrow_down", Res.drawable.solar_arrow_down)
  map.put("solar_arrow_right", Res.drawable.solar_arrow_right)
  map.put("solar_arrow_right_up", Res.drawable.solar_arrow_right_up)
  map.put("solar_arrow_up", Res.drawable.solar_arrow_up)
  map.put("solar_bell", Res.drawable.solar_bell)
  map.put("solar_bell_outline", Res.drawable.solar_bell_outline)
  map.put("solar_bolt", Res.drawable.solar_bolt)
  map.put("solar_bolt_circle", Res.drawable.solar_bolt_circle)
  map.put("solar_box", Res.drawable.solar_box)
  map.put("solar_branching_paths_up", Res.drawable.solar_branching_paths_up)
  map.put("solar_chat_round", Res.drawable.solar_chat_round)
  map.put("solar_check_circle", Res.drawable.solar_check_circle)
  map.put("solar_check_read", Res.drawable.solar_check_read)
  map.put("solar_close_circle", Res.drawable.solar_close_circle)
  map.put("solar_code_square", Res.drawable.solar_code_square)
  // Insertion order follows the alphabetical order of these lines. Whether that order survives
  // depends on the map the caller passes: a LinkedHashMap keeps it and a HashMap does not.
  map.put("solar_compass", Res.drawable.solar_compass)
  map.put("solar_copy", Res.drawable.solar_copy)
  map.put("solar_cpu", Res.drawable.solar_cpu)
  map.put("solar_danger_triangle", Res.drawable.solar_danger_triangle)
  map.put("solar_dialog", Res.drawable.solar_dialog)
  map.put("solar_document_text", Res.drawable.solar_document_text)
  map.put("solar_download", Res.drawable.solar_download)
  map.put("solar_eye", Res.drawable.solar_eye)
  map.put("solar_eye_closed", Res.drawable.solar_eye_closed)
  map.put("solar_forbidden_circle", Res.drawable.solar_forbidden_circle)
  map.put("solar_gift", Res.drawable.solar_gift)
  map.put("solar_global", Res.drawable.solar_global)
  map.put("solar_hand_stars", Res.drawable.solar_hand_stars)
  map.put("solar_hashtag", Res.drawable.solar_hashtag)
  // Each key is the exact property name, and map lookups match whole strings exactly. A caller
  // that asks for a different spelling or case gets null from get.
  map.put("solar_home_smile_angle", Res.drawable.solar_home_smile_angle)
  map.put("solar_info_circle", Res.drawable.solar_info_circle)
  map.put("solar_letter", Res.drawable.solar_letter)
  map.put("solar_link", Res.drawable.solar_link)
  map.put("solar_lock_keyhole", Res.drawable.solar_lock_keyhole)
  map.put("solar_magnifer", Res.drawable.solar_magnifer)
  map.put("solar_map_arrow_square", Res.drawable.solar_map_arrow_square)
  map.put("solar_map_point", Res.drawable.solar_map_point)
  map.put("solar_notes", Res.drawable.solar_notes)
  map.put("solar_pie_chart", Res.drawable.solar_pie_chart)
  // If two puts ever shared a key, the later one would win without any signal. The value that put
  // returns is ignored, and no check runs before the call.
  map.put("solar_pie_chart_3", Res.drawable.solar_pie_chart_3)
  map.put("solar_plug_circle", Res.drawable.solar_plug_circle)
  map.put("solar_power", Res.drawable.solar_power)
  map.put("solar_qr_code", Res.drawable.solar_qr_code)
  map.put("solar_refresh", Res.drawable.solar_refresh)
  map.put("solar_refresh_circle", Res.drawable.solar_refresh_circle)
  map.put("solar_restart_circle", Res.drawable.solar_restart_circle)
  map.put("solar_routing", Res.drawable.solar_routing)
  map.put("solar_scanner", Res.drawable.solar_scanner)
  // solar_server and solar_server_line on the next line are separate keys. One being a prefix of
  // the other has no effect, because map keys match whole strings exactly.
  map.put("solar_server", Res.drawable.solar_server)
  map.put("solar_server_line", Res.drawable.solar_server_line)
  map.put("solar_settings", Res.drawable.solar_settings)
  map.put("solar_settings_minimalistic", Res.drawable.solar_settings_minimalistic)
  map.put("solar_shield_check", Res.drawable.solar_shield_check)
  map.put("solar_shield_cross", Res.drawable.solar_shield_cross)
  map.put("solar_shield_keyhole", Res.drawable.solar_shield_keyhole)
  map.put("solar_shield_keyhole_minimalistic", Res.drawable.solar_shield_keyhole_minimalistic)
  map.put("solar_shield_user", Res.drawable.solar_shield_user)
  map.put("solar_shield_warning", Res.drawable.solar_shield_warning)
  map.put("solar_socket", Res.drawable.solar_socket)
  map.put("solar_square_arrow_right_up", Res.drawable.solar_square_arrow_right_up)
  map.put("solar_star_fall_minimalistic", Res.drawable.solar_star_fall_minimalistic)
  map.put("solar_tuning", Res.drawable.solar_tuning)
  // Reading solar_ufo_2 here creates that object if no earlier code has read the property. If it
  // has already been read, the same instance is stored.
  map.put("solar_ufo_2", Res.drawable.solar_ufo_2)
  map.put("solar_upload", Res.drawable.solar_upload)
  map.put("solar_user", Res.drawable.solar_user)
  map.put("solar_verified_check", Res.drawable.solar_verified_check)
  // This is the last put. The function returns nothing, so the caller sees the result only through
  // the map it passed in.
  map.put("solar_wi_fi_router", Res.drawable.solar_wi_fi_router)
}
