// Stand-in for the app's store backend, written from the app's calls: the in-memory state and its seed.
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Store {
    static final String IMG = "http://m.shop.example/img/";
    static final String VIDEO = "http://m.shop.example/video/demo.mp4";
    static final String APK = "http://m.shop.example/apk/app.apk";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE_SIZE = 10;

    // Stock strings use the names of the app's bundled shop_region table.
    static final String ALL = "北京[北京市];上海[上海市];广东[广州市,深圳市];江苏[南京市,苏州市]";
    static final String NORTH_SOUTH = "北京[北京市];广东[广州市,深圳市]";
    static final String EAST = "上海[上海市];江苏[南京市,苏州市]";
    static final String SHENZHEN = "广东[深圳市]";

    static final class Category {
        String code, name, thumb;
        Category parent;
        final List<Category> subs = new ArrayList<>();
    }

    static final class Spec {
        String code, name, stock;
    }

    static final class Product {
        String code, name, brand, gift, barcode, video, thumb;
        Category cat;
        long price, market; // in fen
        int jifen, sales;
        LocalDate created;
        boolean tv;
        final List<String> imgs = new ArrayList<>();
        final List<Spec> specs = new ArrayList<>();
    }

    static final class Coupon {
        String id, title;
        long amount;
        LocalDate start, end;
        boolean used;
    }

    static final class Address {
        String id, regionId, consignee, phoneMob, regionName, regionAddress, phoneTel, zipcode;
    }

    static final class CartLine {
        String id;
        Product product;
        Spec spec; // null when the product has no spec
        int qty;
    }

    static final class OrderLine {
        String name, spec;
        long price;
        int qty;
    }

    static final class Order {
        String id, date, state, title, consignee, address, zipcode, phoneMob, phoneTel;
        long amount, shipping;
        final List<OrderLine> lines = new ArrayList<>();
    }

    static final class User {
        String userid, pw, username, email, mobile, sex, birthday, grade, neigou = "0";
        long jifen, chuzhijin, zancunkuan; // jifen in points (1 point = 1 fen), the others in fen
        final List<Coupon> coupons = new ArrayList<>();
        final List<Address> addresses = new ArrayList<>();
        final List<CartLine> cart = new ArrayList<>();
        final List<Order> orders = new ArrayList<>(); // oldest first
    }

    static final class Post {
        String id, userid, contents, phone, created, reply, replied;
    }

    static final class Banner {
        String id, title, pic;
        final List<Product> products = new ArrayList<>();
    }

    final List<Category> tops = new ArrayList<>();
    final Map<String, Category> categories = new HashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Spec> specs = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Post> board = new ArrayList<>(); // oldest first
    final List<Banner> banners = new ArrayList<>();
    final List<Banner> tvFlash = new ArrayList<>();
    final List<String> textAds = new ArrayList<>();
    final List<Product> limitBuy = new ArrayList<>();
    final List<String[]> neigouAddresses = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private int seq = 1000;
    private int orderSeq = 0;

    Store() {
        seedCatalog();
        seedUsers();
        seedHome();
    }

    // ---- helpers used by the endpoints ----

    String newId() {
        return String.valueOf(++seq);
    }

    String newOrderId() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", ++orderSeq);
    }

    String issueCode(String mobile) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return code;
    }

    /** True if vcode is the code issued for mobile; the code is used up. */
    boolean checkCode(String mobile, String vcode) {
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(vcode)) return false;
        smsCodes.remove(mobile);
        return true;
    }

    User user(String userid) {
        return userid == null ? null : users.get(userid);
    }

    User newUser(String userid, String username, String pw) {
        User u = new User();
        u.userid = userid;
        u.mobile = userid;
        u.username = username;
        u.pw = pw;
        u.email = "";
        u.sex = "保密";
        u.birthday = "";
        u.grade = "顾客";
        users.put(userid, u);
        return u;
    }

    record Slot(String time, Product product, LocalDateTime start, LocalDateTime end) {
    }

    /** A channel's programme for any date: twelve two-hour slots, products rotating by date and channel. */
    List<Slot> tvTable(int channel, LocalDate date) {
        List<Product> tv = tvProducts();
        long base = date.toEpochDay() + (channel == 2 ? tv.size() / 2 : 0);
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            LocalDateTime start = date.atTime(2 * i, 0);
            String time = String.format("%02d:00~%s", 2 * i, i == 11 ? "23:59" : String.format("%02d:00", 2 * i + 2));
            slots.add(new Slot(time, tv.get(Math.floorMod(base + i, tv.size())), start, start.plusHours(2)));
        }
        return slots;
    }

    List<Product> tvProducts() {
        return products.values().stream().filter(p -> p.tv).toList();
    }

    List<Product> sorted(Comparator<Product> order) {
        return products.values().stream().sorted(order.thenComparing(p -> p.code)).toList();
    }

    List<Product> hot() {
        return sorted(Comparator.comparingInt((Product p) -> p.sales).reversed()).subList(0, 12);
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        if (from >= all.size()) return List.of();
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    static String money(long fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    static BigDecimal number(long fen) {
        return BigDecimal.valueOf(fen, 2);
    }

    /** Parses an amount in yuan ("12.5", "0.0", "", "null") into fen; -1 when not a number. */
    static long fen(String s) {
        if (s == null || s.isBlank() || s.equals("null")) return 0;
        try {
            return new BigDecimal(s.trim()).movePointRight(2).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    // ---- seed ----

    private Category category(String code, String name, Category parent) {
        Category c = new Category();
        c.code = code;
        c.name = name;
        c.parent = parent;
        c.thumb = parent == null ? IMG + "cat_" + code + ".png" : parent.thumb;
        if (parent == null) tops.add(c); else parent.subs.add(c);
        categories.put(code, c);
        return c;
    }

    /** specs: alternating spec name and stock string. */
    private void product(String code, Category cat, String name, String brand, int price, int market, String gift,
                         int sales, int daysOld, boolean tv, boolean video, String... specs) {
        Product p = new Product();
        p.code = code;
        p.cat = cat;
        p.name = name;
        p.brand = brand;
        p.price = price * 100L;
        p.market = market * 100L;
        p.jifen = price;
        p.gift = gift;
        p.sales = sales;
        p.created = LocalDate.now().minusDays(daysOld);
        p.tv = tv;
        p.video = video ? VIDEO : "";
        p.barcode = ean13("692100" + code);
        int n = products.size();
        p.thumb = IMG + "prod_" + (n % 8 + 1) + ".png";
        p.imgs.addAll(List.of(p.thumb, IMG + "prod_" + ((n + 3) % 8 + 1) + ".png", IMG + "prod_" + ((n + 5) % 8 + 1) + ".png"));
        for (int i = 0; i + 1 < specs.length; i += 2) {
            Spec s = new Spec();
            s.code = code + String.format("%02d", i / 2 + 1);
            s.name = specs[i];
            s.stock = specs[i + 1];
            p.specs.add(s);
            this.specs.put(s.code, s);
        }
        products.put(code, p);
    }

    static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return twelve + (10 - sum % 10) % 10;
    }

    private void seedCatalog() {
        Category home = category("12", "家用电器", null);
        Category digital = category("13", "数码影音", null);
        Category wear = category("14", "服饰鞋包", null);
        Category food = category("15", "食品保健", null);
        Category kitchen = category("1201", "厨房电器", home);
        Category living = category("1202", "生活电器", home);
        Category phone = category("1301", "手机通讯", digital);
        Category media = category("1302", "影音娱乐", digital);
        Category women = category("1401", "女装", wear);
        Category shoes = category("1402", "鞋靴", wear);
        Category health = category("1501", "营养保健", food);
        Category snack = category("1502", "休闲食品", food);

        product("100001", kitchen, "多功能电饭煲 5L", "美的", 399, 599, "蒸笼一个", 820, 40, true, true,
                "白色", ALL, "红色", NORTH_SOUTH);
        product("100002", kitchen, "不粘炒锅 32cm", "苏泊尔", 199, 299, "", 640, 55, true, false,
                "32cm", ALL);
        product("100003", kitchen, "破壁料理机", "九阳", 699, 999, "豆浆杯两个", 510, 12, true, true,
                "标准版", EAST, "豪华版", "");
        product("100004", kitchen, "电压力锅 6L", "美的", 459, 659, "", 390, 30, true, true,
                "6L", ALL);
        product("100005", kitchen, "智能电烤箱 30L", "格兰仕", 599, 799, "烤盘", 280, 8, false, false,
                "30L", NORTH_SOUTH);
        product("100006", kitchen, "陶瓷刀具六件套", "张小泉", 159, 259, "", 730, 90, true, true,
                "六件套", ALL);
        product("100007", kitchen, "便携榨汁杯", "小熊", 129, 199, "", 450, 5, false, false,
                "粉色", SHENZHEN, "蓝色", EAST);
        product("100008", living, "空气净化器", "飞利浦", 1299, 1899, "滤网一片", 260, 20, true, true,
                "标准版", ALL);
        product("100009", living, "蒸汽挂烫机", "美的", 299, 459, "", 350, 25, true, true,
                "紫色", NORTH_SOUTH, "白色", EAST);
        product("100010", living, "无线吸尘器", "莱克", 1599, 2299, "", 180, 3, true, true,
                "标准版", ALL);
        product("100011", living, "声波电动牙刷", "欧乐B", 399, 599, "刷头两支", 600, 60, false, false,
                "黑色", ALL, "白色", SHENZHEN);
        product("100012", living, "加热按摩足浴盆", "奔腾", 259, 399, "", 420, 45, true, true,
                "标准版", NORTH_SOUTH);
        product("100013", living, "双人电热毯", "彩虹", 159, 229, "", 300, 100, false, false,
                "1.8m", EAST);
        product("100014", phone, "大字大声老人手机", "中兴", 299, 399, "手机套", 700, 15, true, true,
                "黑色", ALL, "红色", NORTH_SOUTH);
        product("100015", phone, "全网通智能手机", "华为", 1999, 2499, "", 330, 10, true, true,
                "64G", ALL, "128G", EAST);
        product("100016", phone, "蓝牙耳机", "漫步者", 199, 299, "", 560, 7, false, false,
                "黑色", ALL);
        product("100017", media, "便携蓝牙音箱", "索尼", 699, 899, "", 210, 18, true, true,
                "黑色", SHENZHEN);
        product("100018", media, "数码相框 10寸", "爱国者", 459, 599, "", 120, 70, false, false,
                "10寸", NORTH_SOUTH);
        product("100019", women, "羊绒大衣", "鄂尔多斯", 1899, 3299, "羊绒围巾", 150, 4, true, true,
                "M 驼色", ALL, "L 驼色", ALL, "M 黑色", EAST);
        product("100020", women, "真丝围巾", "万事利", 299, 499, "", 240, 33, false, false,
                "花色", ALL);
        product("100021", shoes, "健步鞋", "足力健", 259, 399, "", 880, 50, true, true,
                "男款 42码", ALL, "女款 37码", ALL);
        product("100022", health, "深海鱼油软胶囊", "汤臣倍健", 199, 298, "维生素C一瓶", 490, 28, true, true,
                "200粒", ALL);
        product("100023", health, "天然蜂蜜 500g", "冠生园", 59, 89, "", 910, 80, false, false,
                "500g", ALL);
        product("100024", snack, "坚果礼盒", "三只松鼠", 169, 229, "", 670, 2, false, false,
                "1.5kg", NORTH_SOUTH);
    }

    private void seedUsers() {
        User u = newUser("13800138000", "张三", md5("123456"));
        u.email = "zhangsan@example.com";
        u.sex = "男";
        u.birthday = "1985-06-15";
        u.grade = "一星会员";
        u.jifen = 2000;
        u.chuzhijin = 30000;
        u.zancunkuan = 10000;
        coupon(u, 2000, "满200元减20元礼金");
        coupon(u, 5000, "满500元减50元礼金");
        Address a = new Address();
        a.id = newId();
        a.regionId = "111";
        a.consignee = "张三";
        a.phoneMob = "13800138000";
        a.regionName = "北京 北京市 东城区";
        a.regionAddress = "东长安街1号";
        a.phoneTel = "010-65001234";
        a.zipcode = "100010";
        u.addresses.add(a);

        User n = newUser("13900139000", "李四", md5("123456"));
        n.email = "lisi@example.com";
        n.sex = "女";
        n.birthday = "1990-03-08";
        n.grade = "二星会员";
        n.neigou = "1";
        n.chuzhijin = 200000;
        n.zancunkuan = 50000;
        neigouAddresses.add(new String[] {"1", "上海市浦东新区员工服务中心 内购提货点"});
        neigouAddresses.add(new String[] {"2", "广东省深圳市南山区员工服务中心 内购提货点"});

        post("13800138000", "电饭煲的内胆是什么材质的？", "13800138000", "不粘涂层内胆，可放心使用。");
        post("13700137000", "请问可以开具发票吗？", "13700137000", "下单时勾选发票并填写抬头即可。");
        post("13800138000", "什么时候发货？", "13800138000", null);
    }

    private void coupon(User u, long amount, String title) {
        Coupon c = new Coupon();
        c.id = newId();
        c.amount = amount;
        c.title = title;
        c.start = LocalDate.now().minusDays(10);
        c.end = LocalDate.now().plusDays(60);
        u.coupons.add(c);
    }

    private void post(String userid, String contents, String phone, String reply) {
        Post p = new Post();
        p.id = newId();
        p.userid = userid;
        p.contents = contents;
        p.phone = phone;
        LocalDateTime at = LocalDateTime.now().minusDays(5 - board.size());
        p.created = at.format(DATE_TIME);
        p.reply = reply;
        p.replied = reply == null ? "" : at.plusHours(3).format(DATE_TIME);
        board.add(p);
    }

    private Banner banner(List<Banner> into, String title, String pic, String... codes) {
        Banner b = new Banner();
        b.id = String.valueOf(into.size() + 1);
        b.title = title;
        b.pic = IMG + pic;
        for (String c : codes) b.products.add(products.get(c));
        into.add(b);
        return b;
    }

    private void seedHome() {
        banner(banners, "厨房电器节 全场八折起", "banner_1.png", "100001", "100003", "100004", "100006");
        banner(banners, "冬季保暖特惠", "banner_2.png", "100013", "100019", "100020", "100021");
        banner(banners, "健康生活 好礼相送", "banner_3.png", "100011", "100012", "100022", "100023");
        banner(tvFlash, "电视热播：多功能电饭煲", "banner_2.png", "100001");
        banner(tvFlash, "电视热播：无线吸尘器", "banner_3.png", "100010");
        banner(tvFlash, "电视热播：羊绒大衣", "banner_1.png", "100019");
        textAds.addAll(Arrays.asList("全场满99元免运费", "会员积分结算时可抵扣现金", "电视购物频道每天24小时直播"));
        for (String c : List.of("100004", "100009", "100014", "100022")) limitBuy.add(products.get(c));
    }
}
