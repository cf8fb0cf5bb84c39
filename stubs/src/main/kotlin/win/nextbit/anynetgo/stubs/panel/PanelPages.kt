// The panel stand-in's web pages (the operator's user panel and its plugin pages) as plain HTML, rendered from the
// server's state for the account a ticket was minted for. `lang` picks Chinese or English text, `theme` the colours,
// `embed` hides the page's own header (the app draws its own).
package win.nextbit.anynetgo.stubs.panel

import java.time.Instant
import java.time.ZoneId

/** What a page shows: the site, the ticket's account, and the request's look. */
internal class PageView(
    val site: SiteData, val account: Account, val invited: Int, val notices: List<Pair<Long, NoticeData>>,
    val lang: String, val theme: String, val embed: Boolean,
)

internal object PanelPages {
    private val TITLES = mapOf(
        "panel" to ("用户中心" to "User center"), "home" to ("更多服务" to "More services"),
        "support" to ("在线客服" to "Customer service"), "invite" to ("邀请返利" to "Invite friends"),
        "invite_code" to ("邀请码" to "Invite code"), "traffic" to ("我的流量" to "My traffic"), "shop" to ("商店" to "Shop"),
        "overview" to ("概述" to "Overview"), "notices" to ("公告" to "Notices"),
    )

    /** The page [page] ("panel", "home" = plugin index, or a plugin page id); [ticket] is carried on index links. */
    fun render(v: PageView, page: String, ticket: String): String {
        fun t(zh: String, en: String) = if (v.lang.startsWith("en")) en else zh
        val a = v.account
        val usage = "<p class=\"bar\"><span style=\"width:${(a.usedBytes * 100 / a.totalBytes.coerceAtLeast(1)).coerceIn(0, 100)}%\"></span></p>" +
            "<p>${t("已用", "Used")} ${gb(a.usedBytes)} / ${gb(a.totalBytes)}</p>"
        val overview = "<p>${esc(a.email)}</p><p>${t("套餐", "Plan")}: ${esc(a.plan)}</p>$usage<p>${t("到期时间", "Expires")}: ${day(a.expiresAt)}</p>"
        val body = when (page) {
            "panel", "overview" -> overview
            "traffic" -> usage + "<p>${t("剩余", "Left")} ${gb((a.totalBytes - a.usedBytes).coerceAtLeast(0))}</p>"
            "notices" -> v.notices.sortedByDescending { it.first }.joinToString("") { (at, n) ->
                "<article><h2>${esc(n.title)}</h2><time>${day(at)}</time><p>${esc(n.body)}</p></article>"
            }
            "invite", "invite_code" -> "<p>${t("我的邀请码", "My invite code")}: <b>${esc(a.inviteCode)}</b></p>" +
                "<p>${t("已邀请", "Invited")}: ${v.invited}</p>"
            "shop" -> v.site.plans.joinToString("", "<ul>", "</ul>") { "<li>${esc(it.name)} · ${gb(it.totalBytes)} · ${it.days} ${t("天", "days")} · ${esc(it.price)}</li>" }
            "support" -> "<p>${t("客服在线时间 09:00–21:00，回复将发送到", "Support is online 09:00–21:00; replies go to")} ${esc(a.email)}</p>"
            "home" -> v.site.pages.joinToString("", "<ul>", "</ul>") {
                "<li><a href=\"$it?ticket=$ticket&theme=${v.theme}&lang=${esc(v.lang)}\">${title(it, ::t)}</a></li>"
            }
            else -> ""
        }
        return html(v.lang, v.theme, v.embed, v.site.name, title(page, ::t), body)
    }

    /** The page shown for a refused ticket (403) or an unknown page (404). */
    fun error(status: Int, lang: String, theme: String): String {
        val en = lang.startsWith("en")
        val text = when (status) {
            403 -> if (en) "This link is invalid or has expired. Please open it again from the app." else "链接无效或已过期，请从 App 重新打开。"
            else -> if (en) "Page not found." else "页面不存在。"
        }
        return html(lang, theme, false, "", if (en) "Unavailable" else "无法打开", "<p>$text</p>")
    }

    private fun title(id: String, t: (String, String) -> String) = TITLES[id]?.let { t(it.first, it.second) } ?: esc(id)

    private fun html(lang: String, theme: String, embed: Boolean, site: String, title: String, body: String) =
        """<!DOCTYPE html><html lang="${esc(lang)}" class="$theme${if (embed) " embed" else ""}"><head><meta charset="utf-8">""" +
            """<meta name="viewport" content="width=device-width,initial-scale=1"><title>${esc(title)}</title><style>""" +
            "body{font-family:sans-serif;margin:0;padding:16px;background:#fff;color:#111}" +
            "html.dark body{background:#111827;color:#f3f4f6}html.embed header{display:none}" +
            ".bar{height:8px;background:#e5e7eb;border-radius:4px}.bar span{display:block;height:8px;background:#2563eb;border-radius:4px}" +
            "</style></head><body><header>${esc(site)}</header><main><h1>${esc(title)}</h1>$body</main></body></html>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun gb(bytes: Long) = "%.2f GB".format(bytes / 1073741824.0)
    private fun day(epoch: Long) = Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}
