// Stands in for the app's backend (assets/config.xml host and port): the calls its transactions make,
// answered from State. Paths, fields and error ids are those of notes/protocol.md §2-§3.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Backend {
    /** Device fields a customer sets (mobile/device/set, .../update); the rest is the server's. */
    private static final String[] CAR_KEYS = {"name", "msisdn", "email", "mileage", "manuf", "model", "myear", "volume",
            "subscr", "electricMotor", "batteryPack", "fuelType", "fuelConsumption", "image", "icon"};

    private final State s;

    Backend(State state) {
        s = state;
    }

    void handle(Call c) throws IOException {
        synchronized (s) {
            route(c);
        }
    }

    private void route(Call c) throws IOException {
        if (!openCall(c)) accountCall(c);
    }

    /** Calls made before login, or by screens that show no account data; false for any other. */
    private boolean openCall(Call c) throws IOException {
        List<String> p = c.path;
        String file = String.join("/", p);
        if (c.is("customer", "login", "private", "pend")) {
            pend(c);
        } else if (c.is("customer", "login", "private", "validate")) {
            validate(c);
        } else if (p.size() == 4 && c.is("mobile", "customer", "resources", p.get(3))) {
            resources(c, p.get(3));
        } else if (p.size() == 4 && c.is("mobile", "customer", "tos", p.get(3))) {
            JsonElement doc = s.documents.get(p.get(3));
            if (doc == null) c.html(404, "<html><body>No such document</body></html>");
            else c.html(200, doc.getAsString());
        } else if (c.is("cdm", "ihelp", "index.json")) {
            c.json(200, s.helpIndex);
        } else if (p.size() == 2 && p.get(0).equals("media") && p.get(1).endsWith(".json")) {
            media(c, p.get(1).substring(0, p.get(1).length() - 5));
        } else if (p.size() == 2 && p.get(0).equals("upsale")) {
            upsale(c, p.get(1));
        } else if (s.files.containsKey(file)) {
            c.send(200, "image/png", s.files.get(file));
        } else {
            return false;
        }
        return true;
    }

    private void accountCall(Call c) throws IOException {
        List<String> p = c.path;
        State.Customer me = customer(c);
        if (me == null) {
            c.error(202, "Please log in again");
        } else if (c.is("mobile", "customer", "init")) {
            JsonObject config = s.appConfig.deepCopy();
            JsonElement lang = c.bodyObject().get("lang");
            if (lang != null && s.locales.has(lang.getAsString())) config.add("locale", s.locales.get(lang.getAsString()));
            c.ok(config);
        } else if (c.is("mobile", "customer", "pushData")) {
            JsonObject b = c.bodyObject();
            me.pushToken = string(b, "token");
            me.pushImei = string(b, "IMEI");
            c.ok(null);
        } else if (c.is("mobile", "customer", "profile", "set")) {
            JsonElement consent = c.bodyObject().get("adsConsent");
            if (consent == null) {
                c.error(300, "adsConsent is missing");
                return;
            }
            me.adsConsent = consent.getAsBoolean();
            c.ok(null);
        } else if (c.is("logout")) {
            boolean all = "true".equals(c.query.get("all"));
            if (all) {
                s.sessions.values().removeIf(id -> id == me.id);
                s.accessTokens.values().removeIf(id -> id == me.id);
            } else {
                s.sessions.remove(c.session);
                if (c.header("X-TOKEN") != null) s.accessTokens.remove(c.header("X-TOKEN"));
            }
            c.ok(null);
        } else if (c.is("customer", "delete")) {
            s.deleteCustomer(me.id);
            c.ok(null);
        } else if (c.is("mobile", "car", "manufacturers")) {
            String version = s.manufacturers.get("version").getAsString();
            c.ok(version.equals(c.query.get("version")) ? null : s.manufacturers);
        } else if (c.is("mobile", "device")) {
            JsonArray list = new JsonArray();
            for (State.Device d : s.devices.values()) {
                if (member(d, me)) list.add(deviceJson(c, settle(d), me));
            }
            c.ok(list);
        } else if (c.is("mobile", "device", "set")) {
            register(c, me);
        } else if (p.size() >= 3 && (p.get(0).equals("mobile") || p.get(0).equals("pelephone")) && p.get(1).equals("device")) {
            State.Device d = null;
            try {
                d = s.devices.get(Long.valueOf(p.get(2)));
            } catch (NumberFormatException e) {
                // mobile/device//update and the like: no such device
            }
            String rest = String.join("/", p.subList(3, p.size()));
            if (p.get(0).equals("pelephone") && !rest.startsWith("dataPackage")) {
                c.json(404, new JsonObject());
            } else if (d == null || !member(d, me)) {
                c.error(100, "Device not found");
            } else {
                device(c, d, me, rest);
            }
        } else {
            c.json(404, new JsonObject());
        }
    }

    /**
     * The caller: by the operator's access token (X-TOKEN) when one is sent, else by the SID cookie. A
     * token also opens a session, so that the web views, which forward only cookies, know the caller.
     */
    private State.Customer customer(Call c) {
        c.session = c.cookie("SID");
        Long id = c.session == null ? null : s.sessions.get(c.session);
        String token = c.header("X-TOKEN");
        if (token != null) {
            Long byToken = s.accessTokens.get(token);
            if (byToken != null && !byToken.equals(id)) {
                c.session = s.hex(16);
                s.sessions.put(c.session, byToken);
                c.setCookie("SID", c.session);
            }
            id = byToken;
        }
        return id == null ? null : s.customers.get(id);
    }

    private void pend(Call c) throws IOException {
        String msisdn = string(c.bodyObject(), "msisdn");
        if (msisdn == null || !msisdn.matches("\\d{9,15}")) {
            c.error(203, "The phone number is not valid");
            return;
        }
        s.sendOtp(msisdn);
        c.ok(new JsonPrimitive("The code was sent to " + msisdn));
    }

    private void validate(Call c) throws IOException {
        JsonObject b = c.bodyObject();
        String msisdn = string(b, "msisdn");
        int check = msisdn == null ? 2 : s.checkOtp(msisdn, String.valueOf(string(b, "code")));
        if (check == 1) {
            c.error(201, "The code is incorrect");
        } else if (check == 2) {
            c.error(203, "The code has expired, ask for a new one");
        } else {
            State.Customer me = s.customerByMsisdn(msisdn, "");
            String sid = s.hex(16);
            s.sessions.put(sid, me.id);
            c.setCookie("SID", sid);
            c.ok(new JsonPrimitive("OK"));
        }
    }

    private void resources(Call c, String lang) throws IOException {
        JsonObject bundle = s.textBundles.has(lang) ? s.textBundles.getAsJsonObject(lang) : s.textBundles.getAsJsonObject("en");
        if (String.valueOf(bundle.get("version").getAsLong()).equals(c.query.get("version"))) {
            JsonObject same = new JsonObject();
            same.add("version", bundle.get("version"));
            c.ok(same);
        } else {
            c.ok(bundle);
        }
    }

    /** The media portal list of one kind (prepaid, postpaid, roaming): a bare JSON array. */
    private void media(Call c, String portal) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement e : s.media) {
            JsonObject item = e.getAsJsonObject();
            if (item.getAsJsonArray("portals").contains(new JsonPrimitive(portal))) {
                JsonObject copy = item.deepCopy();
                copy.remove("portals");
                items.add(copy);
            }
        }
        c.json(200, items);
    }

    /**
     * The operator's top-up (prepaid) and upsale (postpaid, roaming) pages, which the app's upsale URLs
     * (config.xml upsale*) name with the car's number and the operator's access token.
     */
    private void upsale(Call c, String plan) throws IOException {
        Long id = c.query.get("token") == null ? null : s.accessTokens.get(c.query.get("token"));
        State.Customer me = id == null ? null : s.customers.get(id);
        State.Device car = null;
        for (State.Device d : s.devices.values()) {
            if (me != null && member(d, me) && d.car.get("msisdn").getAsString().equals(c.query.get("msisdn"))) car = d;
        }
        if (!plan.equals("prepaid") && !plan.equals("postpaid") && !plan.equals("roaming")) {
            c.html(404, "<html><body>No such page</body></html>");
        } else if (me == null) {
            c.html(403, "<html><body>Please log in again</body></html>");
        } else if (car == null) {
            c.html(404, "<html><body>No car of yours has the number " + escape(String.valueOf(c.query.get("msisdn"))) + "</body></html>");
        } else {
            String title = plan.equals("prepaid") ? "Top up" : plan.equals("roaming") ? "Roaming data package" : "Data package";
            c.html(200, "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                    + escape(car.car.get("name").getAsString()) + ", " + escape(car.car.get("msisdn").getAsString()) + "</p></body></html>");
        }
    }

    private void register(Call c, State.Customer me) throws IOException {
        JsonObject b = c.bodyObject();
        String imei = string(b, "imei");
        if (imei == null || !validImei(imei)) {
            c.error(503, "The IMEI is not valid");
            return;
        }
        for (State.Device d : s.devices.values()) {
            if (d.imei.equals(imei)) {
                c.error(602, "This car unit is already paired");
                return;
            }
        }
        State.Unit unit = s.units.get(imei);
        if (unit == null) {
            c.error(503, "No car unit has this IMEI");
            return;
        }
        JsonObject car = new JsonObject();
        copyCarFields(b, car);
        if (!car.has("msisdn") || car.get("msisdn").getAsString().isEmpty()) car.addProperty("msisdn", unit.sim);
        c.ok(new JsonPrimitive(s.addDevice(unit, me.id, car).id));
    }

    /** 15 digits whose last one is the Luhn check digit. */
    static boolean validImei(String imei) {
        if (!imei.matches("\\d{15}")) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int digit = imei.charAt(14 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A pending device becomes active once its unit has had the time it needs to confirm the pairing. */
    private State.Device settle(State.Device d) {
        if (d.state == 0 && System.currentTimeMillis() - d.pairStart >= s.units.get(d.imei).pairingDelayMs) d.state = 1;
        return d;
    }

    private static boolean member(State.Device d, State.Customer me) {
        return d.ownerId == me.id || d.shares.contains(me.id);
    }

    private void device(Call c, State.Device d, State.Customer me, String rest) throws IOException {
        boolean owner = d.ownerId == me.id;
        State.Unit unit = s.units.get(d.imei);
        List<String> p = c.path;
        switch (rest) {
            case "":
                settle(d);
                if (d.state == 0) {
                    long left = d.pairStart + unit.pairingDelayMs - System.currentTimeMillis();
                    c.error(604, "The car unit has not confirmed the pairing yet", String.valueOf(left));
                } else {
                    c.ok(deviceJson(c, d, me));
                }
                return;
            case "update":
                if (!owner) {
                    c.error(301, "Only the car's owner edits its profile");
                    return;
                }
                copyCarFields(c.bodyObject(), d.car);
                c.ok(new JsonPrimitive(1)); // the screens take 1 for a saved profile
                return;
            case "delete":
                if (owner) s.devices.remove(d.id);
                else d.shares.remove(me.id);
                c.ok(null);
                return;
            case "sharing":
            case "sharing/set":
            case "sharing/delete":
                if (!owner && rest.equals("sharing/delete") && !c.bodyObject().has("ID")) {
                    d.shares.remove(me.id); // a user's own entry (no ID): they leave the car shared with them
                    c.ok(null);
                } else if (!owner) {
                    c.error(301, "Only the car's owner manages its sharing");
                } else {
                    sharing(c, d, rest);
                }
                return;
            case "profile/get": {
                JsonObject profile = d.profile.deepCopy();
                if (c.body != null && c.body.isJsonArray()) {
                    JsonObject some = new JsonObject();
                    some.add("version", profile.get("version"));
                    for (JsonElement tag : c.body.getAsJsonArray()) {
                        if (profile.has(tag.getAsString())) some.add(tag.getAsString(), profile.get(tag.getAsString()));
                    }
                    profile = some;
                }
                c.ok(profile);
                return;
            }
            case "profile/set":
                if (c.body == null || !c.body.isJsonObject()) {
                    c.error(300, "The settings are missing");
                    return;
                }
                mergeProfile(d.profile, c.body.getAsJsonObject());
                c.ok(null);
                return;
            case "profile/reset": {
                long version = d.profile.get("version").getAsLong();
                d.profile = s.defaultProfile.deepCopy();
                d.profile.addProperty("version", String.valueOf(version + 1));
                c.ok(null);
                return;
            }
            case "gauges": {
                JsonObject g = new JsonObject();
                g.add("gauges", d.gauges.deepCopy());
                g.add("location", locationJson(c, d));
                c.ok(g);
                return;
            }
            case "location":
                c.ok(locationJson(c, d));
                return;
            case "trip":
                if (c.query.containsKey("from") || c.query.containsKey("to")) tripList(c, d);
                else c.ok(tripJson(c, lastTrip(d, false), true));
                return;
            case "trip/delete":
                d.trips.clear();
                c.ok(new JsonObject());
                return;
            case "currentTrip":
                c.ok(tripJson(c, lastTrip(d, true), true));
                return;
            case "dataPackage":
            case "dataPackage/roaming": {
                JsonObject stored = rest.endsWith("roaming") ? unit.dataPackageRoaming : unit.dataPackage;
                JsonObject pkg = stored.deepCopy();
                // A prepaid SIM has what its balance pays for left (the app takes "left" as the balance).
                double left = unit.payStatus == 1 ? unit.balance : stored.get("allowed").getAsDouble() - stored.get("used").getAsDouble();
                pkg.addProperty("left", Math.max(0, Math.round(left * 1000) / 1000.0));
                c.ok(pkg);
                return;
            }
            case "events":
                c.ok(messagesJson(c, d, null));
                return;
            case "events/delete":
                if (c.body != null && c.body.isJsonArray()) {
                    List<Long> ids = new ArrayList<>();
                    for (JsonElement id : c.body.getAsJsonArray()) ids.add(id.getAsLong());
                    d.messages.removeIf(m -> ids.contains(m.get("id").getAsLong()));
                } else {
                    d.messages.clear();
                }
                c.ok(null);
                return;
            case "firmware":
            case "firmware/update":
                if (unit.firmware == null) {
                    c.error(101, "The car unit's firmware version is not known");
                } else if (rest.equals("firmware")) {
                    JsonObject f = unit.firmware.deepCopy();
                    f.addProperty("lastUpdate", c.timeOut(f.get("lastUpdate").getAsLong()));
                    c.ok(f);
                } else if (!owner) {
                    c.error(301, "Only the car's owner updates its unit");
                } else {
                    unit.firmware.addProperty("updateStatus", 1);
                    c.ok(null);
                }
                return;
            case "report":
                c.html(200, report(d));
                return;
            default:
                break;
        }
        // Paths with an id of their own: history/{type}, trip/{id}, trip/{id}/delete, events/{id}.
        String kind = p.get(3);
        Long id = null;
        try {
            id = p.size() > 4 ? Long.valueOf(p.get(4)) : null;
        } catch (NumberFormatException e) {
            // not one of these paths
        }
        if (id == null || p.size() > 6) {
            c.json(404, new JsonObject());
        } else if (kind.equals("history") && p.size() == 5) {
            history(c, d, id.intValue());
        } else if (kind.equals("events") && p.size() == 5) {
            c.ok(messagesJson(c, d, id));
        } else if (kind.equals("trip")) {
            State.Trip trip = null;
            for (State.Trip t : d.trips) if (t.id == id) trip = t;
            if (trip == null) {
                c.error(303, "Trip not found");
            } else if (p.size() == 5) {
                c.ok(tripJson(c, trip, true));
            } else if (p.get(5).equals("delete")) {
                d.trips.remove(trip);
                c.ok(new JsonObject());
            } else {
                c.json(404, new JsonObject());
            }
        } else {
            c.json(404, new JsonObject());
        }
    }

    private void sharing(Call c, State.Device d, String rest) throws IOException {
        JsonObject b = c.bodyObject();
        if (rest.equals("sharing")) {
            JsonArray users = new JsonArray();
            for (long id : d.shares) users.add(userJson(s.customers.get(id)));
            c.ok(users);
        } else if (rest.equals("sharing/set")) {
            String msisdn = string(b, "msisdn") == null ? "" : string(b, "msisdn").replaceAll("\\D", "");
            State.Customer user = s.customerByMsisdn(msisdn, null);
            if (msisdn.isEmpty()) {
                c.error(300, "A phone number is needed");
            } else if (user == null) {
                c.error(304, "No customer has the phone number " + msisdn);
            } else if (user.id == d.ownerId || d.shares.contains(user.id)) {
                c.error(302, "The car is already shared with " + msisdn);
            } else {
                d.shares.add(user.id);
                c.ok(userJson(user));
            }
        } else {
            JsonElement id = b.get("ID");
            if (id == null || !d.shares.remove(id.getAsLong())) c.error(303, "The car is not shared with this user");
            else c.ok(null);
        }
    }

    /**
     * Keys present replace the stored ones, an object's keys (guard, wifi, trip) one by one; events and geofences merge
     * by id, and a geofence sent disabled is deleted.
     */
    private static void mergeProfile(JsonObject profile, JsonObject posted) {
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
            String key = e.getKey();
            if (key.equals("version") || e.getValue().isJsonNull()) continue;
            if ((key.equals("events") || key.equals("geofence")) && e.getValue().isJsonArray()) {
                JsonArray stored = profile.has(key) ? profile.getAsJsonArray(key) : new JsonArray();
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    JsonObject in = item.getAsJsonObject();
                    JsonObject old = null;
                    for (JsonElement se : stored) {
                        if (se.getAsJsonObject().get("id").equals(in.get("id"))) old = se.getAsJsonObject();
                    }
                    if (key.equals("geofence") && in.has("enabled") && !in.get("enabled").getAsBoolean()) {
                        stored.remove(old);
                    } else if (old != null) {
                        for (Map.Entry<String, JsonElement> f : in.entrySet()) old.add(f.getKey(), f.getValue());
                    } else {
                        stored.add(in);
                    }
                }
                profile.add(key, stored);
            } else if (e.getValue().isJsonObject() && profile.has(key) && profile.get(key).isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) profile.getAsJsonObject(key).add(f.getKey(), f.getValue());
            } else {
                profile.add(key, e.getValue());
            }
        }
        profile.addProperty("version", String.valueOf(profile.get("version").getAsLong() + 1));
    }

    private JsonObject deviceJson(Call c, State.Device d, State.Customer me) {
        State.Unit unit = s.units.get(d.imei);
        State.Customer owner = s.customers.get(d.ownerId);
        JsonObject o = d.car.deepCopy();
        o.addProperty("ID", d.id);
        o.addProperty("imei", d.imei);
        o.addProperty("owner", d.ownerId == me.id);
        o.add("ownerData", userJson(owner));
        o.add("location", locationJson(c, d));
        o.addProperty("state", d.state);
        o.addProperty("wifiSupport", unit.wifiSupport);
        o.addProperty("payStatus", unit.payStatus);
        o.addProperty("balance", unit.balance);
        o.addProperty("roaming", unit.roaming);
        return o;
    }

    private static JsonObject userJson(State.Customer customer) {
        JsonObject u = new JsonObject();
        u.addProperty("ID", customer.id);
        u.addProperty("msisdn", customer.msisdn);
        u.addProperty("customerName", customer.name);
        return u;
    }

    /** The last fix; (0,0) when the unit has reported none. */
    private static JsonObject locationJson(Call c, State.Device d) {
        if (d.location == null) {
            JsonObject none = new JsonObject();
            none.addProperty("deviceId", d.id);
            none.addProperty("latitude", 0);
            none.addProperty("longitude", 0);
            return none;
        }
        return fix(c, d.location);
    }

    private static JsonObject fix(Call c, JsonObject location) {
        JsonObject l = location.deepCopy();
        l.addProperty("date", c.timeOut(l.get("date").getAsLong()));
        return l;
    }

    /** The open trip, or the last finished one; null when there is none. */
    private static State.Trip lastTrip(State.Device d, boolean open) {
        State.Trip last = null;
        for (State.Trip t : d.trips) {
            if (t.open == open && (last == null || t.start() > last.start())) last = t;
        }
        return last;
    }

    /** TripItem (full: every point and the figures) or TripBaseItem (first and last points); {} for no trip. */
    private static JsonObject tripJson(Call c, State.Trip t, boolean full) {
        JsonObject o = new JsonObject();
        if (t == null) return o;
        o.addProperty("ID", t.id);
        JsonArray points = new JsonArray();
        for (int i = 0; i < t.points.size(); i++) {
            if (full || i == 0 || i == t.points.size() - 1) points.add(fix(c, t.points.get(i).getAsJsonObject()));
        }
        o.add("locationList", points);
        o.addProperty("private", t.isPrivate);
        if (full) {
            for (Map.Entry<String, JsonElement> f : t.figures.entrySet()) o.add(f.getKey(), f.getValue());
        }
        return o;
    }

    private static void tripList(Call c, State.Device d) throws IOException {
        Long from = c.longQuery("from"), to = c.longQuery("to");
        long lo = from == null ? Long.MIN_VALUE : c.timeIn(from), hi = to == null ? Long.MAX_VALUE : c.timeIn(to);
        List<State.Trip> found = new ArrayList<>();
        for (State.Trip t : d.trips) {
            if (!t.open && t.start() >= lo && t.start() <= hi) found.add(t);
        }
        found.sort(Comparator.comparingLong(State.Trip::start).reversed());
        JsonArray list = new JsonArray();
        for (State.Trip t : found) list.add(tripJson(c, t, false));
        c.ok(list);
    }

    /** ChartData {type, units, points}: one point per non-empty timeSpan bucket from "from" to "to" (or now). */
    private void history(Call c, State.Device d, int type) throws IOException {
        Long from = c.longQuery("from"), span = c.longQuery("timeSpan"), to = c.longQuery("to");
        if (from == null || span == null || span <= 0) {
            c.error(300, "from and timeSpan are needed");
            return;
        }
        long lo = c.timeIn(from), hi = to == null ? System.currentTimeMillis() : c.timeIn(to);
        State.Series series = d.history.get(type);
        TreeMap<Long, double[]> buckets = new TreeMap<>(); // bucket -> {sum, max, count}
        if (series != null) {
            for (long[] sample : series.samples) {
                if (sample[0] < lo || sample[0] >= hi) continue;
                double value = Double.longBitsToDouble(sample[1]);
                double[] b = buckets.computeIfAbsent((sample[0] - lo) / span, k -> new double[] {0, -Double.MAX_VALUE, 0});
                b[0] += value;
                b[1] = Math.max(b[1], value);
                b[2]++;
            }
        }
        JsonArray points = new JsonArray();
        for (Map.Entry<Long, double[]> b : buckets.entrySet()) {
            double[] v = b.getValue();
            // Counts (rapid accelerations 9, emergency brakes 10, overspeeds 13) and distance (5) add up,
            // speed (1) takes the maximum, the rest (voltage 3, consumption 8) the average.
            double value = type == 9 || type == 10 || type == 13 || type == 5 ? v[0] : type == 1 ? v[1] : v[0] / v[2];
            JsonObject point = new JsonObject();
            point.addProperty("dateTime", c.timeOut(lo + b.getKey() * span));
            point.addProperty("value", value);
            points.add(point);
        }
        JsonObject chart = new JsonObject();
        chart.addProperty("type", type);
        chart.addProperty("units", series == null ? 0 : series.units);
        chart.add("points", points);
        c.ok(chart);
    }

    /** Messages {status: 0 while the car reports a malfunction, else 1; update_date; events newest first}. */
    private static JsonObject messagesJson(Call c, State.Device d, Long onlyId) {
        List<JsonObject> list = new ArrayList<>(d.messages);
        list.sort(Comparator.comparingLong((JsonObject m) -> m.get("date").getAsLong()).reversed());
        JsonArray events = new JsonArray();
        for (JsonObject m : list) {
            if (onlyId != null && m.get("id").getAsLong() != onlyId) continue;
            JsonObject copy = m.deepCopy();
            copy.addProperty("date", c.timeOut(m.get("date").getAsLong()));
            events.add(copy);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", d.malfunction ? 0 : 1);
        o.addProperty("update_date", c.timeOut(System.currentTimeMillis()));
        o.add("events", events);
        return o;
    }

    /** The report page: the car's trips of the last 30 days. */
    private static String report(State.Device d) {
        long since = System.currentTimeMillis() - 30 * State.DAY;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
        StringBuilder rows = new StringBuilder();
        int count = 0;
        double km = 0, maxSpeed = 0;
        List<State.Trip> trips = new ArrayList<>(d.trips);
        trips.sort(Comparator.comparingLong(State.Trip::start).reversed());
        for (State.Trip t : trips) {
            if (t.open || t.start() < since) continue;
            double distance = t.figures.get("distance").getAsDouble() / 1000, speed = t.figures.get("maxSpeed").getAsDouble();
            count++;
            km += distance;
            maxSpeed = Math.max(maxSpeed, speed);
            rows.append(String.format("<tr><td>%s</td><td>%.1f</td><td>%.0f</td></tr>", format.format(new Date(t.start())), distance, speed));
        }
        return "<html><head><meta charset=\"utf-8\"><title>Report</title></head><body><h1>"
                + escape(d.car.get("name").getAsString()) + "</h1>"
                + String.format("<p>Trips in the last 30 days: %d, %.1f km, top speed %.0f km/h</p>", count, km, maxSpeed)
                + "<table><tr><th>Start</th><th>km</th><th>Top km/h</th></tr>" + rows + "</table></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void copyCarFields(JsonObject from, JsonObject to) {
        for (String key : CAR_KEYS) {
            if (from.has(key) && !from.get(key).isJsonNull()) to.add(key, from.get(key));
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }
}
