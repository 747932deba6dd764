// Stand-in for the app's store backend, written from the app's calls: the XML files and WebView HTML pages.
import java.time.LocalDate;
import java.util.List;

final class Pages {
    private Pages() {
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String xml(String root, StringBuilder items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n" + items + "</" + root + ">\n";
    }

    private static void item(StringBuilder sb, String tag, String... kv) {
        sb.append("  <").append(tag).append(">");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append("<").append(kv[i]).append(">").append(esc(kv[i + 1])).append("</").append(kv[i]).append(">");
        }
        sb.append("</").append(tag).append(">\n");
    }

    static String categoryOne(Store s) {
        StringBuilder sb = new StringBuilder();
        for (Store.Category c : s.tops) item(sb, "catalog_big_list_item", "code", c.code, "name", c.name, "thumb_url", c.thumb);
        return xml("catalog_big_list", sb);
    }

    static String tvTable(List<Store.Slot> slots) {
        StringBuilder sb = new StringBuilder();
        for (Store.Slot t : slots) {
            Store.Product p = t.product();
            item(sb, "tv_guide_list_item", "code", p.code, "time", t.time(), "name", p.name,
                    "product_price", Store.money(p.price), "product_jifen", String.valueOf(p.jifen), "thumb_url", p.thumb);
        }
        return xml("tv_guide_list", sb);
    }

    static String upgrade() {
        StringBuilder sb = new StringBuilder();
        for (String[] kv : new String[][] {{"name", "StoreApp"}, {"publish_lastVersionCode", "1"}, {"publish_version", "1.0"},
                {"publish_apk", Store.APK}, {"publish_lastVersioinfo", "当前已是最新版本"}, {"publish_mustupdate", "false"},
                {"publish_date", LocalDate.now().toString()}}) {
            sb.append("  <").append(kv[0]).append(">").append(esc(kv[1])).append("</").append(kv[0]).append(">\n");
        }
        return xml("update", sb);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px;color:#333}img{max-width:100%;display:block;margin:6px 0}"
                + "li{margin:6px 0}.price{color:#d00}.c{border-bottom:1px solid #ddd;padding:6px 0}</style>"
                + "</head><body>\n" + body + "</body></html>\n";
    }

    static String productText(Store.Product p) {
        StringBuilder sb = new StringBuilder();
        sb.append("<h3>").append(esc(p.name)).append("</h3>\n<ul>\n");
        sb.append("<li>品牌：").append(esc(p.brand)).append("</li>\n");
        sb.append("<li>商品编号：").append(p.code).append("</li>\n");
        sb.append("<li>价格：<span class=\"price\">￥").append(Store.money(p.price)).append("</span>（市场价 ￥")
                .append(Store.money(p.market)).append("）</li>\n");
        sb.append("<li>积分：").append(p.jifen).append("</li>\n");
        sb.append("<li>分类：").append(esc(p.cat.parent.name)).append(" / ").append(esc(p.cat.name)).append("</li>\n");
        StringBuilder specs = new StringBuilder();
        for (Store.Spec s : p.specs) specs.append(specs.length() > 0 ? "、" : "").append(esc(s.name));
        sb.append("<li>规格：").append(specs.length() > 0 ? specs : "无").append("</li>\n");
        sb.append("<li>赠品：").append(p.gift.isEmpty() ? "无" : esc(p.gift)).append("</li>\n</ul>\n");
        return html(p.name, sb.toString());
    }

    static String productPic(Store.Product p) {
        StringBuilder sb = new StringBuilder("<h3>" + esc(p.name) + "</h3>\n");
        for (String img : p.imgs) sb.append("<img src=\"").append(esc(img)).append("\" alt=\"").append(esc(p.name)).append("\">\n");
        return html(p.name, sb.toString());
    }

    private static final String[] COMMENTS = {"质量很好，和电视上介绍的一样。", "物流很快，包装完好。", "性价比高，推荐购买。",
            "家里老人很喜欢。", "用了一段时间，效果不错。", "客服态度好，有问必答。"};

    static String comments(Store.Product p) {
        StringBuilder sb = new StringBuilder("<h3>" + esc(p.name) + " 的评价</h3>\n");
        int start = Math.floorMod(p.code.hashCode(), COMMENTS.length);
        for (int i = 0; i < 3; i++) {
            String who = "138****" + String.format("%04d", Math.floorMod(p.code.hashCode() * (i + 7), 10000));
            sb.append("<div class=\"c\"><b>").append(who).append("</b> ")
                    .append(p.created.plusDays(i + 1)).append("<br>")
                    .append(esc(COMMENTS[(start + i) % COMMENTS.length])).append("</div>\n");
        }
        return html(p.name, sb.toString());
    }

    static String event(Store.Banner b) {
        StringBuilder sb = new StringBuilder();
        sb.append("<script>function go(e){window.android.callAndroid(e.getAttribute('data-code'),")
                .append("e.getAttribute('data-name'),e.getAttribute('data-price'));return false;}</script>\n");
        sb.append("<img src=\"").append(esc(b.pic)).append("\" alt=\"\">\n<h3>").append(esc(b.title)).append("</h3>\n<ul>\n");
        for (Store.Product p : b.products) {
            sb.append("<li><a href=\"#\" onclick=\"return go(this)\" data-code=\"").append(p.code)
                    .append("\" data-name=\"").append(esc(p.name)).append("\" data-price=\"").append(Store.money(p.price))
                    .append("\">").append(esc(p.name)).append(" <span class=\"price\">￥").append(Store.money(p.price))
                    .append("</span></a></li>\n");
        }
        sb.append("</ul>\n<p><a href=\"").append(Store.APK).append("\">下载客户端</a></p>\n");
        return html(b.title, sb.toString());
    }

    static String notFound() {
        return html("404", "<p>页面不存在</p>\n");
    }
}
