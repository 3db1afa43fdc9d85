/*
 * Routes each call by its path inside handle: the fixed support and conversation paths go to their
 * own methods, numbered conversation paths and the paid-chat and audio action names are picked out
 * with StubServer.match, and any other path gives null. State lives in the public maps of this one
 * object, and support message, conversation and chat item ids all come from the single nextId
 * counter, so they rise together across users. Changes to a support list, a conversation or an
 * audio record are made under that object's lock, and a message added to a support list wakes the
 * chatWait calls blocked on that list. Points move through server.accounts: a paid chat send is
 * charged only after its checks pass, while audio reserves points in startAudio and settles them
 * in advanceAudio. advanceAudio runs only at the start of an audio call, for the caller's own
 * records, so a generation finishes at the first such call after its readyAt.
 */
package com.jalnevia.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app API's conversations: messages with support (/api/chat/...), the support
 * contacts and agreement (GET /api/support/contacts), AI chat conversations
 * (/api/ai/conversations...) and AI audio generation (/api/ai/audio/{action}). The AI models are
 * plain stand-ins whose answers are computed from the question. Paid models
 * (doubao-seed-2-1-pro/turbo) go through /api/ai/paid-chat/ and are charged from the points
 * wallet (refused while it is short); AI audio longer than its reservation covers waits for the
 * rest ("awaiting_payment"), which the stand-in never takes, until a test calls
 * StubServer.markPaid(requestId).
 *
 * Support chat: POST /api/chat/messages {content} -> {ok,message}; GET /api/chat/messages
 *   ?afterId=|beforeId= -> {ok,items,nextId}; GET /api/chat/wait?afterId=N waits up to 20 s -> {ok,items,nextId};
 *   POST /api/chat/delivered|read {messageId} -> {ok}.
 *   Messages: {id,from:user|support,content,createdAt,delivered,read}.
 * AI chat: GET /api/ai/conversations?beforeId= -> {ok,items,nextBeforeId}; POST {title} creates;
 *   GET /api/ai/conversations/{id} -> {ok,conversation,items}; POST /{id} {title,revision} renames;
 *   DELETE /{id} -> {ok,deleted,id}; POST /{id}/clear {revision}; POST /{id}/settings
 *   {continuous,revision}; POST /{id}/messages {text,image?,model,requestId,revision}
 *   -> {ok,item,conversation,items};
 *   POST /{id}/recover {requestId} -> {ok,state:not_committed} or {ok,request}.
 * Paid chat: /api/ai/paid-chat/catalog | wallet | submit (also send) {conversationId,revision,
 *   requestId,model,thinking,search,text} -> {ok,request:{requestId,recovery,fundsState:settled,
 *   content,chargeText,...}} | status {requestId} | stop {requestId} | recover {recovery}.
 *   quote {the same fields} (members only) -> {ok,requestId,units,priceText,searchPriceText,
 *   expiresAt (s),recovery,confirmation}; a send carrying {confirmation,confirmed:true} must match
 *   an unexpired quote of the same request and keeps the quote's recovery token.
 * AI audio: list/submit/status/recover/pay/download/delete/regenerate (see audio()); a submission
 *   reserves 240 points, is generated audioGenerationMillis later and is charged 10 points a second.
 */
public final class ChatApi {
    public static final List<String> PAID_MODELS = java.util.Arrays.asList("doubao-seed-2-1-pro-260628", "doubao-seed-2-1-turbo-260628");
    public static final long PAID_CHAT_UNITS = 200;
    public static final long PAID_SEARCH_UNITS = 100;

    public static final class Conversation {
        public long id;
        public long userId;
        public String title;
        public long revision = 1;
        public boolean continuous = true;
        public long updatedAt;
        public final List<JSONObject> items = new ArrayList<>();
    }

    public final StubServer server;
    /** userId -> support messages, oldest first. */
    public final Map<Long, List<JSONObject>> support = new ConcurrentHashMap<>();
    public final Map<Long, Conversation> conversations = new ConcurrentHashMap<>();
    /** requestId -> audio record; payload bytes kept separately. */
    public final Map<String, JSONObject> audio = new ConcurrentHashMap<>();
    public final Map<String, byte[]> audioBytes = new ConcurrentHashMap<>();
    /** Paid chat results by requestId and by recovery token. */
    public final Map<String, JSONObject> paidChats = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> paidByRecovery = new ConcurrentHashMap<>();
    /** Paid chat quotes by requestId: what was priced, its recovery token and confirmation. */
    public final Map<String, JSONObject> paidQuotes = new ConcurrentHashMap<>();
    public long nextId = 1;
    public long audioSequence = 0;

    public ChatApi(StubServer server) {
        this.server = server;
    }

    synchronized long nextId() {
        return nextId++;
    }

    // ---- test-only ----

    public void supportReply(long userId, String text) {
        List<JSONObject> list = support.computeIfAbsent(userId, k -> new ArrayList<>());
        synchronized (list) {
            list.add(message("support", text));
            list.notifyAll();
        }
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        switch (p) {
            case "/api/chat/messages": return chatMessages(c);
            case "/api/chat/wait": return chatWait(c);
            case "/api/chat/delivered": return chatMark(c, "delivered");
            case "/api/chat/read": return chatMark(c, "read");
            case "/api/support/contacts": return contacts();
            case "/api/ai/conversations": return conversations(c);
            default: break;
        }
        String[] m = StubServer.match("/api/ai/conversations/(\\d+)(?:/(clear|settings|messages|recover))?", p);
        if (m != null) return conversation(c, Long.parseLong(m[1]), m[2] == null ? "" : m[2]);
        m = StubServer.match("/api/ai/paid-chat/(catalog|quote|submit|send|status|recover|stop|wallet)", p);
        if (m != null) return paidChat(c, m[1]);
        // The paid-chat controller (PaidChatPendingController) names its actions bare (/api/catalog,
        // /api/status {requestId}, /api/quote, /api/send, ...); /api/status without one is the lucky
        // draw's and /api/wallet the account's (AccountApi).
        m = StubServer.match("/api/(catalog|quote|send|status|recover|stop)", p);
        if (m != null) return paidChat(c, m[1]);
        m = StubServer.match("/api/ai/audio/(list|submit|status|recover|pay|download|delete|regenerate)", p);
        if (m != null) return audio(c, m[1]);
        return null;
    }

    // ---- support chat ----

    JSONObject message(String from, String content) {
        JSONObject o = new JSONObject();
        AccountApi.put(o, "id", nextId());
        AccountApi.put(o, "from", from);
        AccountApi.put(o, "sender", from);
        AccountApi.put(o, "content", content);
        AccountApi.put(o, "createdAt", System.currentTimeMillis());
        AccountApi.put(o, "delivered", false);
        AccountApi.put(o, "read", false);
        return o;
    }

    StubServer.Reply chatMessages(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        List<JSONObject> list = support.computeIfAbsent(u.id, k -> new ArrayList<>());
        synchronized (list) {
            if ("POST".equals(c.method)) {
                String content = c.json().optString("content", "").trim();
                if (content.isEmpty() || content.length() > 2000) throw new StubServer.Fail(400, "bad_content", "消息需为 1 至 2000 个字符。");
                JSONObject msg = message("user", content);
                list.add(msg);
                list.notifyAll();
                return StubServer.okReply("message", msg);
            }
            long before = MediaApi.parseInt(c.q("beforeId"), 0);
            long after = MediaApi.parseInt(c.q("afterId"), 0);
            JSONArray items = new JSONArray();
            long next = after;
            for (JSONObject o : list) {
                long id = o.optLong("id");
                if ((before <= 0 || id < before) && id > after) {
                    items.put(o);
                    next = Math.max(next, id);
                }
            }
            return StubServer.okReply("items", items, "nextId", next);
        }
    }

    StubServer.Reply chatWait(StubServer.Call c) throws InterruptedException {
        AccountApi.User u = server.accounts.user(c);
        long after = Math.max(0, MediaApi.parseInt(c.q("afterId"), 0));
        List<JSONObject> list = support.computeIfAbsent(u.id, k -> new ArrayList<>());
        long deadline = System.currentTimeMillis() + Math.min(20, Math.max(0, MediaApi.parseInt(c.q("timeout"), 20))) * 1000L;
        synchronized (list) {
            while (true) {
                JSONArray items = new JSONArray();
                long next = after;
                for (JSONObject o : list) {
                    if (o.optLong("id") > after) {
                        items.put(o);
                        next = Math.max(next, o.optLong("id"));
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (items.length() > 0 || left <= 0) return StubServer.okReply("items", items, "nextId", next);
                list.wait(left);
            }
        }
    }

    StubServer.Reply chatMark(StubServer.Call c, String field) {
        AccountApi.User u = server.accounts.user(c);
        long id = c.json().optLong("messageId");
        List<JSONObject> list = support.computeIfAbsent(u.id, k -> new ArrayList<>());
        synchronized (list) {
            boolean found = false;
            for (JSONObject o : list) {
                // Marking one message marks every earlier support message too.
                if ("support".equals(o.optString("from")) && o.optLong("id") <= id) {
                    AccountApi.put(o, field, true);
                    if (field.equals("read")) AccountApi.put(o, "delivered", true);
                    found |= o.optLong("id") == id;
                }
            }
            if (!found) throw new StubServer.Fail(404, "message_not_found", "消息不存在");
            return StubServer.okReply("messageId", id);
        }
    }

    StubServer.Reply contacts() {
        JSONObject config = new JSONObject();
        AccountApi.put(config, "managed", true);
        JSONArray items = new JSONArray();
        JSONObject phone = new JSONObject();
        AccountApi.put(phone, "id", "hotline");
        AccountApi.put(phone, "title", "客服热线");
        AccountApi.put(phone, "kind", "custom");
        AccountApi.put(phone, "number", "4000000000");
        AccountApi.put(phone, "copyLabel", "复制客服热线");
        AccountApi.put(phone, "placements", new JSONArray().put("user_center").put("about").put("agreement"));
        items.put(phone);
        AccountApi.put(config, "items", items);
        JSONObject agreement = new JSONObject();
        AccountApi.put(agreement, "id", "user-agreement");
        AccountApi.put(agreement, "title", "用户协议");
        AccountApi.put(agreement, "content", "欢迎使用本应用。使用本应用即表示你同意遵守本协议。");
        AccountApi.put(agreement, "version", 1);
        AccountApi.put(config, "agreement", agreement);
        return StubServer.okReply("config", config);
    }

    // ---- AI chat ----

    static String answer(String question, String model, boolean hasImage) {
        String q = question.trim();
        StringBuilder sb = new StringBuilder();
        sb.append("（").append(model.isEmpty() ? "默认模型" : model).append("）");
        if (hasImage) sb.append("我看到了你发来的图片。");
        sb.append("你的问题是“").append(q).append("”，共").append(q.codePointCount(0, q.length())).append("个字。");
        if (q.endsWith("？") || q.endsWith("?")) sb.append("这是一个提问，我的回答是：请参考相关资料，并结合实际情况判断。");
        else sb.append("我已经记下了。");
        return sb.toString();
    }

    JSONObject conversationJson(Conversation cv) {
        JSONObject o = new JSONObject();
        AccountApi.put(o, "id", cv.id);
        AccountApi.put(o, "title", cv.title);
        AccountApi.put(o, "revision", cv.revision);
        AccountApi.put(o, "continuous", cv.continuous);
        AccountApi.put(o, "updatedAt", cv.updatedAt);
        AccountApi.put(o, "count", cv.items.size());
        return o;
    }

    JSONArray itemsJson(Conversation cv) {
        JSONArray a = new JSONArray();
        for (JSONObject o : cv.items) a.put(o);
        return a;
    }

    StubServer.Reply conversations(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        if ("POST".equals(c.method)) {
            String title = c.json().optString("title", "").trim();
            if (title.isEmpty()) title = "新会话";
            if (title.length() > 60) throw new StubServer.Fail(400, "bad_title", "会话名称不超过 60 个字符。");
            Conversation cv = new Conversation();
            cv.id = nextId();
            cv.userId = u.id;
            cv.title = title;
            cv.updatedAt = System.currentTimeMillis();
            conversations.put(cv.id, cv);
            return StubServer.okReply("conversation", conversationJson(cv), "id", cv.id);
        }
        long before = MediaApi.parseInt(c.q("beforeId"), 0);
        List<Conversation> mine = new ArrayList<>();
        for (Conversation cv : conversations.values()) if (cv.userId == u.id && (before <= 0 || cv.id < before)) mine.add(cv);
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray items = new JSONArray();
        long next = 0;
        for (int i = 0; i < mine.size(); i++) {
            if (i == 20) {
                next = mine.get(19).id;
                break;
            }
            items.put(conversationJson(mine.get(i)));
        }
        return StubServer.okReply("items", items, "nextBeforeId", next);
    }

    StubServer.Reply conversation(StubServer.Call c, long id, String action) {
        AccountApi.User u = server.accounts.user(c);
        Conversation cv = conversations.get(id);
        if (cv == null || cv.userId != u.id) throw new StubServer.Fail(404, "conversation_not_found", "会话不存在或已删除");
        synchronized (cv) {
            if ("DELETE".equals(c.method)) {
                conversations.remove(id);
                return StubServer.okReply("deleted", true, "id", id);
            }
            if (!"POST".equals(c.method)) {
                return StubServer.okReply("conversation", conversationJson(cv), "items", itemsJson(cv));
            }
            JSONObject b = c.json();
            if (action.equals("recover")) {
                String requestId = b.optString("requestId");
                for (JSONObject item : cv.items) {
                    if (item.optString("requestId").equals(requestId)) return StubServer.okReply("request", item, "state", item.optString("status"));
                }
                return StubServer.okReply("state", "not_committed");
            }
            if (b.has("revision") && b.optLong("revision") != cv.revision) {
                throw new StubServer.Fail(409, "revision_conflict", "会话已在其他设备修改，请刷新。");
            }
            switch (action) {
                case "clear":
                    cv.items.clear();
                    break;
                case "settings":
                    cv.continuous = b.optBoolean("continuous", cv.continuous);
                    break;
                case "messages":
                    return send(c, u, cv, b);
                default: {
                    String title = b.optString("title", "").trim();
                    if (title.isEmpty() || title.length() > 60) throw new StubServer.Fail(400, "bad_title", "会话名称需为 1 至 60 个字符。");
                    cv.title = title;
                }
            }
            cv.revision++;
            cv.updatedAt = System.currentTimeMillis();
            return StubServer.okReply("conversation", conversationJson(cv), "items", itemsJson(cv));
        }
    }

    StubServer.Reply send(StubServer.Call c, AccountApi.User u, Conversation cv, JSONObject b) {
        String text = b.optString("text", "").trim();
        String requestId = b.optString("requestId", "").trim();
        String model = b.optString("model", "");
        boolean hasImage = !b.optString("image", "").isEmpty();
        if (text.isEmpty() && !hasImage) throw new StubServer.Fail(400, "empty", "请输入问题。");
        if (!requestId.matches("[A-Za-z0-9-]{8,80}")) throw new StubServer.Fail(400, "bad_request_id", "请求编号无效。");
        for (JSONObject item : cv.items) {
            // A retried request answers the first outcome.
            if (item.optString("requestId").equals(requestId)) {
                return StubServer.okReply("item", item, "request", item, "conversation", conversationJson(cv));
            }
        }
        JSONObject item = new JSONObject();
        AccountApi.put(item, "id", nextId());
        AccountApi.put(item, "requestId", requestId);
        AccountApi.put(item, "question", text);
        AccountApi.put(item, "hasImage", hasImage);
        AccountApi.put(item, "model", model);
        AccountApi.put(item, "updatedAt", System.currentTimeMillis());
        if (PAID_MODELS.contains(model)) {
            throw new StubServer.Fail(402, "paid_model", "该模型按次计费，请通过付费对话发送。");
        }
        AccountApi.put(item, "status", "done");
        AccountApi.put(item, "reply", answer(text, model, hasImage));
        cv.items.add(item);
        cv.revision++;
        cv.updatedAt = System.currentTimeMillis();
        if ("新会话".equals(cv.title) && !text.isEmpty()) cv.title = text.length() > 20 ? text.substring(0, 20) : text;
        return StubServer.okReply("item", item, "request", item, "conversation", conversationJson(cv), "items", itemsJson(cv));
    }

    // ---- paid chat ----

    /**
     * Paid models are charged from the points wallet: a send is refused (402 insufficient_points,
     * nothing reserved) unless the wallet holds the price, which only a paid top-up
     * (StubServer.markPaid) or StubServer.addPoints puts there. A paid send is answered at once
     * and settled; status/recover find it again by requestId or recovery token.
     */
    StubServer.Reply paidChat(StubServer.Call c, String action) {
        AccountApi.User u = server.accounts.user(c);
        JSONObject b = c.json();
        switch (action) {
            case "catalog": {
                JSONArray models = new JSONArray();
                for (String m : PAID_MODELS) {
                    JSONObject o = new JSONObject();
                    AccountApi.put(o, "id", m);
                    AccountApi.put(o, "model", m);
                    AccountApi.put(o, "name", m.contains("pro") ? "豆包 2.1 Pro" : "豆包 2.1 Turbo");
                    AccountApi.put(o, "available", true);
                    AccountApi.put(o, "units", PAID_CHAT_UNITS);
                    AccountApi.put(o, "priceText", AccountApi.unitsText(PAID_CHAT_UNITS) + "/次");
                    models.put(o);
                }
                // Paid sending is open; it is for members (vipEligible), charged from the wallet.
                return StubServer.okReply("enabled", true, "vipEligible", u.isVip(), "models", models, "searchUnits", PAID_SEARCH_UNITS,
                        "searchPriceText", AccountApi.unitsText(PAID_SEARCH_UNITS) + "/次搜索");
            }
            case "wallet":
                return StubServer.okReply("wallet", server.accounts.walletJson(u));
            case "status": case "stop": {
                JSONObject r = paidChats.get(b.optString("requestId"));
                if (r == null || r.optLong("userId") != u.id) return StubServer.okReply("state", "not_committed", "requestId", b.optString("requestId"));
                return StubServer.okReply("request", r, "state", r.optString("fundsState"), "requestId", r.optString("requestId"));
            }
            case "recover": {
                JSONObject r = paidByRecovery.get(b.optString("recovery"));
                if (r == null || r.optLong("userId") != u.id) return StubServer.okReply("state", "not_committed");
                return StubServer.okReply("request", r, "state", r.optString("fundsState"), "requestId", r.optString("requestId"));
            }
            default:
                break;
        }
        String requestId = b.optString("requestId", "").trim();
        if (!requestId.matches("[A-Za-z0-9-]{8,80}")) throw new StubServer.Fail(400, "bad_request_id", "请求编号无效。");
        JSONObject done = paidChats.get(requestId);
        if (done != null) return StubServer.okReply("request", done, "state", done.optString("fundsState"), "requestId", requestId);
        String model = b.optString("model");
        if (!PAID_MODELS.contains(model)) throw new StubServer.Fail(400, "bad_model", "该模型不支持付费对话。");
        Conversation cv = conversations.get(b.optLong("conversationId"));
        if (cv == null || cv.userId != u.id) throw new StubServer.Fail(404, "conversation_not_found", "会话不存在或已删除");
        String text = b.optString("text", "").trim();
        if (text.isEmpty()) throw new StubServer.Fail(400, "empty", "请输入问题。");
        boolean search = b.optBoolean("search", false);
        long price = PAID_CHAT_UNITS + (search ? PAID_SEARCH_UNITS : 0);
        if ("quote".equals(action)) return quote(u, cv, b, requestId, model, text, search, price);
        // A confirmed send must be the request that was quoted, before the quote runs out.
        JSONObject quoted = null;
        if (b.has("confirmation")) {
            quoted = paidQuotes.get(requestId);
            if (quoted == null || quoted.optLong("userId") != u.id || !b.optBoolean("confirmed")
                    || !quoted.optString("confirmation").equals(b.optString("confirmation"))) {
                throw new StubServer.Fail(409, "quote_mismatch", "报价核对失败，请重新发送获取报价。");
            }
            if (quoted.optLong("expiresAt") <= StubServer.now()) throw new StubServer.Fail(409, "quote_expired", "报价已失效，请重新发送获取报价。");
            if (!quoted.optString("fingerprint").equals(quoteFingerprint(cv.id, model, b.optString("thinking"), search, text))) {
                throw new StubServer.Fail(409, "quote_mismatch", "内容或设置已变化，请重新报价。");
            }
        }
        synchronized (cv) {
            if (b.has("revision") && b.optLong("revision") != cv.revision) {
                throw new StubServer.Fail(409, "revision_conflict", "会话已在其他设备修改，请刷新。");
            }
            server.accounts.charge(u, price, "付费对话 " + model);
            String reply = answer(text, model, false);
            JSONObject item = new JSONObject();
            AccountApi.put(item, "id", nextId());
            AccountApi.put(item, "requestId", requestId);
            AccountApi.put(item, "question", text);
            AccountApi.put(item, "reply", reply);
            AccountApi.put(item, "status", "done");
            AccountApi.put(item, "model", model);
            AccountApi.put(item, "hasImage", false);
            AccountApi.put(item, "updatedAt", System.currentTimeMillis());
            cv.items.add(item);
            cv.revision++;
            cv.updatedAt = System.currentTimeMillis();
            JSONObject r = new JSONObject();
            AccountApi.put(r, "userId", u.id);
            AccountApi.put(r, "requestId", requestId);
            AccountApi.put(r, "recovery", quoted != null ? quoted.optString("recovery")
                    : StubServer.sha256("recovery/" + requestId + "/" + System.nanoTime()).substring(0, 32));
            AccountApi.put(r, "recoverUntil", System.currentTimeMillis() + 600_000L);
            AccountApi.put(r, "conversationId", cv.id);
            AccountApi.put(r, "revision", cv.revision);
            AccountApi.put(r, "model", model);
            AccountApi.put(r, "thinking", "enabled".equals(b.optString("thinking")));
            AccountApi.put(r, "search", search);
            AccountApi.put(r, "title", cv.title);
            AccountApi.put(r, "content", reply);
            AccountApi.put(r, "text", reply);
            AccountApi.put(r, "fundsState", "settled");
            AccountApi.put(r, "chargeText", AccountApi.unitsText(price));
            AccountApi.put(r, "reservedText", AccountApi.unitsText(0));
            AccountApi.put(r, "searchCalls", search ? "1" : "0");
            AccountApi.put(r, "searchChargeText", AccountApi.unitsText(search ? PAID_SEARCH_UNITS : 0));
            AccountApi.put(r, "sources", new JSONArray());
            JSONObject usage = new JSONObject();
            AccountApi.put(usage, "inputTokens", text.codePointCount(0, text.length()));
            AccountApi.put(usage, "outputTokens", reply.codePointCount(0, reply.length()));
            AccountApi.put(r, "usage", usage);
            paidChats.put(requestId, r);
            paidByRecovery.put(r.optString("recovery"), r);
            paidQuotes.remove(requestId);
            return StubServer.okReply("request", r, "state", "settled", "requestId", requestId);
        }
    }

    /**
     * Prices one paid request for a member: the model's price plus the search surcharge, valid for
     * five minutes. The recovery token lets the app find the request again after a lost answer;
     * the confirmation binds the price to exactly what was asked (conversation, model, thinking,
     * search, text), so a send with other content is refused. Nothing is charged here.
     */
    StubServer.Reply quote(AccountApi.User u, Conversation cv, JSONObject b, String requestId, String model, String text,
            boolean search, long price) {
        if (!u.isVip()) throw new StubServer.Fail(403, "vip_required", "付费发送需要有效VIP。");
        synchronized (cv) {
            if (b.has("revision") && b.optLong("revision") != cv.revision) {
                throw new StubServer.Fail(409, "revision_conflict", "会话已在其他设备修改，请刷新。");
            }
        }
        String fingerprint = quoteFingerprint(cv.id, model, b.optString("thinking"), search, text);
        long expiresAt = StubServer.now() + 300;
        JSONObject q = new JSONObject();
        AccountApi.put(q, "userId", u.id);
        AccountApi.put(q, "requestId", requestId);
        AccountApi.put(q, "fingerprint", fingerprint);
        AccountApi.put(q, "expiresAt", expiresAt);
        AccountApi.put(q, "recovery", StubServer.sha256("recovery/" + requestId + "/" + System.nanoTime()).substring(0, 32));
        AccountApi.put(q, "confirmation", StubServer.sha256("confirm/" + u.id + "/" + requestId + "/" + fingerprint + "/" + price).substring(0, 32));
        paidQuotes.put(requestId, q);
        return StubServer.okReply("requestId", requestId, "model", model, "units", price,
                "priceText", AccountApi.unitsText(price) + "/次",
                "searchPriceText", search ? "联网搜索另加" + AccountApi.unitsText(PAID_SEARCH_UNITS) + "，本次共" + AccountApi.unitsText(price) : "",
                "expiresAt", expiresAt, "recovery", q.optString("recovery"), "confirmation", q.optString("confirmation"));
    }

    static String quoteFingerprint(long conversationId, String model, String thinking, boolean search, String text) {
        return StubServer.sha256(conversationId + "\n" + model + "\n" + thinking + "\n" + search + "\n" + text);
    }

    // ---- AI audio ----

    /** Points held back by each submission while it is generated (the app wants 240 available). */
    public static final long AUDIO_RESERVE_UNITS = 24000;
    /** The price of generated audio: 10 points a second. */
    public static final long AUDIO_UNITS_PER_SECOND = 1000;
    /** How long a generation takes (ms of real time); a test may change it. */
    public long audioGenerationMillis = 500;
    /** requestId -> the submission's own settings (prompt, speaker, ...), kept for regenerate. */
    public final Map<String, JSONObject> audioRequests = new ConcurrentHashMap<>();

    JSONObject audioRecord(AccountApi.User u, String requestId) {
        JSONObject rec = audio.get(requestId);
        if (rec == null || rec.optLong("userId") != u.id) return null;
        return rec;
    }

    /**
     * A generation whose time has come is finished: the audio (the prompt's length at four
     * characters a second) is made and charged. What the reservation covers is settled and the
     * record is completed; a longer one is settled up to the reservation and waits for the
     * rest to be paid (awaiting_payment), its audio held back until then.
     */
    void advanceAudio(JSONObject rec) {
        synchronized (rec) {
            if (!"processing".equals(rec.optString("state")) || System.currentTimeMillis() < rec.optLong("readyAt")) return;
            JSONObject settings = audioRequests.get(rec.optString("requestId"));
            String text = settings == null ? "" : settings.optString("prompt");
            int seconds = Math.max(1, text.codePointCount(0, text.length()) / 4);
            byte[] bytes = speech(text, seconds);
            audioBytes.put(rec.optString("requestId"), bytes);
            long cost = seconds * AUDIO_UNITS_PER_SECOND;
            AccountApi.User u = server.accounts.usersById.get(rec.optLong("userId"));
            long settled = Math.min(cost, AUDIO_RESERVE_UNITS);
            synchronized (u) {
                u.reserved -= AUDIO_RESERVE_UNITS;
                u.points -= settled;
                server.accounts.ledger(u, "settle", -settled, "AI音频 " + seconds + "秒");
            }
            AccountApi.put(rec, "billableSeconds", seconds);
            AccountApi.put(rec, "totalUnits", cost);
            AccountApi.put(rec, "bytes", bytes.length);
            AccountApi.put(rec, "sha256", StubServer.sha256(bytes));
            if (cost > settled) {
                AccountApi.put(rec, "owedUnits", cost - settled);
                AccountApi.put(rec, "state", "awaiting_payment");
                AccountApi.put(rec, "message", "生成完成，超出预留，需补款" + (cost - settled) / 100 + "积分后领取。");
            } else {
                AccountApi.put(rec, "state", "completed");
                AccountApi.put(rec, "message", "生成完成。");
            }
        }
    }

    /** The spoken audio stand-in: 8 kHz tones, one short tone per character. */
    static byte[] speech(String text, int seconds) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int samples = seconds * MediaApi.RATE;
        MediaApi.writeWavHeader(out, samples * 2);
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < samples; i++) {
            int cp = cps.length == 0 ? 0 : cps[(i / (MediaApi.RATE / 4)) % cps.length];
            double hz = 200 + cp % 400;
            int v = (int) (6000 * Math.sin(2 * Math.PI * hz * i / MediaApi.RATE));
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
        }
        return out.toByteArray();
    }

    /** Test-only: the rest of an awaiting_payment record was paid elsewhere; it is completed. */
    public boolean markPaid(String requestId) {
        JSONObject rec = audio.get(requestId);
        if (rec == null) return false;
        synchronized (rec) {
            if (!"awaiting_payment".equals(rec.optString("state"))) return false;
            rec.remove("owedUnits");
            AccountApi.put(rec, "state", "completed");
            AccountApi.put(rec, "message", "补款已到账，可以播放。");
            return true;
        }
    }

    /**
     * A reference audio (base64) as the server checks it: at most 10MB, a WAV of at most 30
     * seconds or an MP3 (its length taken at 128 kbit/s).
     */
    static void checkReference(String base64) {
        byte[] data;
        try {
            data = java.util.Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new StubServer.Fail(400, "bad_reference", "参考音频数据无效。");
        }
        if (data.length == 0 || data.length > 10 * 1024 * 1024) throw new StubServer.Fail(400, "bad_reference", "参考音频不能超过10MB。");
        double seconds;
        String head = new String(data, 0, Math.min(12, data.length), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (data.length >= 44 && head.startsWith("RIFF") && head.endsWith("WAVE")) {
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int byteRate = bb.getInt(28);
            if (byteRate <= 0) throw new StubServer.Fail(400, "bad_reference", "参考音频格式无效。");
            seconds = (data.length - 44) / (double) byteRate;
        } else if (head.startsWith("ID3") || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)) {
            seconds = data.length * 8 / 128000.0;
        } else {
            throw new StubServer.Fail(400, "bad_reference", "参考音频格式无效，请选择WAV或MP3。");
        }
        if (seconds > 30) throw new StubServer.Fail(400, "bad_reference", "参考音频不能超过30秒。");
    }

    /**
     * A new generation for the user: 240 points are reserved (402 when fewer are available),
     * the record starts as processing and is finished audioGenerationMillis later.
     */
    JSONObject startAudio(AccountApi.User u, String requestId, JSONObject settings) {
        synchronized (u) {
            if (u.points - u.reserved < AUDIO_RESERVE_UNITS) throw new StubServer.Fail(402, "insufficient_points", "可用积分不足240积分，请联系客服充值。");
            u.reserved += AUDIO_RESERVE_UNITS;
        }
        String prompt = settings.optString("prompt");
        JSONObject rec = new JSONObject();
        AccountApi.put(rec, "requestId", requestId);
        AccountApi.put(rec, "userId", u.id);
        int cut = prompt.codePointCount(0, prompt.length()) > 20 ? prompt.offsetByCodePoints(0, 20) : prompt.length();
        AccountApi.put(rec, "title", prompt.substring(0, cut));
        synchronized (this) {
            AccountApi.put(rec, "sequence", ++audioSequence);
        }
        AccountApi.put(rec, "createdAt", System.currentTimeMillis());
        AccountApi.put(rec, "readyAt", System.currentTimeMillis() + audioGenerationMillis);
        AccountApi.put(rec, "state", "processing");
        AccountApi.put(rec, "message", "正在生成，请稍候查询。");
        AccountApi.put(rec, "billableSeconds", 0);
        AccountApi.put(rec, "totalUnits", 0);
        AccountApi.put(rec, "canRegenerate", true);
        audioRequests.put(requestId, settings);
        audio.put(requestId, rec);
        return rec;
    }

    /**
     * AI audio generation (AudioTaskController.callAudioApi, POST /api/ai/audio/{action}):
     * list {beforeSequence} -> {enabled, availableUnits, items (newest first, 20 a page),
     *   nextBeforeSequence (0: no older page), wallet};
     * submit {requestId, prompt (1-3000), speaker, speechRate -50..100, volume -50..100,
     *   pitch -12..12, watermark, references (base64 audio)} -> {request} (a repeated requestId
     *   answers its record);
     * status | recover {requestId} -> {request}, an id never received answers state
     *   not_submitted; pay {requestId} -> {request, paid}: the billing stand-in never completes a
     *   payment (StubServer.markPaid does, for tests); download {requestId, offset} ->
     *   {offset, total, sha256, data (base64, at most 512KB)} of a completed record;
     * delete {requestId} -> {deleted, requestId} of a completed or failed record;
     * regenerate {requestId (new), sourceRequestId} -> {request}: the source's settings again.
     */
    StubServer.Reply audio(StubServer.Call c, String action) {
        AccountApi.User u = server.accounts.user(c);
        JSONObject b = c.json();
        String requestId = b.optString("requestId", "");
        for (JSONObject r : audio.values()) {
            if (r.optLong("userId") == u.id) advanceAudio(r);
        }
        if (action.equals("list")) {
            long before = b.optLong("beforeSequence", 0);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject r : audio.values()) {
                if (r.optLong("userId") == u.id && (before <= 0 || r.optLong("sequence") < before)) mine.add(r);
            }
            mine.sort((x, y) -> Long.compare(y.optLong("sequence"), x.optLong("sequence")));
            JSONArray items = new JSONArray();
            long next = 0;
            for (int i = 0; i < mine.size(); i++) {
                if (i == 20) {
                    next = mine.get(19).optLong("sequence");
                    break;
                }
                items.put(mine.get(i));
            }
            long available;
            synchronized (u) {
                available = u.points - u.reserved;
            }
            return StubServer.okReply("enabled", true, "availableUnits", available, "items", items,
                    "nextBeforeSequence", next, "wallet", server.accounts.walletJson(u));
        }
        if (!requestId.matches("[A-Za-z0-9-]{16,80}")) throw new StubServer.Fail(400, "bad_request_id", "音频编号无效。");
        JSONObject rec = audioRecord(u, requestId);
        if (audio.containsKey(requestId) && rec == null) throw new StubServer.Fail(409, "request_id_taken", "音频编号已被使用。");
        switch (action) {
            case "submit": {
                if (rec != null) return StubServer.okReply("request", rec);
                String prompt = b.optString("prompt", "").trim();
                int length = prompt.codePointCount(0, prompt.length());
                if (length < 1 || length > 3000) throw new StubServer.Fail(400, "bad_prompt", "请输入1到3000字的提示词。");
                String speaker = b.optString("speaker", "").trim();
                if (!speaker.isEmpty() && !speaker.matches("[A-Za-z0-9_.-]{1,64}")) throw new StubServer.Fail(400, "bad_speaker", "音色ID无效。");
                JSONArray references = b.optJSONArray("references");
                int count = references == null ? 0 : references.length();
                if (count + (speaker.isEmpty() ? 0 : 1) > 3) throw new StubServer.Fail(400, "too_many_voices", "音色ID和参考音频合计不能超过3条。");
                for (int i = 0; i < count; i++) checkReference(references.optString(i));
                int rate = b.optInt("speechRate", 0), volume = b.optInt("volume", 0), pitch = b.optInt("pitch", 0);
                if (rate < -50 || rate > 100 || volume < -50 || volume > 100 || pitch < -12 || pitch > 12) {
                    throw new StubServer.Fail(400, "bad_parameters", "参数超出范围，请检查语速、音量和音调。");
                }
                JSONObject settings = new JSONObject();
                AccountApi.put(settings, "prompt", prompt);
                AccountApi.put(settings, "speaker", speaker);
                AccountApi.put(settings, "speechRate", rate);
                AccountApi.put(settings, "volume", volume);
                AccountApi.put(settings, "pitch", pitch);
                AccountApi.put(settings, "watermark", b.optBoolean("watermark"));
                AccountApi.put(settings, "references", references == null ? new JSONArray() : references);
                return StubServer.okReply("request", startAudio(u, requestId, settings));
            }
            case "regenerate": {
                if (rec != null) return StubServer.okReply("request", rec);
                JSONObject source = audioRecord(u, b.optString("sourceRequestId", ""));
                if (source == null) throw new StubServer.Fail(404, "request_not_found", "原音频记录不存在。");
                String state = source.optString("state");
                if (!"completed".equals(state) && !"failed".equals(state)) throw new StubServer.Fail(409, "busy", "请等待生成及结算完成后再重新生成。");
                JSONObject settings = audioRequests.get(source.optString("requestId"));
                if (settings == null) throw new StubServer.Fail(409, "no_prompt", "这条旧记录未保留完整提示词，无法重新生成。");
                return StubServer.okReply("request", startAudio(u, requestId, settings));
            }
            case "status":
            case "recover": {
                if (rec != null) return StubServer.okReply("request", rec);
                // The request never reached the server: the app may submit again.
                JSONObject none = new JSONObject();
                AccountApi.put(none, "requestId", requestId);
                AccountApi.put(none, "state", "not_submitted");
                AccountApi.put(none, "message", "原请求未提交，可重新提交。");
                return StubServer.okReply("request", none);
            }
            default:
                break;
        }
        if (rec == null) throw new StubServer.Fail(404, "request_not_found", "音频记录不存在。");
        synchronized (rec) {
            String state = rec.optString("state");
            switch (action) {
                case "pay":
                    // Billing stand-in: a payment is never completed from the app.
                    if ("awaiting_payment".equals(state)) AccountApi.put(rec, "message", "补款未完成，请联系客服充值后再领取。");
                    return StubServer.okReply("request", rec, "paid", false);
                case "delete":
                    if (!"completed".equals(state) && !"failed".equals(state)) throw new StubServer.Fail(409, "busy", "请等待生成及结算完成后再删除音频。");
                    audio.remove(requestId);
                    audioBytes.remove(requestId);
                    audioRequests.remove(requestId);
                    return StubServer.okReply("deleted", true, "requestId", requestId, "state", "deleted");
                case "download": {
                    if (!"completed".equals(state)) throw new StubServer.Fail(409, "not_ready", "请先等待生成完成或补款领取。");
                    byte[] data = audioBytes.get(requestId);
                    long offset = b.optLong("offset", 0);
                    if (offset < 0 || offset >= data.length) throw new StubServer.Fail(400, "bad_offset", "音频偏移无效。");
                    int end = (int) Math.min(data.length, offset + 512 * 1024);
                    byte[] chunk = java.util.Arrays.copyOfRange(data, (int) offset, end);
                    return StubServer.okReply("requestId", requestId, "offset", offset, "total", data.length,
                            "sha256", StubServer.sha256(data), "data", java.util.Base64.getEncoder().encodeToString(chunk));
                }
                default:
                    return null;
            }
        }
    }
}
