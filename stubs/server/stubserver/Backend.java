/*
 * Stand-in replacement of the app's backend, for runs and tests: the state (accounts, tokens, SMS codes,
 * carts, addresses, orders, reviews, likes, uploads, points) kept in memory over the seed file, and every
 * endpoint the app calls, each reply computed from the request and that state.
 * StubServer does the HTTP side.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

final class Backend {
    static final String OK = "1000", FAIL = "1001", NO_LOGIN = "1002";
    static final int UNPAID = 1, PAID = 2, SHIPPED = 3, RECEIVED = 4, REFUND = 5, CLOSED = 6;
    static final String[] STATUS_NAMES = {"", "待付款", "待发货", "已发货", "已完成", "退款/退货", "已关闭"};

    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Reply {
        String code = OK, message = "";
        Object data;
        int totalPage, totalCount;
    }

    /** One request: its parameters (form, query, multipart fields; names case-insensitive) and upload. */
    static final class Req {
        final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String base = "";
        byte[] file;
        String fileName;
        User user;

        String s(String k) {
            String v = p.get(k);
            return v == null || v.equals("null") ? "" : v;
        }

        int i(String k, int def) {
            try {
                return (int) Double.parseDouble(s(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (Exception e) {
                return 0;
            }
        }

        long l(String k) {
            try {
                return (long) Double.parseDouble(s(k).trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static final class User {
        int id, integral, proportion, ecoupon;
        String phone, password, name, logo = "", referrer = "";
        final List<JSONObject> cart = new ArrayList<>();
        final List<JSONObject> books = new ArrayList<>();
    }

    static final class Sub {
        String no, name, specs, image, expressNo = "", shippedTime = "", receivedTime = "";
        long productId;
        int skuId, storeId, quantity, status;
        double price;
        boolean canDrawback, reviewed;
        JSONObject refund;
    }

    static final class Order {
        String no, orderedTime, paymentTime = "", leaveMessage, invoice, payName, payTel;
        User user;
        final List<Sub> subs = new ArrayList<>();
        int payment, usedIntegral, usedCoupon;
        double total, offers;
        JSONObject delivery;
    }

    final Map<String, Function<Req, Reply>> routes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<Long, JSONObject> products = new LinkedHashMap<>();
    final Map<Integer, JSONObject> stores = new LinkedHashMap<>();
    final Map<Integer, String> brands = new LinkedHashMap<>();
    final List<String> colours = new ArrayList<>(), units = new ArrayList<>(), packages = new ArrayList<>();
    final JSONObject seed;
    final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>(), lastSms = new HashMap<>();
    final Set<String> zans = new HashSet<>();
    final List<JSONObject> reviews = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Random random = new Random();
    int nextUser = 1, nextLine = 1, nextBook = 1, nextReview = 1, nextUpload = 1, nextOrder = 1;
    int versionCode;
    String versionName, versionDesc, downloadPath;

    Backend(JSONObject seed) {
        this.seed = seed;
        for (Object o : seed.getJSONArray("brands")) {
            JSONObject b = (JSONObject) o;
            brands.put(b.getInteger("brandId"), b.getString("brandName"));
        }
        for (Object o : seed.getJSONArray("stores")) {
            stores.put(((JSONObject) o).getInteger("Id"), (JSONObject) o);
        }
        for (Object o : seed.getJSONArray("products")) {
            JSONObject p = (JSONObject) o;
            products.put(p.getLong("Id"), p);
            for (Object so : p.getJSONArray("Skus")) {
                JSONObject sku = (JSONObject) so;
                addOption(colours, sku.getString("Color"));
                addOption(units, sku.getString("Unit"));
                addOption(packages, sku.getString("Package"));
            }
        }
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            User user = newUser(u.getString("phone"), u.getString("password"));
            user.name = u.getString("name");
            user.integral = u.getIntValue("Integral");
            user.proportion = u.getIntValue("Proportion");
            user.ecoupon = u.getIntValue("ECoupon");
        }
        for (Object o : seed.getJSONArray("reviews")) {
            JSONObject r = (JSONObject) ((JSONObject) o).clone();
            r.put("id", nextReview++);
            reviews.add(r);
        }
        JSONObject v = seed.getJSONObject("version");
        versionCode = v.getIntValue("versionCode");
        versionName = v.getString("version");
        versionDesc = v.getString("description");
        downloadPath = v.getString("downloadPath");
        registerRoutes();
    }

    private static void addOption(List<String> list, String v) {
        if (v != null && !v.isEmpty() && !list.contains(v)) {
            list.add(v);
        }
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static Fail fail(String msg) {
        return new Fail(FAIL, msg);
    }

    static Reply ok(Object data, String msg) {
        Reply r = new Reply();
        r.data = data;
        r.message = msg;
        if (data instanceof List) {
            r.totalCount = ((List<?>) data).size();
            r.totalPage = r.totalCount > 0 ? 1 : 0;
        }
        return r;
    }

    /** Largest page a list returns (test hook /stub/PageSize); 0: the size asked for. */
    static int maxPageSize;

    /** One page of a list: pageindex/pageIndex (1-based), pagesize/pageSize. */
    static Reply page(List<?> all, Req r, int defSize, String emptyMsg) {
        int size = Math.max(1, r.i("pagesize", defSize));
        size = maxPageSize > 0 ? Math.min(size, maxPageSize) : size;
        int index = Math.max(1, r.i("pageindex", 1));
        int from = Math.min((index - 1) * size, all.size());
        JSONArray slice = new JSONArray(new ArrayList<Object>(all.subList(from, Math.min(from + size, all.size()))));
        Reply rp = ok(slice, slice.isEmpty() ? emptyMsg : "获取成功");
        rp.totalCount = all.size();
        rp.totalPage = (all.size() + size - 1) / size;
        return rp;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String now(String fmt) {
        return new SimpleDateFormat(fmt, Locale.ROOT).format(new Date());
    }

    static String abs(Req r, String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : r.base + path;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 100) / 100.0;
    }

    /** Distance from the lat/lng sent to the store, or null when the request has no position. */
    static Double distance(Req r, JSONObject store) {
        double lat = r.d("lat"), lng = r.d("lng");
        if (lat == 0 || lng == 0 || store == null) {
            return null;
        }
        return distanceKm(lat, lng, store.getDoubleValue("Lat"), store.getDoubleValue("Lng"));
    }

    User need(Req r) {
        User u = tokens.get(r.s("token"));
        if (u == null) {
            throw new Fail(NO_LOGIN, "请先登录");
        }
        return u;
    }

    User newUser(String phone, String password) {
        User u = new User();
        u.id = nextUser++;
        u.phone = phone;
        u.password = password;
        u.name = phone;
        JSONObject n = seed.getJSONObject("newUser");
        u.integral = n.getIntValue("Integral");
        u.proportion = n.getIntValue("Proportion");
        u.ecoupon = n.getIntValue("ECoupon");
        users.put(phone, u);
        return u;
    }

    JSONObject product(long id) {
        JSONObject p = products.get(id);
        if (p == null) {
            throw fail("商品不存在");
        }
        return p;
    }

    static JSONObject sku(JSONObject p, int skuId) {
        for (Object o : p.getJSONArray("Skus")) {
            if (((JSONObject) o).getIntValue("Id") == skuId) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    static int stockOf(JSONObject p) {
        JSONArray skus = p.getJSONArray("Skus");
        if (skus.isEmpty()) {
            return p.getIntValue("Stock");
        }
        int n = 0;
        for (Object o : skus) {
            n += ((JSONObject) o).getIntValue("Stock");
        }
        return n;
    }

    static String specs(JSONObject sku) {
        if (sku == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (String[] d : new String[][]{{"颜色", "Color"}, {"内存", "Unit"}, {"套餐", "Package"}}) {
            String v = sku.getString(d[1]);
            if (v != null && !v.isEmpty()) {
                b.append(b.length() > 0 ? " " : "").append(d[0]).append(":").append(v);
            }
        }
        return b.toString();
    }

    /** Product as a list row (the aliases the home, search and points lists read). */
    JSONObject listItem(JSONObject p, Req r) {
        JSONObject st = stores.get(p.getIntValue("StoreID"));
        JSONObject j = o("id", p.getLong("Id"), "productId", p.getLong("Id"), "productName", p.getString("ProductName"),
                "productImage", abs(r, p.getString("Image")), "productPrice", p.getString("SellPrice"),
                "virtual_sell", p.getIntValue("Sales"), "soldNum", p.getIntValue("Sales"),
                "StoreName", st.getString("Name"), "StoreId", st.getInteger("Id"));
        Double d = distance(r, st);
        if (d != null) {
            j.put("distance", d);
        }
        return j;
    }

    JSONObject skuJson(JSONObject s, Req r) {
        String c = s.getString("Color"), u = s.getString("Unit"), k = s.getString("Package");
        return o("Id", s.getIntValue("Id"),
                "Unit_Id", units.indexOf(u) + 1, "Unit_Basetitle", "内存", "Unit_Title", u == null ? "" : u,
                "Color_Id", colours.indexOf(c) + 1, "Color_Basetitle", "颜色", "Color_Title", c == null ? "" : c,
                "Package_Id", packages.indexOf(k) + 1, "Package_Basetitle", "套餐", "Package_Title", k == null ? "" : k,
                "Price", s.getString("Price"), "Stock", s.getIntValue("Stock"), "Sku_Img", "");
    }

    // ---------------------------------------------------------------- routes

    private void route(String path, boolean login, Function<Req, Reply> f) {
        routes.put(path, r -> {
            if (login) {
                r.user = need(r);
            }
            return f.apply(r);
        });
    }

    private void registerRoutes() {
        route("/StoreServer/Store/VerifyAccount", false, this::verifyAccount);
        route("/SmsServer/SMS/SendSmsCode", false, r -> sendSms(r.s("phonenumber"), r.s("smstype"), r.i("smstype", 0) == 2));
        route("/StoreServer/Store/RegisterStore", false, this::register);
        route("/SmsServer/SMS/VerifySignCode", false, r -> {
            checkCode(r.s("phonenumber"), "2", r.s("signcode"), false);
            return ok(o("phonenumber", r.s("phonenumber"), "valid", true), "验证成功");
        });
        route("/StoreServer/StoreSet/ResetPassword", false, this::resetPassword);
        route("/StoreServer/StoreSet/ChangePassword", true, this::changePassword);
        route("/StoreServer/StoreMasterInfo/GainHlogoAndReferrer", true, r -> ok(o("user_name", r.user.name,
                "headLogo", abs(r, r.user.logo), "scores", r.user.integral, "referrer", r.user.referrer), "获取成功"));
        route("/StoreServer/StoreMasterInfo/ModifyHlogoAndReferrer", true, r -> {
            r.user.logo = r.s("hearerLogo");
            r.user.referrer = r.s("referrer");
            return ok(o("headLogo", abs(r, r.user.logo), "hearerLogo", r.user.logo), "修改成功");
        });
        route("/ProductServer/Artivities/GainAdvertisementList", false, this::banners);
        route("/ProductServer/Product/TodayRecommed", false, r -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject p : products.values()) {
                all.add(listItem(p, r));
            }
            return page(all, r, 15, "暂无推荐商品");
        });
        route("/ProductServer/Product/GetScoreProducts", false, r -> {
            List<JSONObject> all = new ArrayList<>();
            for (Object o : seed.getJSONArray("pointsProducts")) {
                JSONObject p = product(((JSONObject) o).getLongValue("id"));
                all.add(o("id", p.getLong("Id"), "title", p.getString("ProductName"), "img_url", abs(r, p.getString("Image")),
                        "sell_price", p.getString("SellPrice"), "score", ((JSONObject) o).getIntValue("score")));
            }
            return page(all, r, 10, "暂无积分商品");
        });
        route("/ProductServer/Product/GetHotSearch", false, this::hotSearch);
        route("/SearchServer/Product/GetProductByList2", false, this::searchProducts);
        route("/SearchServer/Product/LoadStoresAndTopThirdProduct", false, this::searchStores);
        route("/ProductServer/Product/CompareStores", false, this::compareStores);
        route("/ProductServer/Product/GetProductById", false, this::productDetail);
        route("/ProductServer/ProductHandle/Zan", true, this::zan);
        route("/StoreServer/Store/GetStorePosition", false, r -> {
            JSONObject st = stores.get(r.i("storeId", 0));
            if (st == null) {
                throw fail("门店不存在");
            }
            return ok(storeJson(st, r), "获取成功");
        });
        route("/StoreServer/Store/GetMapStores", false, r -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject st : stores.values()) {
                all.add(storeJson(st, r));
            }
            if (r.d("lat") != 0 && r.d("lng") != 0) {
                all.sort(Comparator.comparingDouble(j -> j.getDoubleValue("distance")));
            }
            return page(all, r, 30, "附近没有门店");
        });
        route("/ProductServer/ShopCart/AddToShopCart", true, this::addToCart);
        route("/ProductServer/ShopCart/GainCartList", true, r -> ok(cartData(r), r.user.cart.isEmpty() ? "购物车是空的" : "获取成功"));
        route("/ProductServer/ShopCart/ClearShopCartByProductId", true, this::clearCart);
        route("/ProductServer/ShopCart/ModifyPrpductNum", true, r -> {
            JSONObject line = cartLine(r);
            int n = line.getIntValue("goodsnum") + ("add".equals(r.s("type")) ? 1 : "minus".equals(r.s("type")) ? -1 : 0);
            setNum(r.user, line, n);
            return ok(cartData(r), "修改成功");
        });
        route("/ProductServer/ShopCart/SetPrpductNum", true, r -> {
            setNum(r.user, cartLine(r), r.i("num", 0));
            return ok(cartData(r), "修改成功");
        });
        route("/StoreServer/Store/GainBook", true, r -> {
            List<JSONObject> list = new ArrayList<>(r.user.books);
            return ok(new JSONArray(new ArrayList<Object>(list)), list.isEmpty() ? "没有收货地址信息" : "获取成功");
        });
        route("/StoreServer/Store/EditBook", true, this::editBook);
        route("/StoreServer/Store/CancelBook", true, r -> {
            JSONObject b = book(r.user, r.s("consignee_id"));
            r.user.books.remove(b);
            if ("1".equals(b.getString("isdefult")) && !r.user.books.isEmpty()) {
                r.user.books.get(0).put("isdefult", "1");
            }
            return ok(o("consignee_id", b.getString("consignee_id"), "deleted", true), "删除成功");
        });
        route("/StoreServer/Store/SettingDefaultBook", true, r -> {
            JSONObject b = book(r.user, r.s("consignee_id"));
            for (JSONObject x : r.user.books) {
                x.put("isdefult", x == b ? "1" : "0");
            }
            return ok(b, "设置成功");
        });
        route("/ProductServer/Integral/GainIntegralNumber", true, r -> {
            User u = users.containsKey(r.s("telphone")) ? users.get(r.s("telphone")) : r.user;
            return ok(o("Integral", u.integral, "Proportion", u.proportion, "ECoupon", u.ecoupon), "获取成功");
        });
        route("/OrderServer/Order/CommitOrder", true, this::commitOrder);
        route("/PayServer/Pay/GainPayInfo", true, this::payInfo);
        route("/PayServer/Pay/PayCallBack", false, this::payCallBack);
        route("/VeriCodeServer/VeriCode/SendSMSCode", false, r -> sendSms(r.s("telphone"), "3".equals(r.s("smstype")) ? "3" : "4", false));
        route("/VeriCodeServer/VeriCode/CheckContractStatus", false, r -> {
            JSONObject p = product(r.l("productID"));
            if (!"1".equals(p.getString("virtual_type"))) {
                throw fail("该商品不是合约机");
            }
            checkCode(r.s("telphone"), "4", r.s("veriCode"), false);
            return ok(o("telphone", r.s("telphone"), "productID", p.getLong("Id"), "SkuID", r.i("SkuID", 0), "pass", true), "校验通过");
        });
        route("/OrderServer/Order/GainMyOrder", true, this::myOrders);
        route("/OrderServer/Order/GainOrder", true, r -> ok(orderJson(order(r.user, r.s("orderNo")), r), "获取成功"));
        route("/OrderServer/Order/CloseOrder", true, this::closeOrder);
        route("/OrderServer/OrderFlow/Expedite", true, r -> {
            Sub s = sub(r.user, r.s("suborderno"));
            if (s.status != PAID) {
                throw fail("该订单不是待发货状态");
            }
            return ok(o("suborderno", s.no, "expedited", true), "已提醒商家尽快发货");
        });
        route("/OrderServer/OrderFlow/ConfirmReceipt", true, r -> {
            Sub s = sub(r.user, r.s("suborderno"));
            if (s.status != SHIPPED) {
                throw fail("该订单不是已发货状态");
            }
            s.status = RECEIVED;
            s.canDrawback = true;
            s.receivedTime = now("yyyy-MM-dd HH:mm:ss");
            return ok(o("suborderno", s.no, "orderStatus", s.status), "确认收货成功");
        });
        route("/OrderServer/OrderFlow/ApplyDrawback", true, this::applyDrawback);
        route("/ProductServer/Comments/GetCommentType", false, this::commentTypes);
        route("/ProductServer/Comments/GetFaqListByArticleId", false, this::faqList);
        route("/ProductServer/Comments/GetTags", false, r -> {
            String cat = r.s("categoryid");
            JSONArray all = new JSONArray(), match = new JSONArray();
            for (Object o : seed.getJSONArray("commentTags")) {
                JSONObject t = (JSONObject) o;
                all.add(t);
                if (t.getString("categoryid").equals(cat) || "0".equals(t.getString("categoryid"))) {
                    match.add(t);
                }
            }
            JSONArray out = cat.isEmpty() || "0".equals(cat) || match.isEmpty() ? all : match;
            return ok(out, "获取成功");
        });
        route("/ProductServer/Comments/AddFaq", true, r -> {
            JSONObject rv = addReview(r, r.l("articleid"), r.s("question"), r.i("score", 0), r.s("tags"), r.s("images"));
            rv.put("type", r.s("type"));
            rv.put("isBuy", r.s("isBuy"));
            rv.put("questionType", r.s("questionType"));
            return ok(reviewJson(rv), "发表评论成功");
        });
        route("/ProductServer/Comments/AddNewComments", true, r -> {
            JSONObject rv = addReview(r, r.l("productid"), r.s("content"), r.i("qualityscore", 5), "", r.s("filelist"));
            rv.put("expressscore", r.i("expressscore", 0));
            rv.put("servicescore", r.i("servicescore", 0));
            return ok(reviewJson(rv), "评价成功");
        });
        route("/SoapApiServer/Version/CheckVersionForIos", false, r -> {
            int status = versionCode > r.i("version", 0) ? 1 : 0;
            String url = abs(r, downloadPath);
            return ok(o("status", status, "version", versionName, "versionCode", versionCode, "vcode", versionCode,
                    "downloadPath", url, "url", url, "description", versionDesc, "des", versionDesc,
                    "size", apk().length), status == 0 ? "已是最新版本" : "发现新版本 " + versionName);
        });
    }

    // ---------------------------------------------------------------- accounts

    Reply verifyAccount(Req r) {
        User u = users.get(r.s("username"));
        if (u == null || !u.password.equals(r.s("password"))) {
            throw fail("用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return ok(o("token", token, "storeMasterId", String.valueOf(u.id), "username", u.phone, "user_name", u.name,
                "headLogo", abs(r, u.logo), "scores", u.integral), "登录成功");
    }

    Reply sendSms(String phone, String type, boolean mustExist) {
        if (!phone.matches("1\\d{10}")) {
            throw fail("请输入正确的手机号码");
        }
        if ("1".equals(type) && users.containsKey(phone)) {
            throw fail("该手机号已注册");
        }
        if (mustExist && !users.containsKey(phone)) {
            throw fail("该手机号未注册");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(phone + "#" + type, code);
        lastSms.put(phone, code);
        // No text message goes out here: the code is only printed to standard output and kept in
        // lastSms, yet the reply still reports it as sent.
        System.out.println("SMS code for " + phone + ": " + code);
        return ok(o("phonenumber", phone, "smstype", type), "验证码已发送");
    }

    void checkCode(String phone, String type, String code, boolean consume) {
        String want = smsCodes.get(phone + "#" + type);
        if (want == null || !want.equals(code.trim())) {
            throw fail("验证码错误");
        }
        if (consume) {
            smsCodes.remove(phone + "#" + type);
        }
    }

    Reply register(Req r) {
        String phone = r.s("phonenumber"), pwd = r.s("newPassword");
        if (users.containsKey(phone)) {
            throw fail("该手机号已注册");
        }
        if (pwd.isEmpty() || !pwd.equals(r.s("repeatNewPassword"))) {
            throw fail("两次输入的密码不一致");
        }
        checkCode(phone, "1", r.s("smscode"), true);
        User u = newUser(phone, pwd);
        return ok(o("storeMasterId", String.valueOf(u.id), "username", phone), "注册成功");
    }

    Reply resetPassword(Req r) {
        User u = users.get(r.s("phonenumber"));
        if (u == null) {
            throw fail("该手机号未注册");
        }
        if (r.s("newPassword").isEmpty()) {
            throw fail("请输入新密码");
        }
        checkCode(u.phone, "2", r.s("RndCode"), true);
        u.password = r.s("newPassword");
        tokens.values().removeIf(x -> x == u);
        return ok(o("username", u.phone, "reset", true), "密码重置成功，请重新登录");
    }

    Reply changePassword(Req r) {
        User u = r.user;
        if (!u.password.equals(r.s("oldPwd"))) {
            throw fail("原密码错误");
        }
        if (r.s("newPwd").isEmpty()) {
            throw fail("请输入新密码");
        }
        u.password = r.s("newPwd");
        tokens.values().removeIf(x -> x == u);
        return ok(o("username", u.phone, "changed", true), "密码修改成功，请重新登录");
    }

    // ---------------------------------------------------------------- catalogue, stores

    Reply banners(Req r) {
        JSONArray out = new JSONArray();
        for (Object o : seed.getJSONArray("banners")) {
            JSONObject b = (JSONObject) ((JSONObject) o).clone();
            b.put("activityImage", abs(r, b.getString("activityImage")));
            b.put("activityUrl", abs(r, b.getString("activityUrl")));
            out.add(b);
        }
        return ok(out, out.isEmpty() ? "暂无广告" : "获取成功");
    }

    Reply hotSearch(Req r) {
        int n = Math.max(1, r.i("pagesize", 15));
        JSONArray words = new JSONArray(), hotBrands = new JSONArray();
        for (Object w : seed.getJSONArray("hotKeywords")) {
            if (words.size() < n) {
                words.add(w);
            }
        }
        for (Map.Entry<Integer, String> b : brands.entrySet()) {
            if (hotBrands.size() < n) {
                hotBrands.add(o("brandId", b.getKey(), "brandName", b.getValue()));
            }
        }
        return ok(o("hotProducts", words, "hotBrands", hotBrands), "获取成功");
    }

    boolean matches(JSONObject p, String keyword) {
        String text = (p.getString("ProductName") + " " + brands.get(p.getIntValue("brandId"))).toLowerCase(Locale.ROOT);
        for (String w : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!w.isEmpty() && !text.contains(w)) {
                return false;
            }
        }
        return true;
    }

    Reply searchProducts(Req r) {
        String brand = r.s("brandId"), color = r.s("color"), unit = r.s("unitTitle");
        double from = r.d("fromPrice"), to = r.d("toPrice");
        Set<String> colorSet = new LinkedHashSet<>(), unitSet = new LinkedHashSet<>();
        List<Object[]> hits = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (!matches(p, r.s("keyword")) || (!brand.isEmpty() && !brand.equals(p.getString("brandId")))
                    || (!r.s("cityName").isEmpty() && !r.s("cityName").equals(stores.get(p.getIntValue("StoreID")).getString("City")))) {
                continue;
            }
            JSONArray skus = p.getJSONArray("Skus");
            Double price = null;
            for (Object so : skus) {
                JSONObject s = (JSONObject) so;
                addIfSet(colorSet, s.getString("Color"));
                addIfSet(unitSet, s.getString("Unit"));
                double sp = s.getDoubleValue("Price");
                if ((color.isEmpty() || color.equals(s.getString("Color"))) && (unit.isEmpty() || unit.equals(s.getString("Unit")))
                        && (to <= 0 || (sp >= from && sp <= to)) && (price == null || sp < price)) {
                    price = sp;
                }
            }
            if (skus.isEmpty() && color.isEmpty() && unit.isEmpty()) {
                double sp = p.getDoubleValue("SellPrice");
                price = to <= 0 || (sp >= from && sp <= to) ? sp : null;
            }
            if (price != null) {
                JSONObject item = listItem(p, r);
                item.put("productPrice", money(price));
                hits.add(new Object[]{p, item, price});
            }
        }
        String orderBy = r.s("orderBy");
        boolean located = r.d("lat") != 0 && r.d("lng") != 0;
        Comparator<Object[]> cmp;
        if ("2".equals(orderBy)) {
            cmp = Comparator.comparingDouble(h -> (Double) h[2]);
        } else if ("3".equals(orderBy) && located) {
            cmp = Comparator.comparingDouble(h -> ((JSONObject) h[1]).getDoubleValue("distance"));
        } else if ("4".equals(orderBy)) {
            cmp = Comparator.comparingInt(h -> ((JSONObject) h[0]).getIntValue("Sales"));
        } else {
            cmp = Comparator.comparingLong(h -> ((JSONObject) h[0]).getLongValue("Id"));
        }
        hits.sort("0".equals(r.s("sortType")) ? cmp.reversed() : cmp);
        List<JSONObject> items = new ArrayList<>();
        for (Object[] h : hits) {
            items.add((JSONObject) h[1]);
        }
        Reply pg = page(items, r, 20, "");
        pg.data = o("colorList", new JSONArray(new ArrayList<Object>(colorSet)), "unitList", new JSONArray(new ArrayList<Object>(unitSet)),
                "productList", pg.data);
        pg.message = items.isEmpty() ? "没有找到相关商品" : "获取成功";
        return pg;
    }

    private static void addIfSet(Set<String> set, String v) {
        if (v != null && !v.isEmpty()) {
            set.add(v);
        }
    }

    Reply searchStores(Req r) {
        String kw = r.s("keyword").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject st : stores.values()) {
            List<JSONObject> own = new ArrayList<>();
            boolean hit = kw.isEmpty() || (st.getString("Name") + st.getString("Address")).toLowerCase(Locale.ROOT).contains(kw);
            for (JSONObject p : products.values()) {
                if (p.getIntValue("StoreID") == st.getIntValue("Id")) {
                    own.add(p);
                    hit |= matches(p, kw);
                }
            }
            if (!hit) {
                continue;
            }
            own.sort(Comparator.comparingInt((JSONObject p) -> p.getIntValue("Sales")).reversed());
            JSONArray top = new JSONArray();
            for (JSONObject p : own.subList(0, Math.min(3, own.size()))) {
                top.add(o("productId", p.getLong("Id"), "productImage", abs(r, p.getString("Image"))));
            }
            JSONObject j = o("productList", top, "StoreId", st.getInteger("Id"), "StoreName", st.getString("Name"),
                    "Address", st.getString("Address"), "productNum", own.size());
            Double d = distance(r, st);
            if (d != null) {
                j.put("distance", d);
            }
            all.add(j);
        }
        if (r.d("lat") != 0 && r.d("lng") != 0) {
            all.sort(Comparator.comparingDouble(j -> j.getDoubleValue("distance")));
        }
        return page(all, r, 20, "没有找到相关门店");
    }

    Reply compareStores(Req r) {
        JSONObject p = product(r.l("productId"));
        JSONObject want = sku(p, r.i("skuId", 0));
        double from = r.d("fromPrice"), to = r.d("toPrice");
        JSONArray images = new JSONArray(), offers = new JSONArray();
        for (Object a : p.getJSONArray("Albums")) {
            images.add(o("original_path", abs(r, (String) a)));
        }
        for (JSONObject q : products.values()) {
            if (!q.getString("ProductName").equals(p.getString("ProductName"))) {
                continue;
            }
            JSONObject best = null;
            for (Object so : q.getJSONArray("Skus")) {
                JSONObject s = (JSONObject) so;
                if ((want == null || (eq(want, s, "Color") && eq(want, s, "Unit"))) && (best == null || s.getDoubleValue("Price") < best.getDoubleValue("Price"))) {
                    best = s;
                }
            }
            double price = best == null ? q.getDoubleValue("SellPrice") : best.getDoubleValue("Price");
            if ((want != null && best == null) || (to > 0 && (price < from || price > to))) {
                continue;
            }
            JSONObject st = stores.get(q.getIntValue("StoreID"));
            Double d = distance(r, st);
            offers.add(o("price", money(price), "storeName", st.getString("Name"), "distance", d == null ? "null" : String.valueOf(d),
                    "storeId", st.getInteger("Id"), "productId", q.getLong("Id"), "skuId", best == null ? 0 : best.getIntValue("Id")));
        }
        offers.sort(Comparator.comparingDouble(x -> ((JSONObject) x).getDoubleValue("price")));
        return ok(o("product", o("title", p.getString("ProductName"), "virtual_sell", p.getIntValue("Sales")),
                "productImages", images, "stores", offers), "获取成功");
    }

    private static boolean eq(JSONObject a, JSONObject b, String k) {
        return String.valueOf(a.getString(k)).equals(String.valueOf(b.getString(k)));
    }

    Reply productDetail(Req r) {
        JSONObject p = product(r.l("id"));
        JSONObject st = stores.get(p.getIntValue("StoreID"));
        JSONArray albums = new JSONArray(), gifts = new JSONArray(), related = new JSONArray(), skus = new JSONArray();
        for (Object a : p.getJSONArray("Albums")) {
            albums.add(o("original_path", abs(r, (String) a), "remark", p.getString("ProductName")));
        }
        for (Object g : p.getJSONArray("Gifts")) {
            JSONObject gj = (JSONObject) g;
            gifts.add(o("Id", gj.getLong("Id"), "ProductName", gj.getString("ProductName"), "ImageUrl", abs(r, gj.getString("Image")),
                    "SellPrice", gj.getString("SellPrice")));
        }
        for (JSONObject q : products.values()) {
            if (q != p && q.getIntValue("brandId") == p.getIntValue("brandId") && related.size() < 4) {
                related.add(o("Id", q.getLong("Id"), "ImageUrl", abs(r, q.getString("Image")), "SellPrice", q.getString("SellPrice")));
            }
        }
        for (Object s : p.getJSONArray("Skus")) {
            skus.add(skuJson((JSONObject) s, r));
        }
        long id = p.getLong("Id");
        return ok(o("Id", id, "StoreID", st.getInteger("Id"), "JgName", st.getString("Name"), "Albums", albums,
                "ProductName", p.getString("ProductName"), "JgPhone", st.getString("Phone"), "MarketPrice", p.getString("MarketPrice"),
                "Superb", p.getIntValue("Superb"), "SellPrice", p.getString("SellPrice"), "Rebates", p.getString("Rebates"),
                "Stock", stockOf(p), "Sales", p.getIntValue("Sales"), "Gifts", gifts,
                "PreviewUrl", r.base + "/web/preview/" + id + ".html", "Relateds", related,
                "Url", r.base + "/web/product/" + id + ".html", "Image_300_300", abs(r, p.getString("Image")),
                "Skus", skus, "virtual_type", p.getString("virtual_type"), "CateId", p.getIntValue("CateId"),
                "brandId", p.getIntValue("brandId"), "brandName", brands.get(p.getIntValue("brandId"))), "获取成功");
    }

    Reply zan(Req r) {
        JSONObject p = product(r.l("id"));
        if (!zans.add(r.user.id + "#" + p.getLong("Id"))) {
            throw fail("您已经赞过了");
        }
        p.put("Superb", p.getIntValue("Superb") + 1);
        return ok(o("curCount", p.getIntValue("Superb"), "productId", p.getLong("Id")), "点赞成功");
    }

    JSONObject storeJson(JSONObject st, Req r) {
        JSONObject j = o("Id", st.getInteger("Id"), "StoreId", st.getInteger("Id"), "Name", st.getString("Name"),
                "Address", st.getString("Address"), "Phone", st.getString("Phone"), "Lat", st.getDoubleValue("Lat"), "Lng", st.getDoubleValue("Lng"),
                "Url", r.base + "/ydsaleclub/ztewd/" + st.getInteger("Id") + ".html");
        Double d = distance(r, st);
        if (d != null) {
            j.put("distance", d);
        }
        return j;
    }

    // ---------------------------------------------------------------- cart

    JSONObject newLine(String type, String parent, long goodsId, JSONObject sku, int storeId, String img, String title, String price, int num) {
        String[] u = {"Unit", "unit", "内存"}, c = {"Color", "color", "颜色"}, k = {"Package", "package", "套餐"};
        JSONObject line = o("id", nextLine++, "type", type, "parentid", parent, "goodsid", goodsId,
                "skuid", sku == null ? 0 : sku.getIntValue("Id"), "storeid", storeId, "img_url", img, "title", title,
                "currentPrice", price, "goodsnum", num);
        for (String[] d : new String[][]{u, c, k}) {
            String v = sku == null ? "" : sku.getString(d[0]);
            List<String> opts = d == u ? units : d == c ? colours : packages;
            line.put(d[1] + "_id", v == null || v.isEmpty() ? 0 : opts.indexOf(v) + 1);
            line.put(d[1] + "_basetitle", d[2]);
            line.put(d[1] + "_title", v == null ? "" : v);
        }
        return line;
    }

    JSONObject cartData(Req r) {
        JSONArray list = new JSONArray();
        double total = 0;
        for (JSONObject line : r.user.cart) {
            JSONObject j = (JSONObject) line.clone();
            j.put("img_url", abs(r, line.getString("img_url")));
            list.add(j);
            total += line.getDoubleValue("currentPrice") * line.getIntValue("goodsnum");
        }
        return o("CartList", list, "totalPrice", money(total));
    }

    static int stockFor(JSONObject p, JSONObject sku) {
        return sku == null ? p.getIntValue("Stock") : sku.getIntValue("Stock");
    }

    Reply addToCart(Req r) {
        JSONObject p = product(r.l("productId"));
        JSONObject sku = sku(p, r.i("skuid", 0));
        if (sku == null && !p.getJSONArray("Skus").isEmpty()) {
            throw fail("请选择商品规格");
        }
        int num = r.i("Num", 1);
        if (num < 1) {
            throw fail("购买数量不正确");
        }
        long pid = p.getLong("Id");
        int skuId = sku == null ? 0 : sku.getIntValue("Id");
        for (JSONObject line : r.user.cart) {
            if ("1".equals(line.getString("type")) && line.getLongValue("goodsid") == pid && line.getIntValue("skuid") == skuId) {
                setNum(r.user, line, line.getIntValue("goodsnum") + num);
                return ok(cartData(r), "加入购物车成功");
            }
        }
        if (num > stockFor(p, sku)) {
            throw fail("库存不足");
        }
        int storeId = p.getIntValue("StoreID");
        JSONObject main = newLine("1", "0", pid, sku, storeId, p.getString("Image"), p.getString("ProductName"),
                sku == null ? p.getString("SellPrice") : sku.getString("Price"), num);
        r.user.cart.add(main);
        for (Object g : p.getJSONArray("Gifts")) {
            JSONObject gj = (JSONObject) g;
            r.user.cart.add(newLine("2", main.getString("id"), gj.getLongValue("Id"), null, storeId, gj.getString("Image"),
                    gj.getString("ProductName"), gj.getString("SellPrice"), num));
        }
        return ok(cartData(r), "加入购物车成功");
    }

    JSONObject cartLine(Req r) {
        for (JSONObject line : r.user.cart) {
            if ("1".equals(line.getString("type")) && line.getLongValue("goodsid") == r.l("productId") && line.getIntValue("skuid") == r.i("skuid", 0)) {
                return line;
            }
        }
        throw fail("购物车中没有该商品");
    }

    void setNum(User u, JSONObject line, int n) {
        if (n < 1) {
            throw fail("商品数量不能少于1件");
        }
        JSONObject p = product(line.getLongValue("goodsid"));
        if (n > stockFor(p, sku(p, line.getIntValue("skuid")))) {
            throw fail("库存不足");
        }
        line.put("goodsnum", n);
        for (JSONObject c : u.cart) {
            if ("2".equals(c.getString("type")) && c.getString("parentid").equals(line.getString("id"))) {
                c.put("goodsnum", n);
            }
        }
    }

    /** `productid`: a goods id (row delete) or comma-joined goods ids (delete selected). */
    Reply clearCart(Req r) {
        Set<String> keys = new HashSet<>(Arrays.asList(r.s("productid").replace(" ", "").split(",")));
        Set<String> removed = new HashSet<>();
        for (JSONObject line : r.user.cart) {
            if ("1".equals(line.getString("type")) && keys.contains(line.getString("goodsid"))) {
                removed.add(line.getString("id"));
            }
        }
        if (removed.isEmpty()) {
            throw fail("购物车中没有该商品");
        }
        r.user.cart.removeIf(l -> removed.contains(l.getString("id")) || removed.contains(l.getString("parentid")));
        return ok(cartData(r), "删除成功");
    }

    // ---------------------------------------------------------------- addresses

    static final String[] BOOK_FIELDS = {"receiveUserName", "receiveUserTel", "provice", "provicecode", "city", "citycode",
            "deliveryArea", "deliveryAreacode", "deliveryAddress", "deliveryZip", "pay_username", "pay_usertel"};

    JSONObject book(User u, String id) {
        for (JSONObject b : u.books) {
            if (b.getString("consignee_id").equals(id)) {
                return b;
            }
        }
        throw fail("收货地址不存在");
    }

    Reply editBook(Req r) {
        User u = r.user;
        JSONObject b;
        if (r.s("consignee_id").isEmpty()) {
            b = o("consignee_id", String.valueOf(nextBook++));
            u.books.add(b);
        } else {
            b = book(u, r.s("consignee_id"));
        }
        for (String f : BOOK_FIELDS) {
            b.put(f, r.s(f));
        }
        boolean def = "1".equals(r.s("isdefult").trim()) || u.books.size() == 1;
        b.put("isdefult", def ? "1" : "0");
        if (def) {
            for (JSONObject x : u.books) {
                if (x != b) {
                    x.put("isdefult", "0");
                }
            }
        } else if (u.books.stream().noneMatch(x -> "1".equals(x.getString("isdefult")))) {
            (u.books.get(0) != b ? u.books.get(0) : u.books.get(1)).put("isdefult", "1");
        }
        return ok(b, "保存成功");
    }

    // ---------------------------------------------------------------- orders, payment

    Reply commitOrder(Req r) {
        User u = r.user;
        JSONObject od;
        try {
            od = JSON.parseObject(r.s("orderdata"));
        } catch (Exception e) {
            od = null;
        }
        if (od == null || od.getJSONArray("orderProduct") == null || od.getJSONArray("orderProduct").isEmpty()) {
            throw fail("请选择要购买的商品");
        }
        int payment = od.getIntValue("payment");
        if (payment != 14 && payment != 16 && payment != 97 && payment != 100) {
            throw fail("请选择支付方式");
        }
        JSONObject di = od.getJSONObject("deliveryInfo");
        if (di == null || di.getString("ReceiveUserName") == null || di.getString("ReceiveUserName").isEmpty()) {
            throw fail("请填写收货地址");
        }
        List<Object[]> lines = new ArrayList<>();
        for (Object x : od.getJSONArray("orderProduct")) {
            JSONObject it = (JSONObject) x;
            JSONObject p = product(it.getLongValue("productid"));
            JSONObject sku = sku(p, it.getIntValue("skuid"));
            int q = it.getIntValue("quantum");
            if (sku == null && !p.getJSONArray("Skus").isEmpty()) {
                throw fail("商品规格不存在");
            }
            if (q < 1 || q > stockFor(p, sku)) {
                throw fail(p.getString("ProductName") + " 库存不足");
            }
            lines.add(new Object[]{p, sku, q});
        }
        boolean usePoints = od.getString("SmsCode") != null && !od.getString("SmsCode").isEmpty();
        if (usePoints) {
            checkCode(u.phone, "3", od.getString("SmsCode"), true); // the points SMS sent for PointDialog
        }
        Order ord = new Order();
        ord.no = now("yyyyMMddHHmmss") + String.format(Locale.ROOT, "%04d", nextOrder++);
        ord.user = u;
        ord.orderedTime = now("yyyy-MM-dd HH:mm:ss");
        ord.delivery = di;
        ord.leaveMessage = od.getString("leaveMessage") == null ? "" : od.getString("leaveMessage");
        ord.invoice = od.getString("invoice") == null ? "" : od.getString("invoice");
        ord.payName = od.getString("payContactName");
        ord.payTel = od.getString("payContactTel");
        ord.payment = payment;
        for (Object[] l : lines) {
            JSONObject p = (JSONObject) l[0], sku = (JSONObject) l[1];
            int q = (Integer) l[2];
            Sub s = new Sub();
            s.no = ord.no + String.format(Locale.ROOT, "%02d", ord.subs.size() + 1);
            s.productId = p.getLong("Id");
            s.skuId = sku == null ? 0 : sku.getIntValue("Id");
            s.storeId = p.getIntValue("StoreID");
            s.quantity = q;
            s.price = sku == null ? p.getDoubleValue("SellPrice") : sku.getDoubleValue("Price");
            s.name = p.getString("ProductName");
            s.specs = specs(sku);
            s.image = p.getString("Image");
            s.status = payment == 100 ? PAID : UNPAID;
            (sku == null ? p : sku).put("Stock", stockFor(p, sku) - q);
            p.put("Sales", p.getIntValue("Sales") + q);
            ord.total += s.price * q;
            ord.subs.add(s);
            u.cart.removeIf(c -> "1".equals(c.getString("type")) && c.getLongValue("goodsid") == s.productId && c.getIntValue("skuid") == s.skuId);
        }
        Set<String> mains = new HashSet<>();
        for (JSONObject c : u.cart) {
            mains.add(c.getString("id"));
        }
        u.cart.removeIf(c -> !"0".equals(c.getString("parentid")) && !mains.contains(c.getString("parentid")));
        if (usePoints && u.proportion > 0) {
            int fromIntegral = (int) Math.min(u.integral / u.proportion, Math.floor(ord.total));
            int fromCoupon = (int) Math.min(u.ecoupon, Math.floor(ord.total) - fromIntegral);
            ord.usedIntegral = fromIntegral * u.proportion;
            ord.usedCoupon = fromCoupon;
            u.integral -= ord.usedIntegral;
            u.ecoupon -= fromCoupon;
            ord.offers = fromIntegral + fromCoupon;
        }
        orders.add(ord);
        return ok(payJson(ord, payment, r), payment == 100 ? "订单提交成功，请等待商家发货" : "订单提交成功，请尽快付款");
    }

    JSONObject payJson(Order ord, int payment, Req r) {
        StringBuilder names = new StringBuilder();
        for (Sub s : ord.subs) {
            names.append(names.length() > 0 ? "," : "").append(s.name);
        }
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        return o("payOrdeNo", ord.no, "orderNo", ord.no, "payTitle", "订单" + ord.no, "payAmount", Math.round((ord.total - ord.offers) * 100),
                "payReamrk", names.toString(), "tn", "tn=" + ord.no, "frontUrl", r.base + "/web/express/" + ord.subs.get(0).no + ".html",
                "backUrl", r.base + "/PayServer/Pay/PayCallBack", "payment", payment,
                "ExtendData", o("appid", "wxstubapp", "partnerid", "1900000000", "prepayid", "wx" + ord.no, "noncestr", nonce,
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay",
                        "sign", Integer.toHexString((ord.no + nonce).hashCode())));
    }

    Order order(User u, String no) {
        for (Order ord : orders) {
            if (ord.user == u && (ord.no.equals(no) || ord.subs.stream().anyMatch(s -> s.no.equals(no)))) {
                return ord;
            }
        }
        throw fail("订单不存在");
    }

    Sub sub(User u, String no) {
        for (Sub s : order(u, no).subs) {
            if (s.no.equals(no)) {
                return s;
            }
        }
        throw fail("子订单不存在");
    }

    static int status(Order ord) {
        return ord.subs.get(0).status;
    }

    Reply payInfo(Req r) {
        Order ord = order(r.user, r.s("orderNo"));
        if (status(ord) == CLOSED) {
            throw fail("订单已关闭");
        }
        if (status(ord) != UNPAID) {
            throw fail("订单已支付");
        }
        int payment = r.i("payment", 0);
        if (payment != 14 && payment != 16 && payment != 97 && payment != 100) {
            throw fail("请选择支付方式");
        }
        ord.payment = payment;
        if (payment == 100) {
            ord.subs.forEach(s -> s.status = PAID);
        }
        return ok(payJson(ord, payment, r), payment == 100 ? "货到付款订单已提交" : "获取支付信息成功");
    }

    Reply payCallBack(Req r) {
        String no = r.s("payOrdeNo").isEmpty() ? r.s("trade_no") : r.s("payOrdeNo");
        Order ord = null;
        for (Order x : orders) {
            if (x.no.equals(no)) {
                ord = x;
            }
        }
        if (ord == null) {
            throw fail("订单不存在");
        }
        if ("1".equals(r.s("trade_status")) && status(ord) == UNPAID) {
            ord.subs.forEach(s -> s.status = PAID);
            ord.paymentTime = r.s("paymentDate").isEmpty() ? now("yyyy-MM-dd HH:mm:ss") : r.s("paymentDate");
            if (r.i("payment", 0) != 0) {
                ord.payment = r.i("payment", 0);
            }
        }
        return ok(o("payOrdeNo", ord.no, "orderStatus", status(ord)), "1".equals(r.s("trade_status")) ? "支付成功" : "支付未完成");
    }

    // ---------------------------------------------------------------- my orders

    static String fullAddress(JSONObject d) {
        return d.getString("Provice") + d.getString("City") + d.getString("DeliveryArea") + d.getString("DeliveryAddress");
    }

    JSONObject rowJson(Order ord, Sub s, Req r) {
        return o("orderNo", ord.no, "orderNo_sub", s.no, "id", s.productId, "product", s.name, "productName", s.name,
                "specs", s.specs, "quantity", s.quantity, "productPrice", money(s.price), "order_amount", money(s.price * s.quantity),
                "productImage_300_300", abs(r, s.image), "orderStatus", s.status, "orderStatusName", STATUS_NAMES[s.status],
                "orderStatusUrl", r.base + "/web/express/" + s.no + ".html", "isCanDrawback", s.canDrawback, "reviewed", s.reviewed, "refund", s.refund,
                "phoneNumber", ord.delivery.getString("ReceiveUserTel"), "consignee", ord.delivery.getString("ReceiveUserName"),
                "deliveryAddress", fullAddress(ord.delivery), "orderedTime", ord.orderedTime, "payment", ord.payment);
    }

    Reply myOrders(Req r) {
        int want = r.i("orderStatus", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order ord = orders.get(i);
            for (Sub s : ord.user == r.user ? ord.subs : new ArrayList<Sub>()) {
                if (want == 0 || s.status == want) {
                    rows.add(rowJson(ord, s, r));
                }
            }
        }
        return page(rows, r, 15, "暂无订单");
    }

    JSONObject orderJson(Order ord, Req r) {
        JSONArray list = new JSONArray();
        for (Sub s : ord.subs) {
            list.add(rowJson(ord, s, r));
        }
        JSONObject d = ord.delivery;
        return o("orderNo", ord.no, "orderedTime", ord.orderedTime, "paymentTime", ord.paymentTime, "totalPrice", money(ord.total),
                "ordersOffers", ord.offers > 0 ? money(ord.offers) : "", "payAmount", money(ord.total - ord.offers),
                "payment", ord.payment, "orderStatus", status(ord), "orderStatusName", STATUS_NAMES[status(ord)], "invoice", ord.invoice,
                "customer", o("question", ord.leaveMessage, "consignee", d.getString("ReceiveUserName"),
                        "phone", d.getString("ReceiveUserTel"), "deliveryAddress", fullAddress(d)),
                "productList", list);
    }

    Reply closeOrder(Req r) {
        Order ord = order(r.user, r.s("orderno"));
        if (status(ord) != UNPAID) {
            throw fail("只有待付款订单可以关闭");
        }
        for (Sub s : ord.subs) {
            s.status = CLOSED;
            JSONObject p = products.get(s.productId), sku = sku(p, s.skuId);
            (sku == null ? p : sku).put("Stock", stockFor(p, sku) + s.quantity);
            p.put("Sales", p.getIntValue("Sales") - s.quantity);
        }
        ord.user.integral += ord.usedIntegral;
        ord.user.ecoupon += ord.usedCoupon;
        return ok(o("orderNo", ord.no, "orderStatus", CLOSED), "订单已关闭");
    }

    /** Merchant side: every sub-order awaiting shipment of the order (or that one sub-order) is shipped. */
    int ship(String no) {
        int n = 0;
        for (Order ord : orders) {
            for (Sub s : ord.subs) {
                if ((ord.no.equals(no) || s.no.equals(no)) && s.status == PAID) {
                    s.status = SHIPPED;
                    s.expressNo = "SF" + (1000000000L + (long) (random.nextDouble() * 8999999999L));
                    s.shippedTime = now("yyyy-MM-dd HH:mm:ss");
                    n++;
                }
            }
        }
        return n;
    }

    Reply applyDrawback(Req r) {
        JSONObject d;
        try {
            d = JSON.parseObject(r.s("data"));
        } catch (Exception e) {
            d = null;
        }
        if (d == null) {
            throw fail("退款信息不完整");
        }
        String subNo = d.getString("suborderno"), reason = d.getString("drawback_reason");
        List<Sub> subs = new ArrayList<>();
        if (subNo != null && !subNo.isEmpty()) {
            subs.add(sub(r.user, subNo));
        } else {
            subs.addAll(order(r.user, String.valueOf(d.getString("orderno"))).subs);
        }
        subs.removeIf(s -> s.status != RECEIVED || !s.canDrawback);
        if (subs.isEmpty()) {
            throw fail("该订单不能申请退款");
        }
        if (reason == null || reason.isEmpty()) {
            throw fail("请填写退款原因");
        }
        JSONObject rec = (JSONObject) d.clone();
        rec.put("applyTime", now("yyyy-MM-dd HH:mm:ss"));
        for (Sub s : subs) {
            s.status = REFUND;
            s.canDrawback = false;
            s.refund = rec;
        }
        return ok(o("suborderno", subs.get(0).no, "orderStatus", REFUND, "refund", rec), "退款申请已提交，请等待审核");
    }

    // ---------------------------------------------------------------- reviews

    static int reviewClass(int score) {
        return score >= 4 ? 1 : score == 3 ? 2 : 3;
    }

    Reply commentTypes(Req r) {
        long id = r.l("articleid");
        int[] counts = new int[4];
        for (JSONObject rv : reviews) {
            if (rv.getLongValue("articleid") == id) {
                counts[0]++;
                counts[reviewClass(rv.getIntValue("score"))]++;
            }
        }
        String[] names = {"全部", "好评", "中评", "差评"};
        JSONArray out = new JSONArray();
        for (int i = 0; i < 4; i++) {
            out.add(o("pjtype", i, "name", names[i], "count", counts[i]));
        }
        return ok(out, "获取成功");
    }

    JSONObject reviewJson(JSONObject rv) {
        StringBuilder tags = new StringBuilder();
        for (String t : rv.getString("tags").split(",")) {
            for (Object o : seed.getJSONArray("commentTags")) {
                if (((JSONObject) o).getString("id").equals(t.trim())) {
                    tags.append(tags.length() > 0 ? " " : "").append(((JSONObject) o).getString("tagsName"));
                }
            }
        }
        JSONObject j = (JSONObject) rv.clone();
        j.put("tagIds", rv.getString("tags"));
        j.put("tags", tags.toString());
        return j;
    }

    Reply faqList(Req r) {
        long id = r.l("articleId");
        int type = r.i("pjtype", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rv : reviews) {
            if (rv.getLongValue("articleid") == id && (type == 0 || reviewClass(rv.getIntValue("score")) == type)) {
                list.add(reviewJson(rv));
            }
        }
        return page(list, r, 10, "暂无评价");
    }

    JSONObject addReview(Req r, long productId, String text, int score, String tags, String images) {
        product(productId);
        if (text.trim().isEmpty()) {
            throw fail("请填写评价内容");
        }
        if (score < 1 || score > 5) {
            throw fail("请选择评分");
        }
        String name = r.s("userName").isEmpty() ? r.user.phone : r.s("userName");
        String storeId = r.s("storeId").isEmpty() ? String.valueOf(r.user.id) : r.s("storeId");
        JSONObject rv = o("id", nextReview++, "articleid", productId, "question", text, "tags", tags, "images", images,
                "score", score, "userName", name, "storeId", storeId, "createDate", now("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        reviews.add(0, rv);
        for (Order ord : orders) {
            for (Sub s : ord.user == r.user ? ord.subs : new ArrayList<Sub>()) {
                if (s.productId == productId && s.status == RECEIVED) {
                    s.reviewed = true;
                }
            }
        }
        return rv;
    }

    // ---------------------------------------------------------------- uploads, files

    JSONObject upload(Req r) {
        if (r.file == null || r.file.length == 0) {
            return o("status", "0", "path", "", "Message", "没有上传文件");
        }
        String name = r.fileName == null ? "" : r.fileName.toLowerCase(Locale.ROOT);
        String ext = name.endsWith(".png") ? ".png" : name.endsWith(".gif") ? ".gif" : ".jpg";
        String path = "/upload/" + now("yyyyMMdd") + "/" + (nextUpload++) + "_" + Long.toHexString(System.nanoTime()) + ext;
        uploads.put(path, r.file);
        return o("status", "1", "path", path, "Message", "上传成功");
    }

    byte[] apk() {
        return ("stand-in update package, version " + versionName + " (" + versionCode + ")\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
