// Stands in for the data of the app's backend and the operator's login service: customers, car units,
// devices with their trips, samples, locations, messages and settings, the text bundle and the
// catalogues, held in memory and loaded from stubs/server/seed.json at the start.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Everything is read and written under the lock of this object. Seeded times are minutes (or days)
 * before the start.
 */
public final class State {
    static final long MINUTE = 60_000L, DAY = 86_400_000L;
    static final long OTP_LIFETIME = 5 * MINUTE;
    static final int OTP_TRIES = 3;

    static final class Customer {
        long id;
        String msisdn, name;
        Boolean adsConsent;
        String pushToken, pushImei;
    }

    /** A car unit of the inventory, with its SIM's plan (pay status, balance, data package) and its firmware. */
    static final class Unit {
        String imei, sim;
        boolean wifiSupport, roaming;
        int payStatus;
        double balance;
        JsonObject dataPackage, dataPackageRoaming; // allowed, used (MB, the unit DataPackage reads)
        long pairingDelayMs;
        JsonObject firmware; // current, available, lastUpdate, updateStatus; null when not known
    }

    static final class Trip {
        long id;
        boolean isPrivate, open;
        JsonArray points = new JsonArray(); // CarLocation objects, oldest first
        JsonObject figures = new JsonObject();

        long start() {
            return points.size() == 0 ? 0 : points.get(0).getAsJsonObject().get("date").getAsLong();
        }
    }

    static final class Series {
        int units;
        List<long[]> samples = new ArrayList<>(); // {time, Double.doubleToLongBits(value)}
    }

    static final class Device {
        long id, ownerId, pairStart;
        String imei;
        int state;
        boolean malfunction;
        LinkedHashSet<Long> shares = new LinkedHashSet<>();
        JsonObject car = new JsonObject(); // name, msisdn, email, mileage, manuf, model, myear, volume, subscr, ...
        JsonObject location;                // CarLocation, null when the unit reported none
        JsonArray gauges = new JsonArray(); // Measurement objects
        List<Trip> trips = new ArrayList<>();
        Map<Integer, Series> history = new HashMap<>();
        List<JsonObject> messages = new ArrayList<>(); // Message objects
        JsonObject profile;
    }

    static final class Otp {
        String code;
        long expires;
        int triesLeft = OTP_TRIES;
    }

    final long t0 = System.currentTimeMillis();
    final JsonObject appConfig, locales, textBundles, manufacturers, defaultProfile, appUpdate, helpIndex, documents;
    final JsonArray media;
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Long, Customer> customers = new LinkedHashMap<>();
    final Map<String, Unit> units = new LinkedHashMap<>();
    final Map<Long, Device> devices = new LinkedHashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Long> sessions = new HashMap<>();     // SID cookie -> customer
    final Map<String, Long> userTokens = new HashMap<>();   // operator UserToken -> customer
    final Map<String, Long> accessTokens = new HashMap<>(); // operator AccessToken (X-TOKEN) -> customer
    final List<String> campaignOpens = new ArrayList<>();   // "campaignId:msisdn"
    private final SecureRandom random = new SecureRandom();
    private long nextCustomerId = 1, nextDeviceId = 1;

    State(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        appConfig = seed.getAsJsonObject("appConfig");
        locales = seed.getAsJsonObject("locales");
        textBundles = seed.getAsJsonObject("textBundles");
        manufacturers = seed.getAsJsonObject("manufacturers");
        defaultProfile = seed.getAsJsonObject("defaultProfile");
        appUpdate = seed.getAsJsonObject("appUpdate");
        helpIndex = seed.getAsJsonObject("helpIndex");
        documents = seed.getAsJsonObject("documents");
        media = seed.getAsJsonArray("media");
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
            files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
        }

        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject o = e.getAsJsonObject();
            Customer c = new Customer();
            c.id = o.get("id").getAsLong();
            c.msisdn = o.get("msisdn").getAsString();
            c.name = o.get("name").getAsString();
            customers.put(c.id, c);
            nextCustomerId = Math.max(nextCustomerId, c.id + 1);
        }

        for (JsonElement e : seed.getAsJsonArray("units")) {
            JsonObject o = e.getAsJsonObject();
            Unit u = new Unit();
            u.imei = o.get("imei").getAsString();
            u.sim = o.get("sim").getAsString();
            u.wifiSupport = o.get("wifiSupport").getAsBoolean();
            u.payStatus = o.get("payStatus").getAsInt();
            u.balance = o.get("balance").getAsDouble();
            u.roaming = o.get("roaming").getAsBoolean();
            u.dataPackage = o.getAsJsonObject("dataPackage");
            u.dataPackageRoaming = o.getAsJsonObject("dataPackageRoaming");
            u.pairingDelayMs = o.get("pairingDelayMs").getAsLong();
            if (o.has("firmware")) {
                JsonObject f = o.getAsJsonObject("firmware");
                u.firmware = new JsonObject();
                u.firmware.add("current", f.get("current"));
                u.firmware.add("available", f.get("available"));
                u.firmware.addProperty("lastUpdate", t0 - f.get("lastUpdateDaysAgo").getAsLong() * DAY);
                u.firmware.addProperty("updateStatus", 0);
            }
            units.put(u.imei, u);
        }

        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject o = e.getAsJsonObject();
            Device d = new Device();
            d.id = o.get("id").getAsLong();
            d.imei = o.get("imei").getAsString();
            d.ownerId = customerByMsisdn(o.get("owner").getAsString(), null).id;
            for (JsonElement s : o.getAsJsonArray("sharedWith")) d.shares.add(customerByMsisdn(s.getAsString(), null).id);
            d.car = o.getAsJsonObject("car");
            d.state = 1;
            d.malfunction = o.get("malfunction").getAsBoolean();
            JsonObject l = o.getAsJsonObject("location");
            d.location = location(d.id, l, t0 - l.get("minutesAgo").getAsLong() * MINUTE);
            d.gauges = o.getAsJsonArray("gauges");
            for (JsonElement te : o.getAsJsonArray("trips")) d.trips.add(trip(d.id, te.getAsJsonObject()));
            for (JsonElement he : o.getAsJsonArray("history")) {
                JsonObject h = he.getAsJsonObject();
                Series s = new Series();
                s.units = h.get("units").getAsInt();
                JsonArray daily = h.getAsJsonArray("daily");
                for (int day = 0; day < daily.size(); day++) {
                    s.samples.add(new long[] {noonDaysAgo(day), Double.doubleToLongBits(daily.get(day).getAsDouble())});
                }
                d.history.put(h.get("type").getAsInt(), s);
            }
            for (JsonElement me : o.getAsJsonArray("messages")) {
                JsonObject m = me.getAsJsonObject().deepCopy();
                m.addProperty("date", t0 - m.remove("minutesAgo").getAsLong() * MINUTE);
                m.addProperty("readFlag", 2);
                d.messages.add(m);
            }
            d.profile = defaultProfile.deepCopy();
            if (o.has("profile")) {
                for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("profile").entrySet()) d.profile.add(p.getKey(), p.getValue());
            }
            devices.put(d.id, d);
            nextDeviceId = Math.max(nextDeviceId, d.id + 1);
        }
    }

    private long noonDaysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t0);
        c.add(Calendar.DAY_OF_MONTH, -days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** CarLocation {deviceId, address, latitude, longitude, course, speed, date}. */
    static JsonObject location(long deviceId, JsonObject from, long date) {
        JsonObject l = new JsonObject();
        l.addProperty("deviceId", deviceId);
        l.addProperty("address", from.has("address") ? from.get("address").getAsString() : "");
        l.add("latitude", from.get("latitude"));
        l.add("longitude", from.get("longitude"));
        l.add("course", from.get("course"));
        l.add("speed", from.get("speed"));
        l.addProperty("date", date);
        return l;
    }

    /** A seeded trip: points are [seconds from start, lat, lng, speed, course]; "from"/"to" name the ends. */
    private Trip trip(long deviceId, JsonObject o) {
        Trip t = new Trip();
        t.id = o.get("id").getAsLong();
        t.isPrivate = o.get("private").getAsBoolean();
        t.open = o.has("open") && o.get("open").getAsBoolean();
        t.figures = o.getAsJsonObject("figures");
        long start = t0 - o.get("startMinutesAgo").getAsLong() * MINUTE;
        JsonArray points = o.getAsJsonArray("points");
        for (int i = 0; i < points.size(); i++) {
            JsonArray p = points.get(i).getAsJsonArray();
            JsonObject fix = new JsonObject();
            fix.add("latitude", p.get(1));
            fix.add("longitude", p.get(2));
            fix.add("speed", p.get(3));
            fix.add("course", p.get(4));
            if (i == 0) fix.add("address", o.get("from"));
            if (i == points.size() - 1) fix.add("address", o.get("to"));
            t.points.add(location(deviceId, fix, start + p.get(0).getAsLong() * 1000));
        }
        return t;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Makes a code for the phone number and "sends" it: the server's log is the SMS here. */
    String sendOtp(String msisdn) {
        Otp otp = new Otp();
        otp.code = String.format("%06d", random.nextInt(1_000_000));
        otp.expires = System.currentTimeMillis() + OTP_LIFETIME;
        otps.put(msisdn, otp);
        System.out.println("OTP for " + msisdn + ": " + otp.code);
        return otp.code;
    }

    /** 0 when the code is right (it is then used up), 1 when wrong, 2 when none, expired or out of tries. */
    int checkOtp(String msisdn, String code) {
        Otp otp = otps.get(msisdn);
        if (otp == null || otp.expires < System.currentTimeMillis() || otp.triesLeft <= 0) {
            otps.remove(msisdn);
            return 2;
        }
        if (!otp.code.equals(code)) {
            otp.triesLeft--;
            return 1;
        }
        otps.remove(msisdn);
        return 0;
    }

    /** The customer with that phone number; with a name given, one is created when there is none. */
    Customer customerByMsisdn(String msisdn, String nameIfNew) {
        for (Customer c : customers.values()) {
            if (c.msisdn.equals(msisdn)) return c;
        }
        if (nameIfNew == null) return null;
        Customer c = new Customer();
        c.id = nextCustomerId++;
        c.msisdn = msisdn;
        c.name = nameIfNew;
        customers.put(c.id, c);
        return c;
    }

    /** Pairs a unit of the inventory to a customer as a new, pending device. */
    Device addDevice(Unit unit, long ownerId, JsonObject car) {
        Device d = new Device();
        d.id = nextDeviceId++;
        d.imei = unit.imei;
        d.ownerId = ownerId;
        d.car = car;
        d.state = 0;
        d.pairStart = System.currentTimeMillis();
        d.profile = defaultProfile.deepCopy();
        devices.put(d.id, d);
        return d;
    }

    void deleteCustomer(long customerId) {
        customers.remove(customerId);
        devices.values().removeIf(d -> d.ownerId == customerId);
        for (Device d : devices.values()) d.shares.remove(customerId);
        sessions.values().removeIf(id -> id == customerId);
        userTokens.values().removeIf(id -> id == customerId);
        accessTokens.values().removeIf(id -> id == customerId);
    }

    // For tests: the only way to store a paid device, the code a phone number was last sent, and reads
    // of what the calls wrote.

    /** Stores a balance for the device unit's prepaid SIM (the seeded ones have none, so they answer unpaid). */
    public synchronized void setBalance(long deviceId, double balance) {
        units.get(devices.get(deviceId).imei).balance = balance;
    }

    /** The code last sent to the phone number and not used up yet, or null. */
    public synchronized String otp(String msisdn) {
        Otp otp = otps.get(msisdn);
        return otp == null ? null : otp.code;
    }

    /** The stored settings profile of a device (a copy), or null. */
    public synchronized JsonObject profile(long deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.profile.deepCopy();
    }

    /** The stored car record of a device (a copy: name, msisdn, email, car fields), or null. */
    public synchronized JsonObject car(long deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.car.deepCopy();
    }

    /** Phone numbers the device is shared with, or null for an unknown device. */
    public synchronized List<String> sharedWith(long deviceId) {
        Device d = devices.get(deviceId);
        if (d == null) return null;
        List<String> numbers = new ArrayList<>();
        for (long id : d.shares) numbers.add(customers.get(id).msisdn);
        return numbers;
    }

    /** Ids of the device's stored trips (empty for an unknown device). */
    public synchronized List<Long> tripIds(long deviceId) {
        List<Long> ids = new ArrayList<>();
        Device d = devices.get(deviceId);
        if (d != null) for (Trip t : d.trips) ids.add(t.id);
        return ids;
    }

    /** Ids of the device's stored messages (empty for an unknown device). */
    public synchronized List<Long> messageIds(long deviceId) {
        List<Long> ids = new ArrayList<>();
        Device d = devices.get(deviceId);
        if (d != null) for (JsonObject m : d.messages) ids.add(m.get("id").getAsLong());
        return ids;
    }

    /** Ids of the devices a phone number owns or shares. */
    public synchronized List<Long> deviceIds(String msisdn) {
        List<Long> ids = new ArrayList<>();
        Customer c = customerByMsisdn(msisdn, null);
        if (c != null) {
            for (Device d : devices.values()) if (d.ownerId == c.id || d.shares.contains(c.id)) ids.add(d.id);
        }
        return ids;
    }

    /** The customer as stored: {id, name, adsConsent, pushToken, pushImei}, or null. */
    public synchronized JsonObject customer(String msisdn) {
        Customer c = customerByMsisdn(msisdn, null);
        if (c == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("adsConsent", c.adsConsent);
        o.addProperty("pushToken", c.pushToken);
        o.addProperty("pushImei", c.pushImei);
        return o;
    }

    /** Campaign openings reported to the campaign host, as "campaignId:msisdn". */
    public synchronized List<String> campaignOpens() {
        return new ArrayList<>(campaignOpens);
    }

    /** The stored firmware record of a device's unit (a copy), or null. */
    public synchronized JsonObject firmware(long deviceId) {
        Unit u = units.get(devices.get(deviceId).imei);
        return u.firmware == null ? null : u.firmware.deepCopy();
    }
}
