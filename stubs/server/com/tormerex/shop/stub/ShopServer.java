/*
 * A small stand-in for the shop's server, NOT the real one. It keeps its state in memory (users, SMS
 * codes, sign-ins, carts, orders, messages, courses, the current app release, files) and computes
 * every answer from the request and that state. The app reaches it as the JVM's HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>): requests for www.shop.example, www.mall.example,
 * www.webshop.example and www.gbtags.com arrive here with absolute request URIs; so do those for
 * api.weixin.qq.com, answered by the WeChat web API stand-in WeChatApi.
 * SMS codes are printed to stdout instead of being sent; payments are created but stay unpaid.
 */
package com.tormerex.shop.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ShopServer {

    private static final List<String> SHOP_HOSTS = Arrays.asList("www.shop.example", "www.mall.example", "www.webshop.example");
    private static final String SHOP = "http://www.shop.example/";
    private static final String API = "/api/app/";
    // 需要 token + uid 的接口
    private static final List<String> USER_METHODS = Arrays.asList("checkyzm", "info", "issign", "sign", "shareearn",
            "updloginpwd", "updinfo", "ordercount", "cartcount", "updpaypwd", "recharge", "userNoReadMessage",
            "bindphone", "bindopenid");
    private static final List<String> SMS_PURPOSES = Arrays.asList("reg", "findpwd", "bindphone", "setpaypwd");
    private static final List<String> PRODUCTS = Arrays.asList("1", "2", "3");
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern DATE = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    // 与 MyApp 注册的微信 appid 相同；支付宝 appid 是编的
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER_ID = "1900000000";
    private static final String ALI_APP_ID = "2021000000000000";
    private static final int SIGN_SCORES = 10;
    private static final int SHARE_SCORES = 5;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    // 状态，全部由 this 加锁
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Sms> codes = new HashMap<>();         // "手机号 用途" -> 未使用的验证码
    private final Map<String, Sms> lastSms = new HashMap<>();       // 手机号 -> 最近一次发送的验证码
    private final Map<String, String> courses = new LinkedHashMap<>(); // 课程 id -> video_url
    private final Map<String, byte[]> files = new HashMap<>();      // 路径(不带开头的 /) -> 内容
    private final Map<String, String> release = new LinkedHashMap<>();
    private int nextUid;
    private int nextNo;
    private WeChatApi weChat;

    private static class User {
        String id, tel = "", password = "", paypwd = "", token = "", nickname = "", headimg = "",
                sex = "0", birthday = "", province = "", city = "", userType = "0", openid = "", unionid = "";
        BigDecimal money = new BigDecimal("0.00");
        int scores;
        List<String> signDays = new ArrayList<>();
        Map<String, Integer> cart = new LinkedHashMap<>();
        List<Map<String, Object>> orders = new ArrayList<>();
        List<Map<String, Object>> messages = new ArrayList<>();
        Set<String> shared = new LinkedHashSet<>();
        List<Map<String, Object>> recharges = new ArrayList<>();
    }

    private static class Sms {
        String phone, purpose, code, icon;
    }

    // ---------------- admin ----------------

    /** Starts a server on 127.0.0.1:port in the seed state. */
    public static ShopServer start(int port) throws IOException {
        ShopServer s = new ShopServer();
        s.reset();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return s;
    }

    /** Back to the seed state: no users, no codes; seed courses, products, release and files. */
    public synchronized void reset() {
        users.clear();
        codes.clear();
        lastSms.clear();
        courses.clear();
        files.clear();
        nextUid = 10001;
        nextNo = 1;
        weChat = new WeChatApi();
        int[] colors = {0xE53935, 0x43A047, 0x1E88E5};
        for (int i = 0; i < PRODUCTS.size(); i++) {
            files.put("images/product/" + PRODUCTS.get(i) + ".png", png(colors[i]));
        }
        for (String id : Arrays.asList("1", "2")) {
            String path = "video/course_" + id + ".mp4";
            courses.put(id, path);
            files.put(path, video("course " + id));
        }
        setRelease("1", "0", "1.0", "首个版本");
    }

    /** The stand-in for WeChat's web API that this server also serves (host api.weixin.qq.com). */
    public synchronized WeChatApi weChat() {
        return weChat;
    }

    /** The last SMS code sent to the phone (any purpose), or null. */
    public synchronized String smsCode(String phone) {
        Sms s = lastSms.get(phone);
        return s == null ? null : s.code;
    }

    /** Registers a user as reg does, without an SMS code; returns the uid. */
    public synchronized String addUser(String tel, String password) {
        if (byTel(tel) != null) {
            throw new IllegalArgumentException(tel + " is already registered");
        }
        User u = newUser();
        u.tel = tel;
        u.password = password;
        u.nickname = "用户" + tel.substring(tel.length() - 4);
        return u.id;
    }

    /** Sets the user's payment password, as updpaypwd does, without an SMS code. */
    public synchronized void setPayPassword(String uid, String paypwd) {
        known(uid).paypwd = paypwd;
    }

    /** Adds count pieces of a product to the user's cart. */
    public synchronized void addCartItem(String uid, String productId, int count) {
        Map<String, Integer> cart = known(uid).cart;
        cart.put(productId, cart.getOrDefault(productId, 0) + count);
    }

    /** Adds an order in the given state (1..7, the ordercount slots) to the user. */
    public synchronized void addOrder(String uid, int state) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", "D" + (nextNo++));
        order.put("state", state);
        known(uid).orders.add(order);
    }

    /** Adds an unread message for the user. */
    public synchronized void addMessage(String uid, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("text", text);
        message.put("read", false);
        known(uid).messages.add(message);
    }

    /** Sets the current release; its APK is served at the downloadurl it answers. */
    public synchronized void setRelease(String version, String status, String name, String content) {
        release.put("version", version);
        release.put("status", status);
        release.put("name", name);
        release.put("updatecontent", content);
        release.put("downloadurl", "apk/shop_" + version + ".apk");
        files.put("apk/shop_" + version + ".apk", apk(version));
    }

    /** A copy of the stored user (all fields), or null for an unknown uid. */
    public synchronized Map<String, Object> user(String uid) {
        User u = users.get(uid);
        if (u == null) {
            return null;
        }
        Map<String, Object> m = info(u);
        m.put("password", u.password);
        m.put("paypwd", u.paypwd);
        m.put("openid", u.openid);
        m.put("signDays", new ArrayList<>(u.signDays));
        m.put("cart", new LinkedHashMap<>(u.cart));
        m.put("orders", copy(u.orders));
        m.put("messages", copy(u.messages));
        m.put("shared", new ArrayList<>(u.shared));
        m.put("recharges", copy(u.recharges));
        return m;
    }

    /** Runs the server on args[0] (default 18181) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18181;
        start(port);
        System.out.println("ShopServer (stand-in) listening on 127.0.0.1:" + port
                + "; use it as HTTP proxy for www.shop.example etc.");
        Thread.currentThread().join();
    }

    // ---------------- HTTP ----------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            form(uri.getRawQuery(), p);
            Map<String, Object> weChatAnswer = WeChatApi.HOST.equals(host) ? weChat().answer(path, p) : null;
            if (weChatAnswer != null) {
                send(ex, 200, "application/json;charset=utf-8", gson.toJson(weChatAnswer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("POST".equals(ex.getRequestMethod()) && SHOP_HOSTS.contains(host) && path.startsWith(API)) {
                String method = path.substring(API.length());
                Map<String, Object> answer;
                if ("uploadheadimg".equals(method)) {
                    answer = upload(p.get("uid"), body);
                } else {
                    form(new String(body, StandardCharsets.UTF_8), p);
                    answer = api(method, p);
                }
                if (answer != null) {
                    send(ex, 200, "application/json;charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if ("GET".equals(ex.getRequestMethod())) {
                if ("www.gbtags.com".equals(host) && "/gb/qrcode".equals(path)) {
                    String t = p.get("t");
                    if (t == null || t.isEmpty()) {
                        send(ex, 400, "text/plain", "missing t".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, "image/png", qrcode(t));
                    }
                    return;
                }
                byte[] file = null;
                if (SHOP_HOSTS.contains(host)) {
                    synchronized (this) {
                        file = files.get(path.substring(1));
                    }
                }
                if (file != null) {
                    send(ex, 200, type(path), file);
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String type(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    // ---------------- API ----------------

    private synchronized Map<String, Object> api(String method, Map<String, String> p) {
        User u = current(p);
        switch (method) {
            case "sendsms":
                return sendsms(p, u);
            case "reg":
                return reg(p);
            case "login":
                return login(p);
            case "findpwd":
                return findpwd(p);
            case "appversion":
                return "android".equals(p.get("apptype")) ? ok("获取成功", new LinkedHashMap<>(release)) : fail("未知的应用类型");
            case "wxlogin":
                return wxlogin(p);
            case "courseinfo":
                return courseinfo(p);
        }
        if (!USER_METHODS.contains(method)) {
            return null;
        }
        if (u == null) {
            return fail("请先登录");
        }
        switch (method) {
            case "checkyzm":
                return checkyzm(p);
            case "info":
                return ok("获取成功", info(u));
            case "issign":
                return u.signDays.contains(today()) ? fail("今天已经签到过") : ok("今天还未签到", null);
            case "sign":
                return sign(u);
            case "shareearn":
                return shareearn(u, p);
            case "updloginpwd":
                return updloginpwd(u, p);
            case "updinfo":
                return updinfo(u, p);
            case "ordercount":
                return ordercount(u);
            case "cartcount":
                int count = 0;
                for (int c : u.cart.values()) {
                    count += c;
                }
                return ok("获取成功", count);
            case "updpaypwd":
                return updpaypwd(u, p);
            case "recharge":
                return recharge(u, p);
            case "userNoReadMessage":
                int unread = 0;
                for (Map<String, Object> m : u.messages) {
                    if (!(Boolean) m.get("read")) {
                        unread++;
                    }
                }
                return ok("获取成功", unread);
            case "bindphone":
                return bindphone(u, p);
            default:
                return bindopenid(u, p);
        }
    }

    private Map<String, Object> sendsms(Map<String, String> p, User u) {
        String phone = v(p, "mobile");
        String purpose = v(p, "sms_icon");
        if (!MOBILE.matcher(phone).matches()) {
            return fail("手机号码格式错误");
        }
        if (!SMS_PURPOSES.contains(purpose)) {
            return fail("验证码类型错误");
        }
        User owner = byTel(phone);
        if ("reg".equals(purpose) && owner != null) {
            return fail("该手机号已注册");
        }
        if ("findpwd".equals(purpose) && owner == null) {
            return fail("该手机号未注册");
        }
        if (("bindphone".equals(purpose) || "setpaypwd".equals(purpose)) && u == null) {
            return fail("请先登录");
        }
        if ("bindphone".equals(purpose) && owner != null && owner != u) {
            return fail("该手机号已被其他账号绑定");
        }
        Sms s = new Sms();
        s.phone = phone;
        s.purpose = purpose;
        s.code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        s.icon = hex(8);
        codes.put(phone + " " + purpose, s);
        lastSms.put(phone, s);
        System.out.println("[sms] " + phone + " " + purpose + " code " + s.code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("icon", s.icon);
        return ok("验证码已发送", data);
    }

    private Map<String, Object> reg(Map<String, String> p) {
        String tel = v(p, "tel");
        String password = v(p, "password1");
        if (!MOBILE.matcher(tel).matches()) {
            return fail("手机号码格式错误");
        }
        if (byTel(tel) != null) {
            return fail("该手机号已注册");
        }
        if (password.isEmpty()) {
            return fail("密码不能为空");
        }
        if (!password.equals(v(p, "password2"))) {
            return fail("两次输入的密码不一致");
        }
        if (!useCode(tel, "reg", p)) {
            return fail("验证码错误");
        }
        User u = users.get(addUser(tel, password));
        u.token = hex(16);
        return ok("注册成功", session(u));
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = byTel(v(p, "tel"));
        if (u == null || u.password.isEmpty() || !u.password.equals(v(p, "password"))) {
            return fail("手机号或密码错误");
        }
        u.token = hex(16);
        return ok("登录成功", session(u));
    }

    private Map<String, Object> findpwd(Map<String, String> p) {
        String tel = v(p, "tel");
        String password = v(p, "password1");
        User u = byTel(tel);
        if (u == null) {
            return fail("该手机号未注册");
        }
        if (password.isEmpty()) {
            return fail("密码不能为空");
        }
        if (!password.equals(v(p, "password2"))) {
            return fail("两次输入的密码不一致");
        }
        if (!useCode(tel, "findpwd", p)) {
            return fail("验证码错误");
        }
        u.password = password;
        return ok("密码已重置，请重新登录", null);
    }

    private Map<String, Object> wxlogin(Map<String, String> p) {
        String unionid = v(p, "unionid");
        if (unionid.isEmpty()) {
            return fail("微信授权信息不完整");
        }
        User u = byUnionid(unionid);
        if (u == null) {
            u = newUser();
            u.unionid = unionid;
            u.openid = v(p, "openid");
            u.nickname = v(p, "nickname");
            u.headimg = v(p, "headimg");
        }
        u.token = hex(16);
        return ok("登录成功", session(u));
    }

    private Map<String, Object> courseinfo(Map<String, String> p) {
        String url = courses.get(v(p, "id"));
        if (url == null) {
            return fail("课程不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("video_url", url);
        return ok("获取成功", data);
    }

    private Map<String, Object> checkyzm(Map<String, String> p) {
        // 只核对，不消耗：之后 updpaypwd 还要用同一个验证码
        Sms s = lastSms.get(v(p, "tel"));
        if (s == null || codes.get(s.phone + " " + s.purpose) != s || !s.code.equals(v(p, "yzm"))) {
            return fail("验证码错误");
        }
        return ok("验证成功", null);
    }

    private Map<String, Object> sign(User u) {
        if (u.signDays.contains(today())) {
            return fail("今天已经签到过");
        }
        u.signDays.add(today());
        u.scores += SIGN_SCORES;
        return ok("签到成功，积分+" + SIGN_SCORES, null);
    }

    private Map<String, Object> shareearn(User u, Map<String, String> p) {
        String product = v(p, "productid");
        if (!PRODUCTS.contains(product)) {
            return fail("商品不存在");
        }
        if (!u.shared.add(product)) {
            return fail("已经分享过该商品");
        }
        u.scores += SHARE_SCORES;
        return ok("分享成功，积分+" + SHARE_SCORES, null);
    }

    private Map<String, Object> updloginpwd(User u, Map<String, String> p) {
        String pwd = v(p, "pwd1");
        if (u.password.isEmpty() || !u.password.equals(v(p, "oldpwd"))) {
            return fail("原密码错误");
        }
        if (pwd.isEmpty()) {
            return fail("密码不能为空");
        }
        if (!pwd.equals(v(p, "pwd2"))) {
            return fail("两次输入的密码不一致");
        }
        u.password = pwd;
        return ok("修改成功", null);
    }

    private Map<String, Object> updinfo(User u, Map<String, String> p) {
        if (p.containsKey("nickname") && v(p, "nickname").trim().isEmpty()) {
            return fail("昵称不能为空");
        }
        String birthday = u.birthday;
        if (!v(p, "birthday").isEmpty()) {
            Matcher m = DATE.matcher(v(p, "birthday"));
            if (!m.find()) {
                return fail("生日格式错误");
            }
            birthday = String.format(Locale.US, "%s-%02d-%02d", m.group(1),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        u.birthday = birthday;
        u.nickname = p.getOrDefault("nickname", u.nickname);
        u.sex = p.getOrDefault("sex", u.sex);
        u.province = p.getOrDefault("province", u.province);
        u.city = p.getOrDefault("city", u.city);
        u.headimg = p.getOrDefault("headimg", u.headimg);
        return ok("保存成功", null);
    }

    private Map<String, Object> ordercount(User u) {
        // [0] 全部订单；[1] 待付款 [2] 待收货 [3] 待评价 [4] 好友订单 [5] 代理订单 [6] 优惠券 [7] 收藏：该状态的订单数
        int[] counts = new int[8];
        for (Map<String, Object> order : u.orders) {
            counts[0]++;
            int state = (Integer) order.get("state");
            if (state > 0 && state < counts.length) {
                counts[state]++;
            }
        }
        return ok("获取成功", counts);
    }

    private Map<String, Object> updpaypwd(User u, Map<String, String> p) {
        String pwd = v(p, "pwd");
        if (u.tel.isEmpty()) {
            return fail("请先绑定手机号");
        }
        if (pwd.isEmpty()) {
            return fail("支付密码不能为空");
        }
        if (!pwd.equals(v(p, "pwd1"))) {
            return fail("两次输入的密码不一致");
        }
        if (!useCode(u.tel, "setpaypwd", p)) {
            return fail("验证码错误");
        }
        u.paypwd = pwd;
        return ok("支付密码设置成功", null);
    }

    private Map<String, Object> recharge(User u, Map<String, String> p) {
        String money = v(p, "money");
        String paytype = v(p, "paytype");
        if (!money.matches("[1-9]\\d{0,8}")) {
            return fail("充值金额必须为正整数");
        }
        if (!"0".equals(paytype) && !"1".equals(paytype)) {
            return fail("支付方式错误");
        }
        if (u.paypwd.isEmpty()) {
            return fail("请先设置支付密码");
        }
        if (!u.paypwd.equals(v(p, "pwd"))) {
            return fail("支付密码错误");
        }
        String tradeNo = "R" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (nextNo++);
        String amount = money + ".00";
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("out_trade_no", tradeNo);
        order.put("money", amount);
        order.put("paytype", paytype);
        order.put("state", "unpaid");
        u.recharges.add(order);
        return ok("订单已创建", "1".equals(paytype) ? aliOrder(tradeNo, amount) : wxOrder(tradeNo));
    }

    private Map<String, Object> bindphone(User u, Map<String, String> p) {
        String tel = v(p, "tel");
        if (!MOBILE.matcher(tel).matches()) {
            return fail("手机号码格式错误");
        }
        User owner = byTel(tel);
        if (owner != null && owner != u) {
            return fail("该手机号已被其他账号绑定");
        }
        if (!useCode(tel, "bindphone", p)) {
            return fail("验证码错误");
        }
        u.tel = tel;
        return ok("绑定成功", null);
    }

    private Map<String, Object> bindopenid(User u, Map<String, String> p) {
        String unionid = v(p, "unionid");
        if (unionid.isEmpty()) {
            return fail("微信授权信息不完整");
        }
        User owner = byUnionid(unionid);
        if (owner != null && owner != u) {
            return fail("该微信已绑定其他账号");
        }
        u.unionid = unionid;
        u.openid = v(p, "openid");
        return ok("绑定成功", session(u));
    }

    private Map<String, Object> upload(String uid, byte[] body) {
        String name;
        synchronized (this) {
            if (uid == null || !users.containsKey(uid)) {
                return fail("请先登录");
            }
            if (body.length == 0) {
                return fail("上传文件为空");
            }
            boolean png = body.length > 4 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
            name = uid + "_" + hex(6) + (png ? ".png" : ".jpg");
            files.put("uploads/" + name, body);
        }
        return ok("上传成功", SHOP + "uploads/" + name);
    }

    // ---------------- helpers ----------------

    private static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 1);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 0);
        m.put("message", message);
        return m;
    }

    private static String v(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private User current(Map<String, String> p) {
        if (!p.containsKey("uid")) {
            // the app sends sendsms without uid (NetWorkInterceptor adds none): the token alone names the user
            for (User u : users.values()) {
                if (!u.token.isEmpty() && u.token.equals(v(p, "token"))) {
                    return u;
                }
            }
        }
        User u = users.get(v(p, "uid"));
        return u != null && !u.token.isEmpty() && u.token.equals(v(p, "token")) ? u : null;
    }

    private User known(String uid) {
        User u = users.get(uid);
        if (u == null) {
            throw new IllegalArgumentException("unknown uid " + uid);
        }
        return u;
    }

    private User byTel(String tel) {
        for (User u : users.values()) {
            if (!u.tel.isEmpty() && u.tel.equals(tel)) {
                return u;
            }
        }
        return null;
    }

    private User byUnionid(String unionid) {
        for (User u : users.values()) {
            if (!u.unionid.isEmpty() && u.unionid.equals(unionid)) {
                return u;
            }
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUid++);
        users.put(u.id, u);
        return u;
    }

    /** 验证码须是最近一次发给该手机号、该用途的（连同 icon），用过即作废 */
    private boolean useCode(String phone, String purpose, Map<String, String> p) {
        Sms s = codes.get(phone + " " + purpose);
        if (s == null || !s.code.equals(v(p, "yzm")) || !s.icon.equals(v(p, "icon"))) {
            return false;
        }
        codes.remove(phone + " " + purpose);
        return true;
    }

    private static Map<String, Object> session(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", u.id);
        m.put("token", u.token);
        return m;
    }

    private static Map<String, Object> info(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("token", u.token);
        m.put("nickname", u.nickname);
        m.put("headimg", u.headimg);
        m.put("money", u.money.toPlainString());
        m.put("scores", String.valueOf(u.scores));
        m.put("user_type", u.userType);
        m.put("tel", u.tel);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("province", u.province);
        m.put("city", u.city);
        m.put("unionid", u.unionid);
        return m;
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        List<Map<String, Object>> c = new ArrayList<>();
        for (Map<String, Object> m : list) {
            c.add(new LinkedHashMap<>(m));
        }
        return c;
    }

    /** Random bytes as hex: tokens, tickets, codes and file names here and in WeChatApi. */
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 支付宝 app 支付的 orderInfo（签名是摆样子的） */
    private String aliOrder(String tradeNo, String amount) {
        Map<String, String> biz = new LinkedHashMap<>();
        biz.put("out_trade_no", tradeNo);
        biz.put("total_amount", amount);
        biz.put("subject", "余额充值");
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", ALI_APP_ID);
        params.put("biz_content", gson.toJson(biz));
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("out_trade_no", tradeNo);
        params.put("sign_type", "RSA2");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("total_amount", amount);
        params.put("version", "1.0");
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            encoded.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        // sign_type claims RSA2, but this is only a Base64 SHA-256 digest of the sorted
        // parameters, made with no private key. Alipay's RSA2 is an RSA signature over SHA-256
        // made with the merchant's key.
        String sign = Base64.getEncoder().encodeToString(digest("SHA-256", plain.toString()));
        return encoded.append("sign=").append(URLEncoder.encode(sign, StandardCharsets.UTF_8)).toString();
    }

    /** 微信 app 支付参数 json（签名是摆样子的） */
    private String wxOrder(String tradeNo) {
        Map<String, String> params = new TreeMap<>();
        params.put("appid", WX_APP_ID);
        params.put("noncestr", hex(16));
        params.put("package", "Sign=WXPay");
        params.put("partnerid", WX_PARTNER_ID);
        // A real prepayid is issued by WeChat Pay's unified order API. This one is built locally
        // from the trade number without its leading R, plus random hex.
        params.put("prepayid", "wx" + tradeNo.substring(1) + hex(4));
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        StringBuilder sign = new StringBuilder();
        // WeChat Pay computes this MD5 over the sorted parameters with the merchant API key
        // appended as a final key parameter. Here the digest covers the parameters alone.
        for (byte b : digest("MD5", plain.toString())) {
            sign.append(String.format("%02X", b));
        }
        params.put("sign", sign.toString());
        return gson.toJson(params);
    }

    // ---------------- files ----------------

    private static byte[] qrcode(String text) throws IOException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return png(image);
    }

    /** 商品图：一块纯色 */
    private static byte[] png(int color) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, color);
            }
        }
        try {
            return png(image);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 编造的视频字节：一个 ftyp 头加上标题，不是可播放的视频 */
    private static byte[] video(String title) {
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        byte[] text = title.getBytes(StandardCharsets.UTF_8);
        byte[] b = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, b, head.length, text.length);
        return b;
    }

    /** 编造的 APK：只含一个 release.txt 的 zip */
    private static byte[] apk(String version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write(("shop stand-in release " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
