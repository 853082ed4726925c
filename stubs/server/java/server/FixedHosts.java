// Stands in for the hosts the app's code names by a fixed URL: the operator's login service
// (PelephoneActivation, PelephoneSubmission, PelephoneAuthorization), its update check (CheckForUpdate),
// the push-campaign callback (push.PushActionService) and the roads API (SnapToRoadTransaction). The
// run points these names at 127.0.0.1 with its hosts file; the calls are told apart by the Host header.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class FixedHosts {
    private final State s;

    FixedHosts(State state) {
        s = state;
    }

    void handle(Call c) throws IOException {
        String where = c.host + "/" + String.join("/", c.path);
        synchronized (s) {
            switch (where) {
                case "login.telcorp.example/api/SendOTP":
                    sendOtp(c);
                    break;
                case "login.northwind.example/api/GetTokenByOTP":
                    tokenByOtp(c);
                    break;
                case "login.telcorp.example/api/Auth2User":
                    auth2User(c);
                    break;
                case "login.provider.example/api/UpdateAppVer":
                    updateAppVer(c);
                    break;
                case "campaigns.example/NotifyService.svc/PushMsgOpened":
                    campaignOpened(c);
                    break;
                case "roads.googleapis.com/v1/snapToRoads":
                    snapToRoads(c);
                    break;
                default:
                    c.json(404, new JsonObject());
            }
        }
    }

    /** The operator's reply: RetCode "0" is success; RetMsg is what the app shows on an error. */
    private static JsonObject operatorReply(String retCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("RetCode", retCode);
        o.addProperty("RetDesc", retCode.equals("0") ? "Success" : "Failure");
        o.addProperty("RetMsg", message);
        return o;
    }

    private void sendOtp(Call c) throws IOException {
        JsonElement mdn = c.bodyObject().get("MDN");
        if (mdn == null || !mdn.getAsString().matches("05\\d{8}")) {
            c.json(200, operatorReply("2", "The phone number is not valid"));
            return;
        }
        s.sendOtp(mdn.getAsString());
        JsonObject reply = operatorReply("0", "");
        reply.addProperty("Register", s.customerByMsisdn(mdn.getAsString(), null) != null ? "Y" : "N");
        c.json(200, reply);
    }

    private void tokenByOtp(Call c) throws IOException {
        JsonObject b = c.bodyObject();
        String mdn = b.has("MDN") ? b.get("MDN").getAsString() : "";
        int check = s.checkOtp(mdn, b.has("OTP") ? b.get("OTP").getAsString() : "");
        if (check == 1) {
            c.json(200, operatorReply("18", "The code you entered is incorrect"));
        } else if (check == 2) {
            c.json(200, operatorReply("19", "The code has expired, please ask for a new one"));
        } else {
            String token = s.hex(20);
            s.userTokens.put(token, s.customerByMsisdn(mdn, "").id);
            JsonObject reply = operatorReply("0", "");
            reply.addProperty("UserToken", token);
            c.json(200, reply);
        }
    }

    private void auth2User(Call c) throws IOException {
        JsonElement userToken = c.bodyObject().get("UserToken");
        Long customer = userToken == null ? null : s.userTokens.get(userToken.getAsString());
        if (customer == null || !s.customers.containsKey(customer)) {
            c.json(200, operatorReply("3", "Unknown user, please log in again"));
            return;
        }
        String access = s.hex(20);
        s.accessTokens.put(access, customer);
        JsonObject reply = operatorReply("0", "");
        reply.addProperty("UserToken", userToken.getAsString());
        reply.addProperty("AccessToken", access);
        c.json(200, reply);
    }

    private void updateAppVer(Call c) throws IOException {
        JsonElement version = c.bodyObject().get("AppVersion");
        if (version == null) {
            c.json(200, operatorReply("1", "AppVersion is missing"));
            return;
        }
        boolean force = older(version.getAsString(), s.appUpdate.get("minimumVersion").getAsString());
        boolean recommended = older(version.getAsString(), s.appUpdate.get("latestVersion").getAsString());
        JsonObject reply = operatorReply("0", recommended ? s.appUpdate.get("message").getAsString() : "");
        reply.addProperty("ForceUpd", force ? "Y" : "N");
        reply.addProperty("RecommendedUpd", recommended ? "Y" : "N");
        reply.addProperty("UpdateURL", recommended ? s.appUpdate.get("url").getAsString() : "");
        reply.add("RepeatHours", s.appUpdate.get("repeatHours"));
        c.json(200, reply);
    }

    /** Dotted versions compared number by number; "2.1.9" is older than "2.1.21". */
    static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** The leading digits of a version part ("21-debug" gives 21), 0 for none. */
    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void campaignOpened(Call c) throws IOException {
        String campaign = c.query.get("campaign_id"), user = c.query.get("Customer_User_id");
        if (campaign == null || user == null) {
            c.send(400, "text/plain", "campaign_id and Customer_User_id are needed".getBytes());
            return;
        }
        s.campaignOpens.add(campaign + ":" + user);
        c.send(200, "text/plain", new byte[0]);
    }

    /**
     * No road network is held here: each point sent comes back as its own snapped point, with its
     * index in the path as originalIndex (interpolate adds nothing, there being no road between points).
     */
    private void snapToRoads(Call c) throws IOException {
        String key = c.query.get("key"), path = c.query.get("path");
        if (key == null || !key.equals(s.appConfig.get("mapKey").getAsString())) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 403);
            error.addProperty("message", "The provided API key is invalid.");
            error.addProperty("status", "PERMISSION_DENIED");
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            c.json(403, reply);
            return;
        }
        String[] pairs = path == null ? new String[0] : path.split("\\|");
        if (pairs.length == 0 || pairs.length > 100) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "path must hold 1 to 100 points");
            error.addProperty("status", "INVALID_ARGUMENT");
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            c.json(400, reply);
            return;
        }
        JsonArray snapped = new JsonArray();
        for (int i = 0; i < pairs.length; i++) {
            String[] ll = pairs[i].split(",");
            JsonObject location = new JsonObject();
            location.addProperty("latitude", Double.parseDouble(ll[0]));
            location.addProperty("longitude", Double.parseDouble(ll[1]));
            JsonObject point = new JsonObject();
            point.add("location", location);
            point.addProperty("originalIndex", i);
            snapped.add(point);
        }
        JsonObject reply = new JsonObject();
        reply.add("snappedPoints", snapped);
        c.json(200, reply);
    }
}
