// Stand-in for the app's store backend, written from the app's calls: the endpoints, each answered from the state.
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

final class Api {
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private final Store s;

    Api(Store s) {
        this.s = s;
    }

    void register(StoreServer.Router r) {
        // account
        r.add("/appUser/login", this::login);
        r.add("/appUser/loginOut", this::loginOut);
        r.add("/sms/registerActive", this::registerActive);
        r.add("/appUser/MobileRegister", this::mobileRegister);
        r.add("/appUser/activate_new", this::activate);
        r.add("/appUser/change_pw", this::changePw);
        r.add("/appUser/change_email", this::changeEmail);
        r.add("/sms/appActive", this::appActive);
        r.add("/appUser/quickUser", this::quickUser);
        // catalog and product
        r.add("/app/product/categoryOne.xml", q -> StoreServer.Res.xml(Pages.categoryOne(s)));
        r.add("/app/categoryTwo/*", this::categoryTwo);
        r.add("/app/productList/*/*/*", this::productList);
        r.add("/app/search", this::search);
        r.add("/app/productBaseInfo/*", this::baseInfo);
        r.add("/app/productStockByArea/*", this::stock);
        r.add("/app/productInfo/*/*", this::productInfo);
        r.add("/app/productComment/*", this::productComment);
        r.add("/app/productVideo/*", this::video);
        r.add("/app/productIsExist", this::isExist);
        r.add("/app/recommendProduct", this::recommend);
        // cart and orders
        r.add("/appOrder/cartSize", this::cartSize);
        r.add("/appOrder/cart", this::cart);
        r.add("/appOrder/cartAdd", this::cartAdd);
        r.add("/appOrder/cartChange", this::cartChange);
        r.add("/appOrder/input", this::input);
        r.add("/appOrder/confirm", this::confirm);
        r.add("/appHome/order", this::orders);
        r.add("/appHome/order_view", this::orderView);
        // addresses, board, balances
        r.add("/appHome/address", this::addresses);
        r.add("/appHome/addressAdd", this::addressAdd);
        r.add("/appHome/addressDel", this::addressDel);
        r.add("/appHome/boardWrite", this::boardWrite);
        r.add("/appHome/myBoard", this::myBoard);
        r.add("/appHome/board", this::board);
        r.add("/appHome/jifen", q -> balance(q, u -> String.valueOf(u.jifen)));
        r.add("/appHome/zancunkuan", q -> balance(q, u -> Store.money(u.zancunkuan)));
        r.add("/appHome/chuzhijin", q -> balance(q, u -> Store.money(u.chuzhijin)));
        r.add("/appHome/lijin", this::lijin);
        // home page
        r.add("/app/textAd", this::textAd);
        r.add("/app/dalunbo", this::dalunbo);
        r.add("/event/*", this::eventPage);
        r.add("/app/eventProduct/*", this::eventProduct);
        r.add("/app/tvNowProduct/*", this::tvNow);
        r.add("/client-indexLimitBuyProduct.html", this::limitBuy);
        r.add("/client-indexHotProduct.html", q -> hot(false));
        r.add("/client-indexHotProduct.html0", q -> hot(true));
        r.add("/app/hotProduct/*/sales_amount", q -> salesAmount(false));
        r.add("/app/hotProduct/*/sales_amount0", q -> salesAmount(true));
        r.add("/app/newProduct", q -> list(s.sorted(Comparator.comparing((Store.Product p) -> p.created).reversed()).subList(0, 10)));
        // TV
        r.add("/app/tvFlash", this::tvFlash);
        r.add("/app/tvFlash/*", this::tvFlash);
        r.add("/app/tvTable/*/*", this::tvTable);
        r.add("/app/tvShow", this::tvShow);
        r.add("/app/tvHotProduct", q -> list(top(s.tvProducts(), Comparator.comparingInt((Store.Product p) -> p.sales).reversed(), 10)));
        r.add("/app/tvHotProductYesterday", this::tvYesterday);
        r.add("/app/tvNewProduct", q -> list(top(s.tvProducts(), Comparator.comparing((Store.Product p) -> p.created).reversed(), 10)));
        r.add("/app/tvAllProduct/*", q -> list(Store.page(s.tvProducts(), q.page(q.seg(2)))));
        // update check
        r.add("/app/upgrade/StoreApp.xml", q -> StoreServer.Res.xml(Pages.upgrade()));
    }

    // ---- envelope and item helpers ----

    private static StoreServer.Res answer(String success, String message, Object... kv) {
        Map<String, Object> m = Json.obj("success", success, "message", message);
        m.putAll(Json.obj(kv));
        return StoreServer.Res.json(m);
    }

    private static StoreServer.Res ok(String message, Object... kv) {
        return answer("true", message, kv);
    }

    private static StoreServer.Res fail(String message, Object... kv) {
        return answer("false", message, kv);
    }

    private static StoreServer.Res noUser() {
        return fail("用户不存在，请重新登录");
    }

    /** The five keys of every product list. */
    private static Map<String, Object> brief(Store.Product p) {
        return Json.obj("code", p.code, "name", p.name, "product_price", Store.money(p.price),
                "product_jifen", String.valueOf(p.jifen), "thumb_url", p.thumb);
    }

    private static StoreServer.Res list(List<Store.Product> products) {
        return ok("", "result", products.stream().map(Api::brief).toList());
    }

    private static List<Store.Product> top(List<Store.Product> ps, Comparator<Store.Product> order, int n) {
        return ps.stream().sorted(order.thenComparing(p -> p.code)).limit(n).toList();
    }

    private static String clean(String v) {
        return v.equals("null") ? "" : v.replace('#', ' ');
    }

    // ---- account ----

    private StoreServer.Res login(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return fail("用户不存在");
        if (u.pw == null || !u.pw.equalsIgnoreCase(r.p("pw"))) return fail("密码错误");
        return ok("登录成功", "userInfo", Json.obj("username", u.username, "email", u.email, "mobile", u.mobile,
                "sex", u.sex, "birthday", u.birthday, "grade", u.grade));
    }

    private StoreServer.Res loginOut(StoreServer.Req r) {
        return s.user(r.p("userid")) == null ? noUser() : ok("退出成功");
    }

    private StoreServer.Res registerActive(StoreServer.Req r) {
        String mobile = r.p("mobile");
        if (!MOBILE.matcher(mobile).matches()) return fail("手机号码格式不正确");
        if (s.user(mobile) != null) return fail("该手机号已注册");
        s.issueCode(mobile);
        return ok("发送成功!");
    }

    private StoreServer.Res mobileRegister(StoreServer.Req r) {
        String mobile = r.p("mobile"), pw = r.p("pw");
        if (!MOBILE.matcher(mobile).matches()) return fail("手机号码格式不正确");
        if (s.user(mobile) != null) return fail("该手机号已注册");
        if (pw.isEmpty() || !pw.equalsIgnoreCase(r.p("pw2"))) return fail("两次输入的密码不一致");
        if (!s.checkCode(mobile, r.p("vcode"))) return fail("验证码错误");
        s.newUser(mobile, "用户" + mobile.substring(7), pw.toLowerCase());
        return ok("注册成功，请登录");
    }

    private StoreServer.Res activate(StoreServer.Req r) {
        String name = r.p("username"), tel = r.p("tel"), pw = r.p("pw");
        if (name.isEmpty() || !MOBILE.matcher(tel).matches()) return fail("请填写姓名和正确的手机号码");
        if (pw.isEmpty() || !pw.equalsIgnoreCase(r.p("pw2"))) return fail("两次输入的密码不一致");
        Store.User u = s.users.values().stream().filter(x -> x.userid.equals(tel) || x.mobile.equals(tel)).findFirst().orElse(null);
        if (u == null) {
            u = s.newUser(tel, name, null);
        } else if (!u.username.equals(name)) {
            return fail("姓名与手机号不符");
        }
        u.pw = pw.toLowerCase();
        return ok("激活成功，请用手机号登录");
    }

    private StoreServer.Res changePw(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        if (u.pw == null || !u.pw.equalsIgnoreCase(r.p("oldpw"))) return fail("原密码错误");
        String pw = r.p("pw");
        if (pw.isEmpty() || !pw.equalsIgnoreCase(r.p("pw2"))) return fail("两次输入的新密码不一致");
        u.pw = pw.toLowerCase();
        return ok("密码修改成功");
    }

    private StoreServer.Res changeEmail(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        String email = r.p("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
        u.email = email;
        return ok("邮箱修改成功");
    }

    private StoreServer.Res appActive(StoreServer.Req r) {
        String mobile = r.p("mobile");
        if (!MOBILE.matcher(mobile).matches()) return fail("手机号码格式不正确");
        s.issueCode(mobile);
        return ok("发送成功!");
    }

    private StoreServer.Res quickUser(StoreServer.Req r) {
        String phone = r.p("phone_mob");
        if (!MOBILE.matcher(phone).matches() || !s.checkCode(phone, r.p("vcode"))) return fail("验证失败", "userid", "");
        Store.User u = s.users.values().stream().filter(x -> x.userid.equals(phone) || x.mobile.equals(phone)).findFirst().orElse(null);
        if (u == null) {
            String name = clean(r.p("consignee"));
            u = s.newUser(phone, name.isEmpty() ? "用户" + phone.substring(7) : name, null);
        }
        return ok("验证成功", "userid", u.userid);
    }

    // ---- catalog and product ----

    private StoreServer.Res categoryTwo(StoreServer.Req r) {
        Store.Category c = s.categories.get(r.seg(2));
        if (c == null || c.parent != null) return fail("分类不存在", "result", List.of());
        return ok("", "result", c.subs.stream().map(x -> Json.obj("code", x.code, "name", x.name)).toList());
    }

    private static Comparator<Store.Product> order(String sort) {
        return switch (sort) {
            case "new" -> Comparator.comparing(p -> p.created);
            case "price0" -> Comparator.comparingLong((Store.Product p) -> p.price).reversed();
            case "price" -> Comparator.comparingLong(p -> p.price);
            case "sales" -> Comparator.comparingInt((Store.Product p) -> p.sales).reversed();
            case "sales0" -> Comparator.comparingInt(p -> p.sales);
            default -> Comparator.comparing((Store.Product p) -> p.created).reversed(); // new0
        };
    }

    private StoreServer.Res productList(StoreServer.Req r) {
        Store.Category c = s.categories.get(r.seg(2));
        if (c == null) return fail("分类不存在", "result", List.of());
        List<Store.Product> all = s.sorted(order(r.seg(3))).stream().filter(p -> p.cat == c || p.cat.parent == c).toList();
        return list(Store.page(all, r.page(r.seg(4))));
    }

    private StoreServer.Res search(StoreServer.Req r) {
        String kw = r.p("keyword").toLowerCase();
        List<Store.Product> all = s.products.values().stream().filter(p -> p.name.toLowerCase().contains(kw)).toList();
        return list(Store.page(all, r.page(r.p("page"))));
    }

    private StoreServer.Res baseInfo(StoreServer.Req r) {
        Store.Product p = s.products.get(r.seg(2));
        if (p == null) return fail("商品不存在");
        return ok("", "product_info", Json.obj("product_brand", p.brand, "product_name", p.name,
                "product_price", Store.money(p.price), "product_jifen", String.valueOf(p.jifen), "product_gift", p.gift,
                "product_imgs", p.imgs,
                "product_spec", p.specs.stream().map(x -> Json.obj("spec_code", x.code, "spec_name", x.name)).toList()));
    }

    private StoreServer.Res stock(StoreServer.Req r) {
        if (r.seg(2).equals("-1")) return ok("", "stock_arr", "");
        Store.Spec spec = s.specs.get(r.seg(2));
        return spec == null ? fail("规格不存在", "stock_arr", "") : ok("", "stock_arr", spec.stock);
    }

    private StoreServer.Res productInfo(StoreServer.Req r) {
        Store.Product p = s.products.get(r.seg(2));
        if (p == null) return StoreServer.Res.text(404, "text/html", Pages.notFound());
        return StoreServer.Res.html(r.seg(3).equals("pic") ? Pages.productPic(p) : Pages.productText(p));
    }

    private StoreServer.Res productComment(StoreServer.Req r) {
        Store.Product p = s.products.get(r.seg(2));
        return p == null ? StoreServer.Res.text(404, "text/html", Pages.notFound()) : StoreServer.Res.html(Pages.comments(p));
    }

    private StoreServer.Res video(StoreServer.Req r) {
        Store.Product p = s.products.get(r.seg(2));
        if (p == null) return fail("商品不存在", "video_url", "");
        return ok(p.video.isEmpty() ? "暂无视频信息" : "", "video_url", p.video);
    }

    private StoreServer.Res isExist(StoreServer.Req r) {
        String code = r.p("barcode");
        for (Store.Product p : s.products.values()) {
            if (p.barcode.equals(code)) return ok("", "result", p.code, "name", p.name, "product_price", Store.money(p.price));
        }
        return fail("没有找到该商品", "result", "");
    }

    private StoreServer.Res recommend(StoreServer.Req r) {
        List<Store.Product> ps = top(new ArrayList<>(s.products.values()),
                Comparator.comparingLong((Store.Product p) -> p.market - p.price).reversed(), 8);
        return ok("", "result", ps.stream().map(p -> {
            Map<String, Object> m = brief(p);
            m.put("product_market_price", Store.money(p.market));
            return m;
        }).toList());
    }

    // ---- cart and orders ----

    private static long sum(List<Store.CartLine> lines) {
        return lines.stream().mapToLong(l -> l.product.price * l.qty).sum();
    }

    private static long shipping(long sum) {
        return sum == 0 || sum >= 9900 ? 0 : 1000;
    }

    private static Map<String, Object> line(Store.CartLine l) {
        return Json.obj("cart_id", l.id, "product_id", l.product.code, "product_name", l.product.name,
                "product_price", Store.money(l.product.price), "product_jifen", String.valueOf(l.product.jifen),
                "product_spec", l.spec == null ? "无" : l.spec.name, "quantity", String.valueOf(l.qty),
                "thumb_url", l.product.thumb);
    }

    /** The user's cart lines named in buy_products ("id1,id2", maybe with a leading comma). */
    private static List<Store.CartLine> chosen(Store.User u, String buyProducts) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : buyProducts.split(",")) if (!id.isBlank()) ids.add(id.trim());
        List<Store.CartLine> out = new ArrayList<>();
        for (String id : ids) u.cart.stream().filter(l -> l.id.equals(id)).findFirst().ifPresent(out::add);
        return out;
    }

    private StoreServer.Res cartSize(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        return u == null ? noUser() : ok("", "result", u.cart.size());
    }

    private StoreServer.Res cart(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        long sum = sum(u.cart);
        return ok("", "result", Json.obj("cart_count", u.cart.size(), "sum_price", Store.money(sum),
                "shipping_fee", Store.money(shipping(sum)), "products", u.cart.stream().map(Api::line).toList()));
    }

    private StoreServer.Res cartAdd(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        Store.Product p = s.products.get(r.p("product_sku"));
        if (p == null) return fail("商品不存在");
        String specId = r.p("spec_id");
        Store.Spec spec;
        if (specId.isEmpty() || specId.equals("-1")) {
            spec = p.specs.isEmpty() ? null : p.specs.get(0);
        } else {
            spec = p.specs.stream().filter(x -> x.code.equals(specId)).findFirst().orElse(null);
            if (spec == null) return fail("商品规格不存在");
        }
        if (spec != null && spec.stock.isEmpty()) return fail("该规格暂时缺货");
        int qty;
        try {
            qty = Integer.parseInt(r.p("qty"));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty < 1) return fail("购买数量不正确");
        Store.CartLine line = u.cart.stream().filter(l -> l.product == p && l.spec == spec).findFirst().orElse(null);
        if (line == null) {
            line = new Store.CartLine();
            line.id = s.newId();
            line.product = p;
            line.spec = spec;
            u.cart.add(line);
        }
        line.qty += qty;
        return ok("已加入购物车", "cart_id", line.id);
    }

    private StoreServer.Res cartChange(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        Store.CartLine line = u.cart.stream().filter(l -> l.id.equals(r.p("cart_id"))).findFirst().orElse(null);
        if (line == null) return fail("购物车中没有该商品");
        int qty;
        try {
            qty = Integer.parseInt(r.p("qty"));
        } catch (NumberFormatException e) {
            return fail("购买数量不正确");
        }
        if (qty < 0) return fail("购买数量不正确");
        if (qty == 0) {
            u.cart.remove(line);
            return ok("删除成功");
        }
        line.qty = qty;
        return ok("修改成功");
    }

    private StoreServer.Res input(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        List<Store.CartLine> lines = chosen(u, r.p("buy_products"));
        if (lines.isEmpty()) return fail("请选择要结算的商品");
        long sum = sum(lines);
        boolean neigou = u.neigou.equals("1");
        return ok("", "result", Json.obj("sum_price", Store.money(sum), "shipping_fee", Store.money(shipping(sum)),
                "jifen", String.valueOf(u.jifen), "chuzhijin", Store.money(u.chuzhijin), "zancunkuan", Store.money(u.zancunkuan),
                "is_neigou", u.neigou,
                "lijin", u.coupons.stream().filter(c -> !c.used).map(c -> Json.obj("id", c.id, "amount", Store.money(c.amount))).toList(),
                "products", lines.stream().map(Api::line).toList(),
                "payment", List.of(Json.obj("payment_id", "1", "payment_code", "member", "payment_name", "会员账户支付")),
                "neigou_address", neigou ? s.neigouAddresses.stream().map(a -> Json.obj("id", a[0], "address", a[1])).toList() : List.of()));
    }

    private StoreServer.Res confirm(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        List<Store.CartLine> lines = chosen(u, r.p("buy_products"));
        if (lines.isEmpty()) return fail("购物车中没有要结算的商品");
        long chuzhijin = Store.fen(r.p("chuzhijin")), zancunkuan = Store.fen(r.p("zancunkuan")), jifenFen = Store.fen(r.p("jifen"));
        if (chuzhijin < 0 || zancunkuan < 0 || jifenFen < 0) return fail("抵扣金额格式不正确");
        long jifen = jifenFen / 100; // points; 1 point = 1 fen
        if (chuzhijin > u.chuzhijin) return fail("储值金余额不足");
        if (zancunkuan > u.zancunkuan) return fail("暂存款余额不足");
        if (jifen > u.jifen) return fail("积分不足");
        String lijin = r.p("lijin");
        Store.Coupon coupon = null;
        if (!lijin.isEmpty() && !lijin.equals("0") && !lijin.equals("null")) {
            coupon = u.coupons.stream().filter(c -> c.id.equals(lijin) && !c.used).findFirst().orElse(null);
            if (coupon == null) return fail("礼金不可用");
        }
        Store.Order o = new Store.Order();
        if (u.neigou.equals("1")) {
            String[] a = s.neigouAddresses.stream().filter(x -> x[0].equals(r.p("neigou_address_id"))).findFirst().orElse(null);
            if (a == null) return fail("请选择内购提货地址");
            o.consignee = u.username;
            o.address = a[1];
            o.phoneMob = u.mobile;
            o.phoneTel = "";
            o.zipcode = "";
        } else {
            o.consignee = clean(r.p("consignee"));
            o.address = (clean(r.p("region_name")) + " " + clean(r.p("region_address"))).trim();
            o.phoneMob = clean(r.p("phone_mob"));
            o.phoneTel = clean(r.p("phone_tel"));
            o.zipcode = clean(r.p("zipcode"));
            if (o.consignee.isEmpty() || o.address.isEmpty()) return fail("请填写收货地址");
        }
        long sum = sum(lines);
        o.shipping = shipping(sum);
        long due = sum + o.shipping;
        // Each balance pays at most what is still due, so nothing is spent beyond the order amount.
        if (coupon != null) {
            due -= Math.min(coupon.amount, due);
            coupon.used = true;
        }
        long used = Math.min(chuzhijin, due);
        u.chuzhijin -= used;
        due -= used;
        used = Math.min(zancunkuan, due);
        u.zancunkuan -= used;
        due -= used;
        used = Math.min(jifen, due);
        u.jifen -= used;
        due -= used;
        o.amount = due;
        o.id = s.newOrderId();
        o.date = Store.now();
        o.state = due > 0 ? "待付款" : "已付款";
        o.title = lines.get(0).product.name + (lines.size() > 1 ? " 等" + lines.size() + "件商品" : "");
        for (Store.CartLine l : lines) {
            Store.OrderLine ol = new Store.OrderLine();
            ol.name = l.product.name;
            ol.spec = l.spec == null ? "无" : l.spec.name;
            ol.price = l.product.price;
            ol.qty = l.qty;
            o.lines.add(ol);
        }
        u.orders.add(o);
        u.cart.removeAll(lines);
        return ok("订单提交成功", "result", o.id);
    }

    private StoreServer.Res orders(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        List<Store.Order> page = Store.page(Store.reversed(u.orders), r.page(r.p("page")));
        return ok("", "result", Json.obj("orders", page.stream().map(o -> Json.obj("order_id", o.id,
                "order_state", o.state, "order_date", o.date, "order_title", o.title)).toList()));
    }

    private StoreServer.Res orderView(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        Store.Order o = u.orders.stream().filter(x -> x.id.equals(r.p("order_id"))).findFirst().orElse(null);
        if (o == null) return fail("订单不存在");
        return ok("", "order_info", Json.obj("order_id", o.id, "order_date", o.date, "order_state", o.state,
                "consignee", o.consignee, "address", o.address, "zipcode", o.zipcode, "phone_mob", o.phoneMob,
                "phone_tel", o.phoneTel, "order_amount", Store.money(o.amount), "shipping_fee", Store.money(o.shipping),
                "order_product", o.lines.stream().map(l -> Json.obj("product_name", l.name, "product_spec", l.spec,
                        "product_price", Store.money(l.price), "quantity", String.valueOf(l.qty))).toList()));
    }

    // ---- addresses ----

    private StoreServer.Res addresses(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        return ok("", "result", u.addresses.stream().map(a -> Json.obj("address_id", a.id, "region_id", a.regionId,
                "consignee", a.consignee, "phone_mob", a.phoneMob, "region_name", a.regionName,
                "region_address", a.regionAddress, "phone_tel", a.phoneTel, "zipcode", a.zipcode)).toList());
    }

    private StoreServer.Res addressAdd(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        Store.Address a = new Store.Address();
        a.consignee = clean(r.p("consignee"));
        a.regionId = clean(r.p("region_id"));
        a.regionName = clean(r.p("region_name"));
        a.regionAddress = clean(r.p("region_address"));
        a.phoneMob = clean(r.p("phone_mob"));
        a.phoneTel = clean(r.p("phone_tel"));
        a.zipcode = clean(r.p("zipcode"));
        if (a.consignee.isEmpty() || a.regionName.isEmpty() || a.regionAddress.isEmpty() || a.phoneMob.isEmpty()) {
            return fail("请填写完整的收货信息");
        }
        a.id = s.newId();
        u.addresses.add(a);
        return ok("添加成功");
    }

    private StoreServer.Res addressDel(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        return u.addresses.removeIf(a -> a.id.equals(r.p("address_id"))) ? ok("删除成功") : fail("地址不存在");
    }

    // ---- board ----

    private StoreServer.Res boardWrite(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        if (r.p("thread_contents").isEmpty()) return fail("请输入咨询内容");
        Store.Post p = new Store.Post();
        p.id = s.newId();
        p.userid = u.userid;
        p.contents = r.p("thread_contents");
        p.phone = r.p("phone_mob");
        p.created = Store.now();
        p.replied = "";
        s.board.add(p);
        return ok("提交成功，请等待客服回复");
    }

    private static StoreServer.Res posts(List<Store.Post> posts, int page) {
        return ok("", "result", Json.obj("board_arr", Store.page(Store.reversed(posts), page).stream()
                .map(p -> Json.obj("id", p.id, "thread_contents", p.contents, "when_created", p.created,
                        "thread_reply_contents", p.reply, "when_replied", p.replied)).toList()));
    }

    private StoreServer.Res myBoard(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        return posts(s.board.stream().filter(p -> p.userid.equals(u.userid)).toList(), r.page(r.p("page")));
    }

    private StoreServer.Res board(StoreServer.Req r) {
        String kw = r.p("keyword");
        return posts(s.board.stream().filter(p -> p.contents.contains(kw)).toList(), r.page(r.p("page")));
    }

    // ---- balances and coupons ----

    private StoreServer.Res balance(StoreServer.Req r, Function<Store.User, String> value) {
        Store.User u = s.user(r.p("userid"));
        return u == null ? noUser() : ok("", "result", value.apply(u));
    }

    private StoreServer.Res lijin(StoreServer.Req r) {
        Store.User u = s.user(r.p("userid"));
        if (u == null) return noUser();
        return ok("", "result", u.coupons.stream().filter(c -> !c.used).map(c -> Json.obj("start_date", c.start.toString(),
                "end_date", c.end.toString(), "title", c.title, "size", Store.money(c.amount))).toList());
    }

    // ---- home page ----

    private StoreServer.Res textAd(StoreServer.Req r) {
        return ok("", "result", s.textAds.stream().map(t -> Json.obj("content", t)).toList());
    }

    private StoreServer.Res dalunbo(StoreServer.Req r) {
        return ok("", "result", s.banners.stream().map(b -> Json.obj("event_id", b.id, "event_title", b.title,
                "event_pic", b.pic, "event_url", "http://m.shop.example/event/" + b.id + ".html")).toList());
    }

    private Store.Banner banner(String id) {
        return s.banners.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
    }

    private StoreServer.Res eventPage(StoreServer.Req r) {
        Store.Banner b = banner(r.seg(1).replaceFirst("\\.html$", ""));
        return b == null ? StoreServer.Res.text(404, "text/html", Pages.notFound()) : StoreServer.Res.html(Pages.event(b));
    }

    private StoreServer.Res eventProduct(StoreServer.Req r) {
        Store.Banner b = banner(r.seg(2));
        return b == null ? fail("活动不存在", "result", List.of()) : list(b.products);
    }

    private StoreServer.Res tvNow(StoreServer.Req r) {
        String ch = r.seg(2);
        if (!ch.equals("1") && !ch.equals("2")) return fail("当前频道暂无直播商品");
        LocalDateTime now = LocalDateTime.now();
        for (Store.Slot t : s.tvTable(Integer.parseInt(ch), now.toLocalDate())) {
            if (!now.isBefore(t.start()) && now.isBefore(t.end())) {
                Store.Product p = t.product();
                return ok("", "product_info", Json.obj("name", p.name, "time", t.time(), "price", Store.money(p.price),
                        "jifen", String.valueOf(p.jifen), "code", p.code, "pic_url", p.thumb));
            }
        }
        return fail("当前频道暂无直播商品");
    }

    private StoreServer.Res limitBuy(StoreServer.Req r) {
        LocalDateTime now = LocalDateTime.now(), midnight = now.toLocalDate().atStartOfDay();
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < s.limitBuy.size(); i++) {
            Store.Product p = s.limitBuy.get(i);
            long price = p.price * 80 / 100 / 100 * 100; // 20% off, whole yuan
            // Every item but the last has started (the evening before, or earlier); the last starts
            // tomorrow at 10:00, so the app shows it greyed out with its start time. All end after today.
            LocalDateTime start = i == s.limitBuy.size() - 1 ? midnight.plusDays(1).plusHours(10) : midnight.minusHours(6).minusDays(i);
            items.add(Json.obj("code", p.code, "name", p.name,
                    "start_time", start.format(Store.DATE_TIME),
                    "endtime", midnight.plusDays(1).plusHours(12L * i).format(Store.DATE_TIME),
                    "time", now.format(Store.DATE_TIME), "market_price", Store.number(p.market), "price", Store.number(price),
                    "pic_url", p.thumb, "brief", "原价￥" + Store.money(p.price) + "，限时抢购价￥" + Store.money(price)));
        }
        return ok("", "product_info", items);
    }

    /** Home page reads product_info (top sellers, numbers); the hot-sale screen reads result ("0" = descending). */
    private StoreServer.Res hot(boolean descending) {
        List<Store.Product> hot = s.hot();
        List<Store.Product> ordered = descending ? hot : Store.reversed(hot);
        return ok("", "product_info", hot.stream().map(p -> Json.obj("code", p.code, "name", p.name,
                        "product_price", Store.number(p.price), "product_jifen", p.jifen, "thumb_url", p.thumb)).toList(),
                "result", ordered.stream().map(Api::brief).toList());
    }

    private StoreServer.Res salesAmount(boolean descending) {
        Comparator<Store.Product> byAmount = Comparator.comparingLong(p -> p.price * p.sales);
        return list(top(s.hot(), descending ? byAmount.reversed() : byAmount, 12));
    }

    // ---- TV ----

    private StoreServer.Res tvFlash(StoreServer.Req r) {
        return ok("", "result", s.tvFlash.stream().map(b -> Json.obj("event_id", b.products.get(0).code,
                "event_title", b.title, "event_pic", b.pic, "product_price", Store.money(b.products.get(0).price))).toList());
    }

    private StoreServer.Res tvTable(StoreServer.Req r) {
        String ch = r.seg(2), day = r.seg(3).replaceFirst("\\.xml$", "");
        LocalDate date;
        try {
            date = LocalDate.parse(day, DAY);
        } catch (DateTimeParseException e) {
            date = null;
        }
        if (date == null || !(ch.equals("tv1") || ch.equals("tv2")) || !r.seg(3).endsWith(".xml")) {
            return StoreServer.Res.text(404, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv_guide_list/>\n");
        }
        return StoreServer.Res.xml(Pages.tvTable(s.tvTable(ch.equals("tv1") ? 1 : 2, date)));
    }

    private StoreServer.Res tvShow(StoreServer.Req r) {
        return ok("", "result", s.products.values().stream().filter(p -> !p.video.isEmpty())
                .map(p -> Json.obj("code", p.code, "name", p.name, "product_price", Store.money(p.price),
                        "thumb_url", p.thumb, "video_url", p.video)).toList());
    }

    private StoreServer.Res tvYesterday(StoreServer.Req r) {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        Set<Store.Product> aired = new LinkedHashSet<>();
        for (int ch = 1; ch <= 2; ch++) s.tvTable(ch, yesterday).forEach(t -> aired.add(t.product()));
        return list(new ArrayList<>(aired).subList(0, Math.min(10, aired.size()))); // in airing order
    }
}
